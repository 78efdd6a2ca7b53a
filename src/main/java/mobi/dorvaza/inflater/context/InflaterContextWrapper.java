/*
 * Context wrapper that hands out its own layout inflater: a clone bound to the wrapper, with the
 * wrapper as its factory, so LinearLayout tags inflate as InflatedLinearLayout. Package contexts
 * created through it are wrapped the same way.
 */
package mobi.dorvaza.inflater.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

class InflaterContextWrapper extends ContextWrapper implements LayoutInflater.Factory {

	private LayoutInflater inflater;

	public InflaterContextWrapper(Context base) {
		super(base);
	}

	@Override
	public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
		// Wrapping here keeps the replacement inflater in contexts created for other packages.
		return ContextFactory.wrap(super.createPackageContext(packageName, flags));
	}

	@Override
	public Object getSystemService(String name) {
		Object result;
		if (name.equals(Context.LAYOUT_INFLATER_SERVICE)) {
			// The inflater is built lazily once and reused for every later request; cloneInContext
			// ties it to this wrapper rather than to the base context.
			if (inflater == null) {
				inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
				inflater.setFactory(this);
			}
			result = inflater;
		} else {
			result = super.getSystemService(name);
		}
		return result;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		if (name.equals("LinearLayout")) {
			return new InflatedLinearLayout(context, attrs);
		}
		// Null lets the inflater create every other tag in its usual way.
		return null;
	}
}
