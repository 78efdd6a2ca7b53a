/*
 * Turns place names into addresses and coordinates into one address. It uses the platform Geocoder
 * when the app language is English, and otherwise an HTTP JSON geocoder at the host taken from
 * resources. findNearAddresses narrows a name search to the locality around a point,
 * searchAddresses picks the backend, and addressAt resolves one point. addressAt caches the last
 * result in a static shared by all instances. Checked exceptions from either backend are rethrown
 * unchanged through sneakyThrow.
 */
package mobi.dorvaza.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mobi.dorvaza.ru.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationGeocoder {
    private static DefaultHttpClient httpClient = new DefaultHttpClient();
    static {
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setSoTimeout(params, 4000);
    }

    private Geocoder geocoder;
    private final String language;
    private final String host;

    private static Address lastAddress;

    public LocationGeocoder(Context context) {
        this.language = context.getResources().getConfiguration().locale.getLanguage();
        this.host = context.getString(R.string.geocoder_host);
        // geocoder is set only for English; when it is null, calls go to yandexMethod.
        if (Locale.ENGLISH.getLanguage().equals(language)) {
            geocoder = new Geocoder(context);
        }
    }

    public List<Address> findAddresses(Location location, String name)
            throws Exception {
        return location == null ?
                searchAddresses(name) :
                findNearAddresses(name, location.getLatitude(), location.getLongitude());
    }

    public List<Address> findNearAddresses(String name, double latitude, double longitude)
            throws Exception {
        // addressAt throws when the point cannot be resolved, so no name search runs in that case.
        Address center = addressAt(latitude, longitude);
        if (name != null) {
            // The point's locality is used as a prefix: with locality "Tver" and name "Lenina 5"
            // the query is "Tver,Lenina 5". If the first hit's first address line equals that
            // locality, the search matched only the town, so it is repeated with the bare name.
            List<Address> result = searchAddresses(center.getLocality() == null ? name : center.getLocality() + "," + name);
            Address candidate = result.isEmpty() ? null : result.get(0);
            if (candidate != null && candidate.getAddressLine(0) != null &&
                    candidate.getAddressLine(0).equals(center.getLocality())) {
                result = searchAddresses(name);
            }
            return result;
        }
        return Collections.singletonList(center);
    }

    public List<Address> searchAddresses(String name) {
        List<Address> result = new ArrayList<Address>();
        if (geocoder != null) {
            result.addAll(platformMethod(name));
        } else {
            result.addAll(yandexMethod(name));
        }
        return result;
    }

    public Address addressAt(Location location)
            throws Exception {
        return addressAt(location.getLatitude(), location.getLongitude());
    }

    public Address addressAt(mobi.dorvaza.client.model.Location location)
            throws Exception {
        return addressAt(location.latitude, location.longitude);
    }

    /**
     * Reuses the last address only when both coordinates are exactly equal. Each new result gets
     * the requested coordinates written into it, so that comparison can match later. The HTTP path
     * is queried as "longitude,latitude", longitude first.
     */
    public Address addressAt(double latitude, double longitude)
            throws Exception {
        Address address;
        if (lastAddress != null &&
                lastAddress.getLatitude() == latitude &&
                lastAddress.getLongitude() == longitude) {
            address = lastAddress;
        } else {
            List<Address> addresses = geocoder != null ?
                    geocoder.getFromLocation(latitude, longitude, 1) :
                    yandexMethod(longitude + "," + latitude);
            // A null or empty result becomes an exception instead of a null address.
            if (addresses == null || addresses.isEmpty()) {
                throw new Exception("Can't obtain current location");
            }
            address = addresses.get(0);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            lastAddress = address;
        }
        return address;
    }

    private List<Address> platformMethod(String name) {
        try {
            List<Address> found = geocoder.getFromLocationName(name, 10);
            return found != null ? found : Collections.<Address>emptyList();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private List<Address> yandexMethod(String name) {
        try {
            List<Address> result = new ArrayList<Address>();

            // The name is URL encoded as UTF-8, and the app's language is sent as lang.
            String uri = host + "/1.x/?format=json&geocode=" +
                    URLEncoder.encode(name, "UTF-8") +
                    "&lang=" + language;
            HttpGet req = new HttpGet(uri);
            Logger.debug(uri);
            HttpResponse resp = httpClient.execute(req);

            if (resp.getStatusLine().getStatusCode() == 200) {
                String entity = EntityUtils.toString(resp.getEntity());
                JSONObject json = new JSONObject(entity);
                JSONArray featureMember = json.getJSONObject("response")
                        .getJSONObject("GeoObjectCollection")
                        .getJSONArray("featureMember");
                // Each featureMember entry becomes one Address, in response order; a missing
                // required key throws JSONException, which is rethrown.
                for (int i = 0; i < featureMember.length(); ++i) {
                    result.add(parseGeoObject(featureMember.getJSONObject(i)));
                }
            } else {
                // The body of a failed response is consumed before throwing, so the connection is
                // released.
                EntityUtils.consume(resp.getEntity());
                throw new Exception("Status code " + resp.getStatusLine().getStatusCode());
            }
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private Address parseGeoObject(JSONObject o) throws JSONException {
        JSONObject geoObject = o.getJSONObject("GeoObject");

        // pos holds longitude, then latitude, separated by a space, so index 1 is the latitude.
        String[] pos = geoObject.getJSONObject("Point").getString("pos").split(" ");
        double lat = Double.parseDouble(pos[1]);
        double lon = Double.parseDouble(pos[0]);

        String countryAddress = null;
        String countryName = null;
        String countryCode = null;
        String locality = null;
        String thoroughfare = null;

        JSONObject country = geoObject.getJSONObject("metaDataProperty")
                .getJSONObject("GeocoderMetaData")
                .getJSONObject("AddressDetails")
                .getJSONObject("Country");
        if (country.has("AddressLine"))
            countryAddress = country.getString("AddressLine");
        if (country.has("CountryName"))
            countryName = country.getString("CountryName");
        if (country.has("CountryNameCode"))
            countryCode = country.getString("CountryNameCode");

        // The locality is looked for directly in Country, then in AdministrativeArea, then in its
        // SubAdministrativeArea. The first level found wins; if none is found, locality and
        // thoroughfare stay null.
        JSONObject localityObject = null;
        if (country.has("Locality")) {
            localityObject = country.getJSONObject("Locality");
        } else if (country.has("AdministrativeArea")) {
            JSONObject administrativeArea = country.getJSONObject("AdministrativeArea");
            if (administrativeArea.has("Locality")) {
                localityObject = administrativeArea.getJSONObject("Locality");
            } else if (administrativeArea.has("SubAdministrativeArea")) {
                JSONObject subAdministrativeArea = administrativeArea
                        .getJSONObject("SubAdministrativeArea");
                if (subAdministrativeArea.has("Locality")) {
                    localityObject = subAdministrativeArea.getJSONObject("Locality");
                }
            }
        }
        if (localityObject != null) {
            if (localityObject.has("LocalityName"))
                locality = localityObject.getString("LocalityName");
            if (localityObject.has("Thoroughfare")) {
                JSONObject thoroughfareObject = localityObject.getJSONObject("Thoroughfare");
                if (thoroughfareObject.has("ThoroughfareName"))
                    thoroughfare = thoroughfareObject.getString("ThoroughfareName");
            }
        }

        Address address = new Address(Locale.getDefault());
        address.setLatitude(lat);
        address.setLongitude(lon);
        // Only the first address line is set, from the country's AddressLine, and
        // findNearAddresses compares it with the locality.
        address.setAddressLine(0, countryAddress);
        address.setCountryName(countryName);
        address.setCountryCode(countryCode);
        address.setLocality(locality);
        address.setThoroughfare(thoroughfare);

        return address;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write throw sneakyThrow(e); no value
        // is ever returned.
        throw (T) thrown;
    }
}
