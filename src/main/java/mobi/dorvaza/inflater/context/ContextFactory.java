/*
 * Wraps a context so that views inflated through it use InflaterContextWrapper's factory.
 */
package mobi.dorvaza.inflater.context;

import android.content.Context;

public final class ContextFactory {
	public static Context wrap(Context baseContext) {
		return new InflaterContextWrapper(baseContext);
	}
}
