package mobi.dorvaza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that passes the child its height as a size hint only, in UNSPECIFIED mode.
 */
public class HonestScrollView extends ScrollView {

    public HonestScrollView(Context context) {
        super(context);
    }

    public HonestScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Routed through the margin variant so child margins are counted; the child must have
        // MarginLayoutParams.
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {

        final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        int widthSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                        + widthUsed, lp.width);
        /*
         * Unlike regular ScrollView we always have infinite vertical available space at the moment
         * of measurement and can completely relax in this direction allowing child to be as high as
         * it wants.
         */
        int heightSize = MeasureSpec.getSize(getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin
                        + heightUsed, lp.height));

        // The size is kept but the UNSPECIFIED mode lets the child be taller than the viewport.
        int heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);

        child.measure(widthSpec, heightSpec);
    }
}
