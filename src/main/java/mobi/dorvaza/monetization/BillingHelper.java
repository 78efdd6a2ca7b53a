/*
 * Reads purchases from the in-app billing service and passes them to the license server.
 * processPurchases binds a BillingServiceConnection, blocks on a ConditionVariable until it
 * connects, checks billing support and gets an auth token for a "com.google" account from
 * AccountHelper. It then sends each purchased item to LicenseManager, and either consumes the item
 * or records it in shared preferences. The static parsers read productId, purchaseState and
 * purchaseToken from purchase JSON and turn a purchases Bundle into (JSON, signature) pairs.
 * getSkuPrices and convertCurrency are separate lookups that return price strings.
 */
package mobi.dorvaza.monetization;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.auth.GoogleAuthException;
import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.analytics.events.AnalyticsEvents;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.AccountHelper;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    /**
     * Pairs each purchase JSON string with the signature at the same index. Returns null when the
     * Bundle is null, when RESPONSE_CODE is not 0, or when either list is absent. An OK response
     * with two empty lists gives an empty list, not null. A missing RESPONSE_CODE reads as 0
     * through Bundle.getInt's default.
     */
    public static List<Pair<String, String>> parsePurchases(Bundle purchases) {
        if (purchases != null) {
            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            int status = purchases.getInt("RESPONSE_CODE");
            if (status == 0) {
                ArrayList<String> ownedProducts = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (ownedProducts != null && signatures != null) {
                    for (int i = 0; i < ownedProducts.size(); ++i) {
                        String productJson = ownedProducts.get(i);
                        String signature = signatures.get(i);
                        Pair<String, String> item = new Pair<String, String>(productJson, signature);
                        result.add(item);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Queries billing API version 3 for inapp details of the given ids and maps each productId to
     * its formatted price string. An entry that fails to parse or lacks either key is printed and
     * left out, so the map can hold fewer ids than were asked for. A non-zero response code gives
     * an empty map, and a RemoteException from the service propagates to the caller.
     */
    public static Map<String, String> getSkuPrices(IInAppBillingService billingService, String packageName, String[] productIds) throws RemoteException {
        Bundle query = new Bundle();
        ArrayList<String> productIdsList = new ArrayList<String>();
        for (String productId : productIds) {
            productIdsList.add(productId);
        }
        query.putStringArrayList("ITEM_ID_LIST", productIdsList);
        Bundle skuDetails = billingService.getSkuDetails(3, packageName, "inapp", query);
        Map<String, String> prices = new HashMap<String, String>();

        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            for (String responseLine : responseList) {
                JSONObject object = null;
                try {
                    object = new JSONObject(responseLine);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    prices.put(sku, price);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return prices;
    }

    /**
     * Returns null when the text is not a JSON object or has no productId, because getString
     * throws for a missing key.
     */
    public static String getProductId(String productJson) {
        try {
            JSONObject jo = new JSONObject(productJson);
            String productId = jo.getString("productId");
            return productId;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -1 both for unparsable JSON and for a missing purchaseState. processPurchases treats
     * only 0 as purchased, so either case skips the item.
     */
    public static int getPurchaseState(String productJson) {
        try {
            JSONObject jo = new JSONObject(productJson);
            int productId = jo.optInt("purchaseState", -1);
            return productId;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns an empty string when purchaseToken is absent (the optString default) and null only
     * when the JSON does not parse.
     */
    public static String getPurchaseToken(String productJson) {
        try {
            JSONObject jo = new JSONObject(productJson);
            String token = jo.optString("purchaseToken");
            return token;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized on the class, so only one run of bind, process and unbind happens at a time,
     * and each call makes its own connection and condition. The calling thread waits with no
     * timeout until the connection opens. Any exception, including RemoteException from the
     * service calls, is caught and printed at the bottom.
     */
    public static synchronized void processPurchases(Context context) {
        try {
            Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(context.getString(R.string.billing_package));
            // Starts closed; the connection opens it from onConnected.
            ConditionVariable block = new ConditionVariable(false);
            BillingServiceConnection connection = new BillingServiceConnection(billingIntent, block);
            connection.bind(context);
            // Waits until BillingServiceConnection.onConnected opens the condition, so getInterface()
            // below returns a bound interface.
            block.block();

            // A result of 0 means inapp billing at API version 3 is supported. Any other result
            // skips all processing.
            if (((IInAppBillingService) connection.getInterface()).isBillingSupported(3, context.getPackageName(), "inapp") == 0) {
                Account user = AccountHelper.getAccount(context, "com.google");
                String authToken = null;
                if (user != null) {
                    try {
                        authToken = LoginAgent.getToken(context, user);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (GoogleAuthException e) {
                        e.printStackTrace();
                    }
                }

                // Without a token nothing reaches the license server, and no purchase is consumed
                // or marked.
                if (authToken != null) {
                    LicenseManager licenseManager = LicenseManager.getInstance(context);

                    List<Pair<String, String>> purchases = parsePurchases(((IInAppBillingService) connection.getInterface())
                            .getPurchases(3, context.getPackageName(), "inapp", (String) null));
                    if (purchases != null) {
                        boolean isOneOffPurchased = false;
                        for (Pair<String, String> pair : purchases) {
                            // purchaseState 0 marks a completed purchase. Other states, and -1
                            // from unparsable JSON, are skipped.
                            if (getPurchaseState(pair.first) == 0) {
                                try {
                                    String productId = getProductId(pair.first);
                                    Log.i("Billing", "Item purchased " + productId);
                                    SharedPreferences prefs = context.getSharedPreferences("mobi.dorvaza.preferences", Context.MODE_PRIVATE);

                                    if (isOneOffItem(context, productId)) {
                                        Log.i("Billing", "Item belongs to oneoff type");
                                        // The key is the package name, a dot and the product id:
                                        // package pkg and product sku1 give "pkg.sku1". The same
                                        // key is written further down once a one-off item has been
                                        // sent, which is why the item is skipped here on later
                                        // runs.
                                        if (prefs.getBoolean(context.getPackageName() + "." + productId, false)) {
                                            Log.i("Billing", "Item was processed earlier");
                                            continue;
                                        }
                                    }

                                    // Called before consuming or marking. An IOException here
                                    // skips both steps, so the item is still unconsumed and
                                    // unmarked on the next run.
                                    licenseManager.purchase(authToken, pair.first, pair.second);
                                    String purchaseToken1 = getPurchaseToken(pair.first);
                                    if (!isOneOffItem(context, productId)) {
                                        Log.i("Billing", "Item consuming");
                                        // Consumable items are reported to analytics and then
                                        // consumed by purchaseToken, which lets the same product
                                        // be bought again.
                                        InMobiAnalytics.consumeItem(productId, AnalyticsEvents.IMItemType.CONSUMABLE, 1, 1, null);
                                        ((IInAppBillingService) connection.getInterface()).consumePurchase(3, context.getPackageName(), purchaseToken1);
                                    } else {
                                        Log.i("Billing", "Item saved as processed");
                                        SharedPreferences preferences = context.getSharedPreferences("mobi.dorvaza.preferences", Context.MODE_PRIVATE);
                                        // commit() writes synchronously, so the flag is stored
                                        // before the next item is checked.
                                        preferences.edit().putBoolean(context.getPackageName() + "." + productId, true).commit();
                                    }
                                    // Set after any item, consumable or one-off, has been sent. It
                                    // triggers a single license refresh after the loop.
                                    isOneOffPurchased = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (isOneOffPurchased) {
                            // One refresh covers the whole batch rather than one per item.
                            licenseManager.getLicensesForAccountName(authToken, LicenseFeatures.FEATURES, 49);
                        }
                    }
                }
                // Reached only when billing is supported, and only after every service call,
                // consumePurchase included, has returned.
                connection.unbind(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear, case-sensitive exact match against the shopping_one_off_items string array. A null
     * sku gives false.
     */
    public static boolean isOneOffItem(Context context, String sku) {
        String[] types = context.getResources().getStringArray(R.array.shopping_one_off_items);
        boolean isOneOFF = false;
        for (String type : types) {
            if (type.equals(sku)) {
                isOneOFF = true;
                break;
            }
        }
        return isOneOFF;
    }

    /**
     * Turns a price such as "99 руб." into "99RUB", queries an HTTP calculator for its USD value
     * and returns the amount as a string. Returns null on a non-200 status, a bad URI, a network
     * or JSON failure, or a result that fails the number pattern. The request runs on the calling
     * thread.
     */
    public static String convertCurrency(String string) {
        string = string.replaceAll(" ", "").replaceAll("руб.", "RUB");

        HttpClient client = new DefaultHttpClient();
        HttpGet get = null;
        String result = null;

        try {
            // The price text is concatenated into the URI unencoded, so characters illegal in a
            // URI raise URISyntaxException, which yields null.
            get = new HttpGet(new URI("http://www.google.com/ig/calculator?hl=en&q=" + string + "=?USD"));
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                StringWriter writer = new StringWriter();
                IOUtils.copy(response.getEntity().getContent(), writer);
                JSONObject ans = new JSONObject(writer.toString());
                String googleResult = ans.getString("rhs");

                String[] resultParts = googleResult.split(" ");
                // Keeps only the first space-separated token, and only if it is digits, an
                // optional dot or comma, then digits. "1.52 U.S. dollars" gives "1.52", while a
                // single digit such as "3" does not match and result stays null.
                if (!TextUtils.isEmpty(resultParts[0]) && resultParts[0].matches("([0-9]+[\\.,]?[0-9]+)")) {
                    result = resultParts[0];
                }

            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
