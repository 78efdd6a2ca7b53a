/*
 * Builds URIs under the app's API base, signs each request's query values with SHA-1, and performs
 * blocking HTTP GETs that return the body as text or JSON. Callers build a URI with buildUri and
 * then fetch it. fetch always passes it through signUri, which drops any existing key parameter
 * and appends a fresh one computed from the remaining values in order. The HTTP client and the
 * digest are shared statics; the client has a 2 s connect timeout and a 4 s read timeout.
 */
package mobi.dorvaza.util;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedHashMap;

import mobi.dorvaza.ru.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    private static String cachedPackage;
    private static Uri baseUri;
    private static final DefaultHttpClient httpClient = new DefaultHttpClient();
    static {
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 2000);
        HttpConnectionParams.setSoTimeout(params, 4000);
    }

    private static final MessageDigest digest;
    static {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read again from resources only when the package name differs from the cached one; the base
     * is the http_prod string with /api appended.
     */
    private static Uri baseUri(Context context) {
        if (cachedPackage == null || !cachedPackage.equals(context.getPackageName())) {
            cachedPackage = context.getPackageName();
            baseUri = Uri.parse(context.getString(R.string.http_prod) + "/api");
        }
        return baseUri;
    }

    private static Uri.Builder pathBuilder(Context context, String path) {
        // A leading slash is dropped, so "/users" and "users" both give a path ending in
        // "/api/users".
        String validPath = path.startsWith("/") ? path.substring(1) : path;
        return baseUri(context).buildUpon().appendEncodedPath(validPath);
    }

    public static Uri buildUri(Context context, String path) {
        return pathBuilder(context, path).build();
    }

    /**
     * params alternate key and value, so their count must be even and every key must be a String.
     * Null values are skipped. A collection or array becomes its non-null elements joined by "|",
     * and is left out if none remain. For ("ids", [1, null, 3], "q", null) the query is ids=1|3
     * and then api=1.
     */
    public static Uri buildUri(Context context, String path, Object... params) {
        LinkedHashMap<String,String> queryParams = new LinkedHashMap<String,String>();
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i += 2) {
                String key = (String) params[i];
                Object value = params[i + 1];
                if (value != null) {
                    if (value instanceof Collection<?>) {
                        value = ((Collection<?>) value).toArray();
                    }
                    if (value instanceof Object[]) {
                        if (((Object[]) value).length > 0) {
                            StringBuilder valueBuilder = new StringBuilder();
                            for (Object o : (Object[]) value) {
                                if (o != null) {
                                    if (valueBuilder.length() > 0) {
                                        valueBuilder.append("|");
                                    }
                                    valueBuilder.append(o.toString());
                                }
                            }
                            if (valueBuilder.length() > 0) {
                                queryParams.put(key, valueBuilder.toString());
                            }
                        }
                    } else {
                        queryParams.put(key, value.toString());
                    }
                }
            }
        }

        // Sets api to 1, overriding any caller value for that key while keeping that key's
        // original position.
        queryParams.put("api", "1");
        return buildUri(context, path, queryParams);
    }

    /**
     * Keys are appended in map insertion order, and signUri later hashes the values in that same
     * order.
     */
    public static Uri buildUri(Context context, String path, LinkedHashMap<String, String> params) {
        Uri.Builder builder = pathBuilder(context, path);
        for (String key : params.keySet()) {
            builder = builder.appendQueryParameter(key, params.get(key));
        }
        return builder.build();
    }

    /**
     * Blocks the calling thread. Any status other than 200 throws HttpResponseException carrying
     * the body, after the body has been read and logged.
     */
    public static String fetch(Uri uri)
            throws IOException {
        String reqUri = signUri(uri).toString();
        Logger.debug("Api Request -> " + reqUri);
        HttpGet req = new HttpGet(reqUri);
        long start_time = System.currentTimeMillis();
        HttpResponse resp = httpClient.execute(req);
        String response_body = EntityUtils.toString(resp.getEntity());
        long end_time = System.currentTimeMillis();
        Logger.debug("Request complete in " + (end_time - start_time) + " ms" + " with Response in " + response_body.length() + " bytes");
        if (resp.getStatusLine().getStatusCode() != 200){
            Logger.debug("Exception in Response -> " + response_body);
            throw new HttpResponseException(resp.getStatusLine().getStatusCode(), response_body);
        }
        return response_body;
    }

    public static JSONObject fetchJson(Uri uri)
            throws IOException, JSONException {
        String response = fetch(uri);
        // An empty body yields null rather than a parse error.
        return response.length() == 0 ? null : new JSONObject(response);
    }

    public static JSONArray fetchArray(Uri uri)
            throws IOException, JSONException {
        String response = fetch(uri);
        return response.length() == 0 ? null : new JSONArray(response);
    }

    /**
     * Example: for "...?a=1&key=old&b=x" the old key is dropped, the hash covers the values 1 then
     * x, and the result is "...?a=1&b=x&key=<hex>". Values are decoded and trimmed before hashing
     * and encoded again when appended, so the values sent match the values hashed.
     */
    private static Uri signUri(Uri uri) {
        LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
        // Split while still encoded, so an "&" or "=" inside a value, or an empty value, stays
        // that value.
        String query = uri.getEncodedQuery();
        if (query != null) {
            for (String each : query.split("\\&")) {
                String[] kv = each.split("=", 2);
                String key = kv[0].trim();
                if (!"key".equals(key)) {
                    params.put(key, Uri.decode(kv[1]).trim());
                }
            }
        }

        String sign = sign(params.values());
        String uriStr = uri.toString();
        int qmarkIndex = uriStr.indexOf("?");
        // Everything from the question mark on is cut off, so the parameters are not appended
        // twice.
        uri = Uri.parse(qmarkIndex == -1 ? uriStr : uriStr.substring(0, qmarkIndex));
        Uri.Builder builder = uri.buildUpon();
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }
        builder.appendQueryParameter("key", sign);
        return builder.build();
    }

    // SHA-1 over the secret followed by each query value, hex encoded. Synchronized, because
    // every request shares the one digest.
    private static synchronized String sign(Collection<String> values) {
        StringBuilder data = new StringBuilder("<API_SECRET>");
        for (String value : values) {
            data.append(";").append(value);
        }
        digest.update(data.toString().getBytes());
        byte[] sign = digest.digest();
        // Signum 1 keeps the number positive, and leading zero bytes produce no leading zero
        // digits, so the hex string can be shorter than 40 characters.
        return new BigInteger(1, sign).toString(16);
    }
}
