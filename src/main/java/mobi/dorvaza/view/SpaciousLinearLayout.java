package mobi.dorvaza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * Layout that adds extra space below a range of its children so that the range can fill the
 * available height, shifting the following children down.
 */
public class SpaciousLinearLayout extends LinearLayout {

    /**
     * Children in [firstIndex, lastIndex) are padded to fill the height; -1 turns this off and
     * MAX_VALUE extends the range to the end.
     */
    private int firstIndex = -1;
    private int lastIndex = Integer.MAX_VALUE;
    private int spacing, extraSpace;

    public SpaciousLinearLayout(final Context context) {
        super(context);
        init(context);
    }

    public SpaciousLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 30 dp in pixels, for example 60 at density 2.
        spacing = (int) (metrics.density * 30);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();

        if (childCount == 0 || firstIndex < 0) {
            extraSpace = 0;
            return;
        }

        // Example: spec height 800, spacing 60 and range heights 300 + 200 leave 360 extra; if the
        // range fills the height, the early return leaves extraSpace at most 0.
        extraSpace = MeasureSpec.getSize(heightMeasureSpec) + (lastIndex < childCount ? spacing : 0);

        for (int i = firstIndex; i < Math.min(lastIndex, childCount); i++) {
            // Indices past the last child are skipped.
            if (getChildAt(i) != null) {
                extraSpace -= getChildAt(i).getMeasuredHeight();
                if (extraSpace <= 0) {
                    return;
                }
            }
        }

        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + extraSpace);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Shifts the children after the range, from index lastIndex onward; with the default
        // lastIndex no child moves and the added height stays empty at the bottom.
        if (extraSpace > 0) {
            final int childCount = getChildCount();

            // move bottom children down by extra offset
            for (int i = lastIndex; i < childCount; i++) {
                getChildAt(i).offsetTopAndBottom(extraSpace);
            }
        }
    }

    public void setRange(final int firstIndex, final int lastIndex) {
        // Relayout only when the range actually changes.
        if (this.firstIndex != firstIndex || this.lastIndex != lastIndex) {
            this.firstIndex = firstIndex;
            this.lastIndex = lastIndex;
            requestLayout();
        }
    }
}
