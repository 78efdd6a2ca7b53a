package mobi.dorvaza.view;

/**
 * Interface definition for a callback to be invoked when an alternatives view is scrolled.
 */
public interface AlternativesScrollListener {

    /**
     * Callback method to be invoked while the alternatives view is being dragged, before the
     * new scroll position is applied.
     *
     * @param view The view being scrolled
     */
    public void onScroll(AlternativesView view);

}
