/*
 * Builds the monetization bubbles as RemoteViews and wraps them in a Response created from the
 * incoming Request. Each entry point first checks that a signed-in account can obtain a token and
 * fetch its licenses, and shows a login bubble if it cannot. It then shows an unlimited bubble
 * when both the voice and the pro package licenses are purchased; otherwise it shows the
 * congratulation bubble or the shop list. Taps inside the bubbles go back through PendingRequest
 * or PendingIntent objects to MonetizationAgent, LoginAgent or a browser. License state comes from
 * the LicenseManager singleton and is read through LicenseStatus.
 */
package mobi.dorvaza.monetization;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.auth.GoogleAuthException;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.compat.BrandingFeatures;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.GoogleAccounts;
import mobi.dorvaza.util.Logger;

public class MonetizationHelper {

    /**
     * The login check runs before any license lookup, so an account that cannot sign in gets the
     * login bubble even when its licenses are purchased. Only when not both licenses are purchased
     * does it fall through to the congratulation bubble.
     */
    public static Response resolveResponse(Context context, Request request) {
        if(!isLoggedIn(context)) {
            return buildLoginFailedResponse(context, request);
        }
        if(!isNotFullyLicensed(context)) {
            return buildUnlimitedResponse(context, request, context.getString(R.string.monetization_unlimited_login));
        }
        return buildCongratsResponse(context, request);
    }

    /**
     * Same checks and order as resolveResponse; only the message string shown in the unlimited
     * bubble differs.
     */
    public static Response resolvePurchasedResponse(Context context, Request request) {
        if(!isLoggedIn(context)) {
            return buildLoginFailedResponse(context, request);
        }
        if(!isNotFullyLicensed(context)) {
            return buildUnlimitedResponse(context, request, context.getString(R.string.monetization_unlimited_purchased));
        }
        return buildCongratsResponse(context, request);
    }

    /**
     * Builds the shop bubble with one clickable row per in-app item. The price map turns item ids
     * into display prices and may be null; the login and unlimited checks come first, as in
     * resolveResponse.
     */
    public static Response buildShopResponse(Context context, Request request, Map<String,String> price) {

        if(!isLoggedIn(context)) {
            return buildLoginFailedResponse(context, request);
        }

        if(!isNotFullyLicensed(context)) {
            return buildUnlimitedResponse(context, request, context.getString(R.string.monetization_unlimited_login));
        }

        LicenseManager manager = LicenseManager.getInstance(context);

        License voiceLicense = manager.getLicenseForPackage("mobi.dorvaza.tts.VOICE");
        License proLicense = manager.getLicenseForPackage("mobi.dorvaza.builtin.PRO");

        Response response = request.createResponse();

        RemoteViews shopItem;

        String[] itemsNames;
        String[] itemsIds;

        // The voice-only shop appears when pro is purchased but voice is not. Both-purchased has
        // already returned above, so the else branch always means the pro license is not
        // purchased.
        if(!LicenseStatus.isPurchased(voiceLicense) && LicenseStatus.isPurchased(proLicense)) {
            shopItem = new RemoteViews(context.getPackageName(), R.layout.bubble_monetization_shop_voice);

            // A voice license that is valid though not purchased gets the regular description; an
            // invalid one gets the expired wording.
            if(LicenseStatus.isValid(voiceLicense)) {
                shopItem.setTextViewText(R.id.shop_description, context.getString(R.string.monetization_shop_description_voice));
            } else {
                shopItem.setTextViewText(R.id.shop_description, context.getString(R.string.monetization_shop_description_voice_expired));
            }

            // Names and ids are parallel arrays: entry i of each describes the same item, and the
            // loop below needs itemsIds to be at least as long as itemsNames.
            itemsNames = context.getResources().getStringArray(R.array.shopping_items_names_voice);
            itemsIds   = context.getResources().getStringArray(R.array.shopping_items_ids_voice);

        } else {
            shopItem = new RemoteViews(context.getPackageName(), R.layout.bubble_monetization_shop_builtin);

            itemsNames = context.getResources().getStringArray(R.array.shopping_items_names);
            // Only the id array depends on the branding flag and the names stay the same, so both
            // id arrays must line up with the one names array.
            if(BrandingFeatures.isFeatureEnabled(context, R.id.branding_huawei)) {
                itemsIds = context.getResources().getStringArray(R.array.shopping_items_ids_huawei);
            } else {
                itemsIds = context.getResources().getStringArray(R.array.shopping_items_ids);
            }

        }

        String eulaText = context.getResources().getString(R.string.eula_text);
        String underlinedString = context.getResources().getString(R.string.eula_underlined_string);

        // Underlines the first occurrence of the underlined string inside the EULA text; the span
        // runs from startSpan to startSpan plus its length, so that string has to occur in
        // eula_text.
        SpannableString eulaTextLink = new SpannableString(eulaText);
        int startSpan = eulaText.indexOf(underlinedString);
        eulaTextLink.setSpan(new UnderlineSpan(), startSpan, startSpan + underlinedString.length(), 0);
        shopItem.setTextViewText(R.id.eula_text, eulaTextLink);

        Intent intentOpenBrowser = new Intent(Intent.ACTION_VIEW);
        intentOpenBrowser.setData(Uri.parse(context.getString(R.string.eula_uri)));
        // Tapping the EULA text opens eula_uri in a viewing activity; request code 0 with
        // FLAG_UPDATE_CURRENT reuses any earlier PendingIntent for an equal intent and refreshes
        // its extras.
        shopItem.setOnClickPendingIntent(R.id.eula_text, PendingIntent.getActivity(context, 0, intentOpenBrowser, PendingIntent.FLAG_UPDATE_CURRENT));

        // One divider RemoteViews is built once and added between the rows.
        RemoteViews divider = new RemoteViews(context.getPackageName(), R.layout.divider_bubble_horz);

        for(int i=0;i<itemsNames.length;i++) {

            // A divider goes before every row except the first, so three items yield item,
            // divider, item, divider, item.
            if(i>0) {
                shopItem.addView(android.R.id.list, divider);
            }

            String itemName = itemsNames[i];
            String itemId = itemsIds[i];

            // Each row's click carries the request origin plus an id query parameter, so
            // MonetizationAgent receives cmd_start_purchase together with the item that was
            // tapped.
            Uri uri = request.getOrigin().buildUpon().appendQueryParameter("id", itemId).build();

            PendingRequest pendingRequest = new PendingRequest(uri,
                    new ComponentName(context, MonetizationAgent.class),
                    new ResId(context, R.id.cmd_start_purchase),
                    null);

            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.itm_monetization_inapp);
            item.setTextViewText(R.id.description, itemName);
            // With no price map, or an empty price for this id, the row keeps the layout's own
            // price text.
            if(price != null) {
                String priceText = price.get(itemId);
                if(!TextUtils.isEmpty(priceText)) {
                    item.setTextViewText(R.id.price, priceText);
                }
            }
            item.setOnClickPendingIntent(android.R.id.content, pendingRequest.createPendingIntent(context));

            shopItem.addView(android.R.id.list, item);
        }

        response.setValue(shopItem);

        return response;
    }


    /**
     * Shows how long the voice license stays valid, or an expired notice. In both cases it adds a
     * shop button that sends cmd_monetization_go_shopping to MonetizationAgent on this response's
     * uri.
     */
    public static Response buildCongratsResponse(Context context, Request request) {
        Response response = request.createResponse();

        LicenseManager manager = LicenseManager.getInstance(context);
        License voiceLicense    = manager.getLicenseForPackage("mobi.dorvaza.tts.VOICE");

        // checkLicense runs before isValid and getExpiry read the license, so those reads follow
        // it.
        LicenseStatus.checkLicense(voiceLicense);

        boolean licensed = LicenseStatus.isValid(voiceLicense);

        RemoteViews congratulation = new RemoteViews(context.getPackageName(), R.layout.bubble_monetization_go_shopping);
        if(licensed) {
            long expirationDate = LicenseStatus.getExpiry(voiceLicense);

            Logger.log("Time", " License expiration date " + new Date(expirationDate));

            // Whole days left, truncated, after first subtracting 30 seconds. Example: an expiry
            // 2.5 days away gives (216000000 − 30000) / 86400000 = 2, shown as 2 days; anything
            // under a full day drops to the hours branch.
            int days = (int)((expirationDate - System.currentTimeMillis() - 30000) / (24L * 60L * 60L * 1000L));
            if(days > 0) {

                String daysString = context.getResources().getQuantityString(R.plurals.days, days, days);
                SpannableString timeDescription = new SpannableString(context.getString(R.string.monetization_time_description) + " " + daysString);
                // Bold covers the separating space and the count string at the end of the text,
                // from length − count length − 1 to the end.
                timeDescription.setSpan(new StyleSpan(Typeface.BOLD), timeDescription.length() - daysString.length() - 1, timeDescription.length(), 0);
                congratulation.setTextViewText(R.id.congrats_time_description, timeDescription);

            } else {

                // The hours use the same truncation: an expiry 5 hours away gives (18000000 −
                // 30000) / 3600000 = 4.
                int hours = (int)((expirationDate - System.currentTimeMillis() - 30000) / (60L * 60L * 1000L));
                String hoursString = context.getResources().getQuantityString(R.plurals.hours, hours, hours);
                SpannableString timeDescription = new SpannableString(context.getString(R.string.monetization_time_description) + " " + hoursString);
                timeDescription.setSpan(new StyleSpan(Typeface.BOLD), timeDescription.length() - hoursString.length() - 1, timeDescription.length(), 0);
                congratulation.setTextViewText(R.id.congrats_time_description, timeDescription);

            }
        } else {
            if(!licensed) {
                // An invalid license swaps in the expired icon, the alert title and the
                // trial-expired text; the shop button wired below stays visible.
                congratulation.setImageViewResource(R.id.congrats_icon, R.drawable.ic_welcome_license_expired);
                congratulation.setTextViewText(R.id.congrats_title, context.getString(R.string.monetization_bubble_alert));
                congratulation.setTextViewText(R.id.congrats_time_description, context.getString(R.string.monetization_trial_expired));
            }
        }

        congratulation.setOnClickPendingIntent(R.id.congrats_shop_btn,
                new PendingRequest(response.getUri(),
                        MonetizationAgent.class,
                        R.id.cmd_monetization_go_shopping, null).createPendingIntent(context));

        response.setValue(congratulation);

        return response;
    }

    /**
     * Reuses the go-shopping layout with the unlimited icon and the given message, and hides the
     * shop button.
     */
    private static Response buildUnlimitedResponse(Context context, Request request, String message) {
        Response response = request.createResponse();

        RemoteViews unlimitedBubble = new RemoteViews(context.getPackageName(), R.layout.bubble_monetization_go_shopping);

        unlimitedBubble.setImageViewResource(R.id.congrats_icon, R.drawable.ic_welcome_license_unlimited);
        unlimitedBubble.setTextViewText(R.id.congrats_time_description, message);
        unlimitedBubble.setViewVisibility(R.id.congrats_shop_btn, View.GONE);

        response.setValue(unlimitedBubble);

        return response;
    }

    private static Response buildLoginFailedResponse(Context context, Request request) {
        Response response = request.createResponse();

        RemoteViews loginFailed = new RemoteViews(context.getPackageName(), R.layout.bubble_monetization_login_failed);

        // The WELCOME request goes to LoginAgent. The current time cast to int serves as the
        // request code, so each call builds its own PendingIntent instead of matching one made
        // earlier for an equal intent.
        PendingIntent tryToLoginIntent = new PendingRequest.Builder("mobi.dorvaza.intent.action.WELCOME", context, LoginAgent.class).build(request).createPendingIntent(context, (int)System.currentTimeMillis());
        loginFailed.setOnClickPendingIntent(R.id.btn_login, tryToLoginIntent);

        response.setValue(loginFailed);

        return response;
    }


    /**
     * With an account on the device, the full resolveResponse path runs, token check included.
     * Without one, the try-to-login bubble is shown directly, with the same LoginAgent button as
     * the login-failed bubble.
     */
    public static Response resolveLoginResponse(Context context, Request request) {
        Account account = GoogleAccounts.getAccount(context);
        if(account != null) {
            return resolveResponse(context, request);
        } else {
            Response response = request.createResponse();

            RemoteViews tryToLoginBubble =  new RemoteViews(context.getPackageName(), R.layout.bubble_monetization_try_to_login);
            PendingIntent tryToLoginIntent = new PendingRequest.Builder("mobi.dorvaza.intent.action.WELCOME", context, LoginAgent.class).build(request).createPendingIntent(context, (int)System.currentTimeMillis());
            tryToLoginBubble.setOnClickPendingIntent(R.id.btn_login, tryToLoginIntent);

            response.setValue(tryToLoginBubble);

            return response;
        }
    }

    private static ComponentName proComponent(Context context, ComponentName component) {
        return new ComponentName(context, "mobi.dorvaza.builtin.PRO");
    }

    /**
     * Looks up the license of the component named mobi.dorvaza.builtin.PRO inside this app's
     * package.
     */
    public static License getLicense(Context context, ComponentName component) {
        return LicenseManager.getInstance(context).getLicenseForComponent(proComponent(context, component));
    }

    /**
     * True only when an account exists, a token is obtained for it, a license list is fetched and
     * that list holds no null entry. A token failure of either exception type returns false.
     */
    private static boolean isLoggedIn(Context context) {
        Account account = GoogleAccounts.getAccount(context);
        if(account != null) {
            String token = null;
            try {
                token = LoginAgent.getToken(context, account);
            } catch (IOException e) {
                return false;
            } catch (GoogleAuthException e) {
                e.printStackTrace();
                return false;
            }

            LicenseManager manager = LicenseManager.getInstance(context);
            // If the first fetch throws or returns null, one retry follows with the other numeric
            // argument; only a failure of that retry returns false.
            License[] licenses = null;
            try {
                licenses = manager.getLicensesForAccountName(token, LicenseFeatures.FEATURES, 49);
            } catch(IOException e) {
                e.printStackTrace();
            }

            if(licenses == null) {
                try {
                    licenses = manager.getLicensesForAccountName(token, LicenseFeatures.FEATURES, 3);
                } catch(IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // Any null entry in the fetched list fails the check.
            for(License license: licenses) {
                if(license == null) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * True unless both the voice and the pro licenses are purchased; callers negate it to choose
     * the unlimited bubble.
     */
    private static boolean isNotFullyLicensed(Context context) {
        LicenseManager manager = LicenseManager.getInstance(context);
        boolean voiceLicenseActive = LicenseStatus.isPurchased(manager.getLicenseForPackage("mobi.dorvaza.tts.VOICE"));
        boolean proLicenseActive = LicenseStatus.isPurchased(manager.getLicenseForPackage("mobi.dorvaza.builtin.PRO"));

        return !(voiceLicenseActive && proLicenseActive);
    }
}
