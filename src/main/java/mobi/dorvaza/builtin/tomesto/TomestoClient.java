/*
 * Looks up the vendor's places by the text of a Place token, with no position limit. Any failure
 * of the search becomes an unchecked IllegalStateException that keeps the cause.
 */
package mobi.dorvaza.builtin.tomesto;

import android.content.Context;

import java.util.List;

import mobi.dorvaza.base.Token;

/**
 * Finds the vendor's places by the name a "Place" token says, wherever they are. A failing
 * service throws IllegalStateException.
 */
public class TomestoClient {
	public List<Tomesto> findPlaces(Context context, Token place) {
		try {
			return TomestoApi.search(context, place.getSource(), null, 0);
		} catch (Exception e) {
			throw new IllegalStateException("Can't find places", e);
		}
	}
}
