/*
 * Binder returned from LocationService.onBind; it gives a bound client direct access to the
 * service.
 */
package mobi.dorvaza.location;

import android.os.Binder;

class LocationBinder extends Binder {

	final LocationService service;

	LocationBinder(LocationService service) {
		this.service = service;
	}
}
