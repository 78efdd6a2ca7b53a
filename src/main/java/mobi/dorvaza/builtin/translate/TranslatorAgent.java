/*
 * Answers translation commands over several dialogue turns: it collects a source language, a
 * target language and the text, and asks for whichever is missing, then fetches a translation over
 * HTTP and replies with a bubble. onLicensed hands the request to onBackground. onBackground
 * checks for an active network and routes the four translate command ids to handleTranslate.
 * handleTranslate fills missing slots with the default language of the localized context and
 * checks them against the static supportedPairs table. It then calls showTranslation, which uses
 * fetchTranslation and builds the bubble with forward, reverse, speak and site buttons.
 */
package mobi.dorvaza.builtin.translate;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.RecognitionScope;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.ResId;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.client.resolvers.CurrencyResolver;
import mobi.dorvaza.client.model.RemoteModel;
import mobi.dorvaza.content.QueryUris;
import mobi.dorvaza.monetization.LicensedAgent;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.tts.SpeechService;
import mobi.dorvaza.util.ApiClient;
import mobi.dorvaza.util.Logger;

import org.apache.http.client.HttpResponseException;

public class TranslatorAgent extends LicensedAgent {
    /**
     * Accepted language pairs, each stored in one direction only. isSupportedPair checks both
     * orders, and isSupportedLanguage accepts a code found on either side of any pair.
     */
    private static HashSet<Pair<String, String>> supportedPairs;

    static {
        supportedPairs = new HashSet<Pair<String, String>>();
        supportedPairs.add(new Pair<String, String>("ru", "en"));
        supportedPairs.add(new Pair<String, String>("ru", "es"));
        supportedPairs.add(new Pair<String, String>("ru", "it"));
        supportedPairs.add(new Pair<String, String>("ru", "de"));
        supportedPairs.add(new Pair<String, String>("ru", "tr"));
        supportedPairs.add(new Pair<String, String>("ru", "fr"));
        supportedPairs.add(new Pair<String, String>("ru", "cs"));
        supportedPairs.add(new Pair<String, String>("ru", "pl"));
        supportedPairs.add(new Pair<String, String>("ru", "ro"));
        supportedPairs.add(new Pair<String, String>("ru", "sr"));
        supportedPairs.add(new Pair<String, String>("ru", "bg"));
        supportedPairs.add(new Pair<String, String>("en", "es"));
        supportedPairs.add(new Pair<String, String>("en", "it"));
        supportedPairs.add(new Pair<String, String>("en", "de"));
        supportedPairs.add(new Pair<String, String>("en", "tr"));
        supportedPairs.add(new Pair<String, String>("en", "fr"));
        supportedPairs.add(new Pair<String, String>("en", "cs"));
    }

    /**
     * Opened when the acknowledge button of the translation bubble is pressed.
     */
    private static final Intent translatorSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://translate.yandex.ru"));

    @Override
    protected void onLicensed(Request request) {
        runInBackground(request, null, 0);
    }

    @Override
    protected void onBackground(Request request, Response response, int code) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Only a missing active network is caught here. A failure during the request itself shows
        // up later as a null or BAD_PAIR result from fetchTranslation.
        if (networkInfo == null) {
            request.reply(getString(R.string.bubble_error_network));
            return;
        }
        switch (request.getResIdValue()) {
            case R.id.cmd_translate:
            case R.id.cmd_translate_from_lang:
            case R.id.cmd_translate_text:
            case R.id.cmd_translate_to_lang:
                handleTranslate(request);
                break;
        }
    }

    @Override
    protected void onNotRecognized(Request request) {
        switch (request.getResIdValue()) {
            // These are the from-language and to-language grammar ids that handleTranslate and the
            // not-supported replies set as negative status, so an unrecognized answer to either
            // question gets the matching not-supported reply.
            case R.xml.mod_builtin_translator_from_lang:
                replyFromLangNotSupported(request);
                break;
            case R.xml.mod_builtin_translator_to_lang:
                replyToLangNotSupported(request);
                break;
        }
    }

    @Override
    protected void onCancel(Request request) {
        final CharSequence visualCaption = getText(R.string.bubble_translator_cancel);
        final CharSequence ttsCaption = getText(R.string.bubble_translator_cancel_speech);
        final Utterance utterance = new Utterance(visualCaption, ttsCaption);
        request.reply(utterance);
    }

    private void handleTranslate(final Request request) {

        // get defaults
        final RemoteModel defaultFromLang;
        // The default language follows the locale of the request's localized context: Russian when
        // its language is "ru", English otherwise. It fills whichever language slot the user left
        // out.
        final Context context = request.createLocalizedContext(this);
        final Resources resources = context.getResources();
        final Configuration config = resources.getConfiguration();
        final Locale locale = config.locale;
        if (locale.getLanguage().equals("ru")) {
            defaultFromLang = new RemoteModel("ru", getString(R.string.translator_lang_russian));
        } else {
            defaultFromLang = new RemoteModel("en", getString(R.string.translator_lang_english));
        }

        // resolve tokens
        final Token token = request.getToken();
        // Each slot is read from the parsed token first and, failing that, from the request
        // extras, under the same key the follow-up replies below use to keep known slots.
        Token fromLangToken = token.find("FromLang");
        if (fromLangToken == null) {
            fromLangToken = request.getExtras().getParcelable("FromLang");
        }
        Token toLangToken = token.find("ToLang");
        if (toLangToken == null) {
            toLangToken = request.getExtras().getParcelable("ToLang");
        }
        Token textToken = token.find("Text");
        if (textToken == null) {
            textToken = request.getExtras().getParcelable("Text");
        }

        // resolve variants
        final ArrayList<RemoteModel> fromLangs = CurrencyResolver.getInstance().resolve(fromLangToken);
        final ArrayList<RemoteModel> toLangs = CurrencyResolver.getInstance().resolve(toLangToken);
        RemoteModel toLang = toLangs.isEmpty() ? null : toLangs.get(0);
        RemoteModel fromLang = fromLangs.isEmpty() ? null : fromLangs.get(0);
        final String text = textToken == null? "" :  textToken.getSource();

        // check is dialog
        if (fromLang == null && (text.isEmpty() && (toLang == null || toLang.equals(defaultFromLang)))) {
            final Response response = request.createResponse();
            response.putParcelable(0, "ToLang", toLangToken);
            response.putParcelable(0, "Text", textToken);
            response.setValue(getString(R.string.bubble_translator_from_lang));
            response.setStatusNegative(R.xml.mod_builtin_translator_from_lang);
            request.reply(response);
            return;
        }
        else if (fromLang == null) {
            fromLang = defaultFromLang;
        }
        // Mirrors the step above. With the source equal to the default and no target, the target
        // is asked for; with a non-default source such as English on a Russian UI, the target
        // becomes Russian.
        if (toLang == null && fromLang.equals(defaultFromLang)) {
            final Response response = request.createResponse();
            response.putParcelable(0, "FromLang", fromLangToken);
            response.putParcelable(0, "Text", textToken);
            response.setValue(getString(R.string.bubble_translator_to_lang));
            response.setStatusNegative(R.xml.mod_builtin_translator_to_lang);
            request.reply(response);
            return;
        }
        else if (toLang == null) {
            toLang = defaultFromLang;
        }
        // With both languages settled but no text, the reply sets a recognition scope for the text
        // grammar with a locale built from the source language code, and keeps both language slots
        // for the next turn.
        if (text.isEmpty()) {
            final ComponentName component = new ComponentName(this, TranslatorAgent.class);
            final ResId resId = new ResId(this, R.xml.mod_builtin_translator_text);
            final Locale recoLocale = new Locale(fromLang.id);
            final RecognitionScope state = new RecognitionScope(component, resId, 49, recoLocale);
            final Response response = request.createResponse();
            response.putParcelable(0, "FromLang", fromLangToken);
            response.putParcelable(0, "ToLang", toLangToken);
            response.setValue(getString(R.string.bubble_translator_text));
            response.setState(state);
            request.reply(response);
            return;
        }

        // check supported, lang pairs
        else if (!isSupportedLanguage(fromLang.id)) {
            replyFromLangNotSupported(request);
            return;
        }
        else if (!isSupportedLanguage(toLang.id)) {
            replyToLangNotSupported(request);
            return;
        }
        else if (!isSupportedPair(toLang.id, fromLang.id)) {
            replyBadPair(request);
            return;
        }

        // fetch translation
        showTranslation(request, defaultFromLang, fromLang, toLang, text);
    }

    private void showTranslation(Request request, RemoteModel defaultFromLang, RemoteModel fromLang, RemoteModel toLang, String text) {
        final String translation = fetchTranslation(fromLang, toLang, text);
        // "BAD_PAIR" means the service rejected this combination; null is any other failure.
        if ("BAD_PAIR".equals(translation)) {
            replyBadPair(request);
            return;
        }
        else if (translation == null) {
            request.reply(getString(R.string.error_service));
            return;
        }

        // construct response
        final Response response = request.createResponse();
        // Writes null under all three slot keys, the same keys the extras fallback in
        // handleTranslate reads.
        response.putNulls(0, "FromLang", "ToLang", "Text");

        // common ui
        final RemoteViews ui = new RemoteViews(getPackageName(), R.layout.bubble_translator);
        ui.setTextViewText(R.id.bubble_translator_text, translation);
        final PendingIntent ackIntent = PendingIntent.getActivity(this, 0, translatorSiteIntent, 0);
        ui.setOnClickPendingIntent(R.id.bubble_translator_acknowledge, ackIntent);

        // more buttons
        final String fromName = capitalize(fromLang.name);
        final String toName = capitalize(toLang.name);
        // Tokens rebuilt from the resolved models under the slot names "FromLang" and "ToLang",
        // which handleTranslate looks up with token.find.
        final Token fromLangToken1 = new Token(fromName, "FromLang", fromLang.getValue());
        final Token toLangToken1 = new Token(toName, "ToLang", toLang.getValue());
        final String next = getString(R.string.bubble_translator_more_btn_fmt, fromLang.id.toUpperCase(), toLang.id.toUpperCase());
        // The forward button repeats the same direction. Its token has language children but no
        // Text child, so on that request handleTranslate finds no text in the token.
        final Token nextToken = new Token(next, toLang.name, toLang.id, fromLangToken1, toLangToken1);
        final PendingIntent nextIntent = new PendingRequest(response.getUri(), R.id.cmd_translate, nextToken)
                .createPendingIntent(this, R.id.bubble_translator_more_forward);
        ui.setTextViewText(R.id.bubble_translator_more_forward, next);
        ui.setOnClickPendingIntent(R.id.bubble_translator_more_forward, nextIntent);
        // The reverse button swaps the slot names: the target's source and value go under the
        // from-language token's name, and vice versa. For Russian to English, the forward label is
        // formatted with "RU", "EN" and the back label with "EN", "RU".
        final String back = getString(R.string.bubble_translator_more_btn_fmt, toLang.id.toUpperCase(), fromLang.id.toUpperCase());
        final Token toLangToken2 = new Token(toLangToken1.getSource(), fromLangToken1.getName(), toLangToken1.resolveValue());
        final Token fromLangToken2 = new Token(fromLangToken1.getSource(), toLangToken1.getName(), fromLangToken1.resolveValue());
        final Token backToken = new Token(back, fromLang.name, fromLang.id, toLangToken2, fromLangToken2);
        final PendingIntent backIntent = new PendingRequest(response.getUri(), R.id.cmd_translate, backToken)
                .createPendingIntent(this, R.id.bubble_translator_more_back);
        ui.setTextViewText(R.id.bubble_translator_more_back, back);
        ui.setOnClickPendingIntent(R.id.bubble_translator_more_back, backIntent);

        // speak button
        final Intent speakIntent = new Intent(this, SpeechService.class);
        // The translated text is carried in the intent data for the speech service.
        speakIntent.setData(QueryUris.toUri(translation));
        final PendingIntent speakPending = PendingIntent.getService(this, 0, speakIntent, 0);
        ui.setOnClickPendingIntent(R.id.bubble_translator_btn_speak, speakPending);

        // post response
        if (toLang.id.equals(defaultFromLang.id)) {
            response.setValue(new Utterance(ui, translation));
        }
        else {
            response.setValue(ui);
        }
        request.reply(response);
    }

    /**
     * Used both when supportedPairs has no matching entry and when the service reports BAD_PAIR.
     */
    private void replyBadPair(Request request) {
        final Response response = request.createResponse();
        response.putNulls(0, "FromLang", "ToLang", "Text");
        response.setValue(getString(R.string.bubble_translator_bad_pair));
        request.reply(response);
    }

    /**
     * Clears all slots and sets the to-language grammar as negative status, the same id that
     * onNotRecognized maps to this reply.
     */
    private void replyToLangNotSupported(Request request) {
        final Response response = request.createResponse();
        response.putNulls(0, "FromLang", "ToLang", "Text");
        response.setValue(getString(R.string.bubble_translator_to_lang_not_supported));
        response.setStatusNegative(R.xml.mod_builtin_translator_to_lang);
        request.reply(response);
    }

    /**
     * Same as above for the source language, using the from-language grammar id.
     */
    private void replyFromLangNotSupported(Request request) {
        final Response response = request.createResponse();
        response.putNulls(0, "FromLang", "ToLang", "Text");
        response.setValue(getString(R.string.bubble_translator_from_lang_not_supported));
        response.setStatusNegative(R.xml.mod_builtin_translator_from_lang);
        request.reply(response);
    }

    /**
     * Returns the translated text, or null on a failure. On an HTTP error status whose body is
     * "BAD_PAIR" it returns that body, which lets the caller detect it; any other error body is no
     * translation.
     */
    private String fetchTranslation(RemoteModel fromLang, RemoteModel toLang, String text) {
        String result = null;
        try {
            final Uri uri = ApiClient.buildUri(this, "/translate",
                    "from", fromLang.id,
                    "to", toLang.id,
                    "text", text
            );
            result = ApiClient.fetch(uri);
        }
        catch (HttpResponseException e) {
            Logger.error("Can't translate", e);
            // The match is on the reason phrase of the HTTP status. Any other HTTP error, and any
            // IOException below, leaves the result null.
            result = "BAD_PAIR".equals(e.getReasonPhrase()) ? e.getReasonPhrase() : null;
        }
        catch (IOException ex) {
            Logger.error("Can't translate", ex);
        }
        return result;
    }

    private static String capitalize(String text) {
        // Uppercases only the first character, so "english" becomes "English"; null or empty text
        // is returned unchanged.
        return TextUtils.isEmpty(text)? text : text.substring(0, 1).toUpperCase() + text.substring(1, text.length());
    }

    private static boolean isSupportedLanguage(String lang) {
        // Linear scan over every pair. "bg" counts as supported because it appears in the pair
        // with "ru", though it has no other partner.
        for (final Pair<String, String> pair : supportedPairs) {
            if (pair.first.equals(lang) || pair.second.equals(lang)) return true;
        }
        return false;
    }

    private static boolean isSupportedPair(String lang1, String lang2) {
        // Order-insensitive: ("en","ru") matches the stored ("ru","en"), so the caller's
        // target-first argument order gives the same result.
        for (final Pair<String, String> pair : supportedPairs) {
            if (pair.first.equals(lang1) && pair.second.equals(lang2)) return true;
            if (pair.first.equals(lang2) && pair.second.equals(lang1)) return true;
        }
        return false;
    }
}
