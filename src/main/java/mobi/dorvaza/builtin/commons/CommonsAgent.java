/*
 * Answers three simple commands, chosen by the request's resource id: the current time, optionally
 * in a resolved city's time zone, a date in long form, and an echo of the user's text. Each
 * handler reads named tokens from the parsed request and replies once through request.reply.
 */
package mobi.dorvaza.builtin.commons;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.ContentBuilder;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.client.resolvers.DateResolver;
import mobi.dorvaza.client.resolvers.LocationResolver;
import mobi.dorvaza.client.resolvers.NumberResolver;
import mobi.dorvaza.client.model.City;
import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.Location;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.FormatUtils;

public class CommonsAgent extends LegacyAgent {

	@Override
	protected void onCommand(Request request) {

		switch (request.getResIdValue()) {

		case R.id.cmd_commons_time:
			sayTime(request);
			break;

		case R.id.cmd_commons_date:
			sayDate(request);
			break;

		case R.id.cmd_commons_echo:
			echo(request);
			break;

		default:
			break;
		}
	}

	private void echo(Request request) {
		Token token = request.getToken();
		Token text = token.find("Text");
		Token number = token.find("Number");

		String content = text.getSource();
		Object speech;
		if (content.isEmpty()) {
			speech = getString(R.string.commons_echo);
		} else if (number != null) {
			StringBuilder builder = new StringBuilder();

			int multiplier = NumberResolver.getInstance().resolve(number);
			// Each copy is followed by the separator, so text "hi" with number 3 gives "hi, hi,
			// hi, " with a trailing comma, and a resolved number of zero or less leaves the speech
			// empty.
			for (int i = 0; i < multiplier; i++) {
				builder.append(content);
				builder.append(", ");
			}

			speech = builder.toString();
		} else {
			speech = content;
		}

		// The canned prompt is sent as it is, while user text goes out as a content pair of the
		// original text and the possibly repeated speech.
		Object answer = !content.isEmpty() ? ContentBuilder.build(content, speech)
				: speech;
		request.reply(answer);
	}

	private void sayDate(Request request) {
		SimpleDateFormat format = new SimpleDateFormat("EEEE dd MMMM yyyy");
		Token root = request.getToken();
		Date date = DateResolver.getInstance().resolve(root.find("Date"));

		Response response = request.createResponse();
		// A missing or unresolved Date token falls back to the current moment, and day and month
		// names follow the default locale.
		response.setValue(FormatUtils.capitalize(format.format(date == null ? new java.util.Date()
				: date.getCalendar().getTime())));
		request.reply(response);
	}

	private void sayTime(Request request) {
		Response response = request.createResponse();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		Token root = request.getToken();

		Token locationToken = root.find("Location");
		if (locationToken != null) {
			Location location = LocationResolver.getInstance().resolve(locationToken, request);
			if (location instanceof City) {
				City city = (City) location;
				// Only a City carries a time zone, so any other location, or none, keeps the
				// device's default zone and adds no Location field.
				format.setTimeZone(TimeZone.getTimeZone(city.timeZone));
				response.putString(0, "Location", location.getName());
			}
		}

		response.setValue(format.format(new java.util.Date()));
		request.reply(response);
	}
}
