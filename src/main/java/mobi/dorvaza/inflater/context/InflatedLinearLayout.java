/*
 * LinearLayout subclass with only the two-argument constructor, the one that layout inflation
 * calls with the tag's attributes.
 */
package mobi.dorvaza.inflater.context;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The LinearLayout that InflaterContextWrapper inflates in place of every LinearLayout tag.
 */
class InflatedLinearLayout extends LinearLayout {

	public InflatedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
