/*
 * Binds a list of places into the rows of a remote list view, one itm_place row per place. Each
 * row shows name, address, distance from the device location when known, and any extras from
 * PlaceHelper. Places with vendor details get a vendor action button that sends the place uri to
 * TomestoAgent, and a row tap sends the request PlaceHelper.createRequest builds.
 */
package mobi.dorvaza.builtin.places;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.builtin.tomesto.TomestoAgent;
import mobi.dorvaza.client.content.RemoteListAgent.BaseRemoteListAdapter;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.DistanceFormatter;

public class PlacesListAdapter extends BaseRemoteListAdapter {
	private ArrayList<Place> places;
	private Context context;
	private Location location;
	private Uri uri;

	public PlacesListAdapter(Context context, Uri uri, ArrayList<Place> places, Location location) {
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
		Place place = places.get(position);
		view.setTextViewText(R.id.place_name, place.name);
		view.setTextViewText(R.id.place_address, place.address);
		// With vendor details, the distance view is hidden and the vendor button opens the Tomesto
		// place command with the uri from Place.buildUri. Otherwise the distance shows and the
		// button is hidden.
		if (place.vendorDetails != null) {
			Uri placeUri = place.buildUri(uri);
			PendingRequest request = new PendingRequest(placeUri, TomestoAgent.class, R.id.cmd_tomesto_place, null);
			view.setViewVisibility(R.id.place_distance, View.GONE);
			view.setViewVisibility(R.id.vendor_action, View.VISIBLE);
			view.setOnClickPendingIntent(R.id.vendor_action, request.createPendingIntent(context));
		} else {
			view.setViewVisibility(R.id.place_distance, View.VISIBLE);
			view.setViewVisibility(R.id.vendor_action, View.GONE);
		}
		// Distance text is set whenever a device location exists, even when the view is hidden.
		if (location != null)
			view.setTextViewText(R.id.place_distance, DistanceFormatter.formatBetween(context, place.latitude, place.longitude, location.getLatitude(), location.getLongitude()));
		PlaceHelper.bindExtras(place, view);
	}
	
	@Override
	public PendingIntent getClickIntent(int position) {
		Place place = places.get(position);
		// The row's click request is built from the adapter's uri and the place.
		PendingRequest request = PlaceHelper.createRequest(uri, place);
		return request.createPendingIntent(context);
	}	
}
