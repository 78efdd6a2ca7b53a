/*
 * Binds each Tomesto place to an itm_place row of the list bubble that TomestoAgent shows. Rows
 * show name, address, features and distance from the device location. A place with a vendor gets a
 * vendor action that sends cmd_tomesto_place back to TomestoAgent, and a click on a row uses a
 * request built by PlaceHelper.
 */
package mobi.dorvaza.builtin.tomesto;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.builtin.places.PlaceHelper;
import mobi.dorvaza.client.content.RemoteListAgent.BaseRemoteListAdapter;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.DistanceFormatter;

public class TomestoListAdapter extends BaseRemoteListAdapter {

	private ArrayList<Tomesto> places;

	private Context context;

	private Location location;

	private Uri uri;

	public TomestoListAdapter(Context context, Uri uri, ArrayList<Tomesto> places, Location location) {
		// The places list is used as given, and getCount and bindView read it by position.
		super(context, R.layout.itm_place);
		this.context = context;
		this.uri = uri;
		this.places = places;
		this.location = location;
	}

	@Override
	public int getCount() {
		return places.size();
	}

	@Override
	protected void bindView(RemoteViews view, int position) {
		Tomesto place = places.get(position);
		view.setTextViewText(R.id.place_name, place.name);
		view.setTextViewText(R.id.place_address, place.placeInfo.address);

		// A vendor place shows the action button in place of the distance.
		if (place.getVendor() != null) {
			final PendingRequest req = new PendingRequest(place.getVendor().toUri(uri), TomestoAgent.class, R.id.cmd_tomesto_place, null);
			view.setViewVisibility(R.id.place_distance, View.GONE);
			view.setViewVisibility(R.id.vendor_action, View.VISIBLE);
			view.setOnClickPendingIntent(R.id.vendor_action, req.createPendingIntent(context));
		} else {
			view.setViewVisibility(R.id.place_distance, View.VISIBLE);
			view.setViewVisibility(R.id.vendor_action, View.GONE);
		}

		// The distance text is set whenever a location is known, even when its view is hidden.
		if (location != null) {
			CharSequence distance = DistanceFormatter.formatBetween(context, 
					place.placeInfo.latitude, place.placeInfo.longitude, 
					location.getLatitude(), location.getLongitude());
			view.setTextViewText(R.id.place_distance, distance);
		}

		PlaceHelper.bindFeatures(place.placeInfo.features, view);
	}

	@Override
	public PendingIntent getClickIntent(int position) {
		Tomesto item = places.get(position);
		final PendingRequest req = PlaceHelper.createRequest(uri, item.getVendor());
		return req.createPendingIntent(context);
	}

}
