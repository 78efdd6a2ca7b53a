/*
 * Converts between measurement units and between currencies. Unit requests are answered at once:
 * prefixed unit codes are built with UnitConverter and converted through the measurement library.
 * Currency requests are handed to runInBackground and come back through onBackground, where the
 * rate is fetched from the /currency web service and shown in a RemoteViews bubble built by
 * buildCurrencyBubble.
 */
package mobi.dorvaza.builtin.converter;

import android.content.res.Configuration;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.base.content.ContentBuilder;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.client.resolvers.CurrencyResolver;
import mobi.dorvaza.client.resolvers.NumberResolver;
import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.RemoteModel;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;

import org.json.JSONObject;

public class ConverterAgent extends LegacyAgent {

	@Override
	protected void onCommand(Request request) {
		switch (request.getResIdValue()) {

		case R.id.cmd_convert_unit:
			convertUnit(request);
			break;

		case R.id.cmd_convert_currency:
			// Currency conversion calls the web service, so it runs through runInBackground and continues
			// in onBackground with the same request.
			runInBackground(request, null, 0);
			break;
		}
	}

	@Override
	protected void onBackground(Request request, Response response, int requestCode) {

		switch (request.getResIdValue()) {
		case R.id.cmd_convert_currency:
			convertCurrency(request);
			break;
		}
	}

	private void convertUnit(Request request) {
		Token root = request.getToken();
		Token fromToken = root.find("From");
		Token toToken = root.find("To");
		Token numberToken = root.find("Number");

		// Make sure units are of the same class
		String fromUnitClass = fromToken.find("Unit").getChild(0).getName();
		String toUnitClass = toToken.find("Unit").getChild(0).getName();
		if (!fromUnitClass.equals(toUnitClass)) {
			request.reply(getString(R.string.converter_error));
			return;
		}

		// Without a Number token the amount defaults to 1.
		int sourceNumber = numberToken == null ? 1 : NumberResolver
				.getInstance().resolve(numberToken);
		// The spoken source decides the prefix: if it starts with a localized prefix word, that
		// prefix's symbol goes before the resolved code, so the kilo word with code "m" becomes
		// "km".
		String fromUnit = UnitConverter.prefixUnit(this,
				fromToken.getSource(), fromToken.resolveValue());
		String toUnit = UnitConverter.prefixUnit(this,
				toToken.getSource(), toToken.resolveValue());

		try {
			double retDoubleValue = UnitConverter.convert(fromUnit,
					toUnit, sourceNumber);
			// if value more than one - drop the frac part, otherwise round to 3
			// digits
			String retStringValue = retDoubleValue > 1 ? String
					.valueOf(Math.round(retDoubleValue)) : String.format(
					"%.3f", retDoubleValue);

			String speech = getString(R.string.speech_converter_result,
					sourceNumber,
					fromUnit, retStringValue, toUnit);
			// Show three digits for results below one or with a fractional
			// part, otherwise show an integer
			if (retDoubleValue < 1
					|| retDoubleValue
							% (retDoubleValue > 1 ? (int) retDoubleValue : 1) > .001) {
				// The test above holds when the fractional part exceeds .001, because for values
				// over 1 the value modulo its integer part is that fraction. For example, 2.5
				// shows "2.500" while the speech rounds it to "3", and 3.0 shows "3".
				request.reply(ContentBuilder.build(String.format("%d %s = %.3f %s",
						sourceNumber, fromUnit, retDoubleValue, toUnit), speech));
			} else {
				request.reply(ContentBuilder.build(String.format("%d %s = %d %s",
						sourceNumber, fromUnit, (int) retDoubleValue, toUnit), speech));
			}
		} catch (Exception e) {
			// Any exception from the conversion ends in the generic converter error reply.
			e.printStackTrace();
			request.reply(getString(R.string.converter_error));
		}
	}

	private void convertCurrency(Request request) {
		Token root = request.getToken();
		Response response = request.createResponse();

		Token fromToken = root.find("From");
		String from;
		Token toToken = root.find("To");
		String to;
		if (toToken != null) {
			ArrayList<RemoteModel> results = CurrencyResolver
					.getInstance().resolve(toToken.find("Currency"));
			RemoteModel currency = results.get(0);
			to = currency.id;
		} else {
			// Without a To token the target is the currency of the configured locale's language
			// and country, and the default locale's country is used when the configuration has
			// none.
			String country = Locale.getDefault().getCountry();
			Configuration config = getResources().getConfiguration();
			String lang = config.locale.getLanguage();
			String confCountry = config.locale.getCountry();
			// Override configuration in a weird scenario when locale country
			// is not set
			if (confCountry.isEmpty()) {
				confCountry = country;
			}

			to = Currency.getInstance(new Locale(lang, confCountry))
					.getCurrencyCode();
		}

		// Both sides take the id of the first resolver match as the currency code.
		from = CurrencyResolver
				.getInstance().resolve(fromToken.find("Currency")).get(0).id;

		Token countToken = root.find("Number");
		Integer count = NumberResolver.getInstance().resolve(countToken);

		Uri uri = ApiClient.buildUri(this, "/currency", "code", from, "base",
				to);
		try {
			JSONObject result = ApiClient.fetchJson(uri);
			double rate = result.getDouble("value");
			// A missing amount counts as 1, so rate 0.5 with amount 20 gives price 10.0.
			double price = rate * (count != null ? count : 1);
			response.setValue(buildCurrencyBubble(from, to, rate, price));
		} catch (Exception e) {
			e.printStackTrace();
			response.setValue(getText(R.string.error_service));
		}
		// The reply is sent whether the fetch succeeded or fell back to the service error text.
		request.reply(response);
	}

	public Object buildCurrencyBubble(String from, String to, Double rate,
			Double price) {
		// Price and rate are shown with two decimals, so price 10.0 into "EUR" reads "10.00 EUR".
		// The date line shows today's date.
		String priceText = String.format("%.2f %s", price, to);
		String dateText = new Date().format("dd MMMM', 'EEEE");

		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.bubble_currency);
		remoteViews.setTextViewText(R.id.currency_date, dateText);
		remoteViews.setTextViewText(
				R.id.currency_rate,
				getString(R.string.bubble_currency_rate,
						String.format("%.2f", rate), to, from));
		remoteViews.setTextViewText(R.id.currency_price, priceText);

		// The Utterance pairs the bubble view with the price text.
		return new Utterance(remoteViews, priceText);
	}
}
