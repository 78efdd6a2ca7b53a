/*
 * Runs the cities chain game, where each city must start with the last counted letter of the
 * previous one. startGame opens a round with an empty list of used city ids and no last city.
 * Answers are checked in the background by processAnswer, which also asks the /game/cities service
 * for the agent's own city. The used ids and the last city name are read from the request extras
 * and written back into bundle 0 of the response. Replies that keep the round going set a negative
 * status with the answer resource, while cancel and win replies leave it out.
 */
package mobi.dorvaza.builtin.games;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.client.resolvers.LocationResolver;
import mobi.dorvaza.client.model.City;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;

import org.json.JSONObject;

public class CitiesAgent extends LegacyAgent {
	/**
	 * These letters are skipped from the end of a name when picking its last letter, so "Тверь"
	 * continues from "р".
	 */
	private static Set<Character> skippedLetters = new HashSet<Character>(
			Arrays.asList('ь', 'ъ', 'ы', 'й'));

	@Override
	protected void onCommand(Request request) {

		switch (request.getResIdValue()) {

		case R.id.cmd_games_cities:
			startGame(request);
			break;

		case R.id.cmd_games_cities_exit:
			cancelGame(request);
			break;

		case R.id.cmd_games_cities_answer:
			// Checking an answer needs the web service, so it runs in the background and onBackground builds the
			// reply.
			runInBackground(request, null, 0);
			break;
		}
	}

	@Override
	protected void onBackground(Request request, Response response, int requestCode) {
		switch (request.getResIdValue()) {
		case R.id.cmd_games_cities_answer:
			request.reply(processAnswer(request));
			break;
		}
	}

	@Override
	protected void onNotRecognized(Request request) {
		Response response = request.createResponse();
		response.setValue(getText(R.string.bubble_games_cities_fail));
		response.setStatusNegative(R.xml.mod_builtin_games_cities_answer);
		request.reply(response);
	}

	@Override
	protected void onCancel(Request request) {
		cancelGame(request);
	}

	private void cancelGame(Request request) {
		Response response = request.createResponse();
		response.setValue(getText(R.string.bubble_games_cities_cancel));
		request.reply(response);
	}

	private void startGame(Request request) {
		final ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network the game is not started, since every answer needs the web
		// service.
		if (connectivityManager.getActiveNetworkInfo() == null) {
			request.reply(getString(R.string.bubble_error_network));
			return;
		}

		Response response = request.createResponse();
		Bundle data = response.getOrCreateBundle(0);
		data.putStringArrayList("cities", new ArrayList<String>());
		data.putString("city", null);
		response.setValue(getText(R.string.bubble_games_cities_start));
		response.setStatusNegative(R.xml.mod_builtin_games_cities_answer);
		request.reply(response);
	}

	private Response processAnswer(Request request) {
		Response response = request.createResponse();
		Bundle data = response.getOrCreateBundle(0);

		// Check for correct answer
		Token root = request.getToken();
		City city = (City) LocationResolver.getInstance().resolveLocation(root.find("Location"));
		// A name the city table does not know is answered like unrecognised input, and the game
		// waits for another city.
		if (city == null) {
			response.setValue(getText(R.string.bubble_games_cities_fail));
			response.setStatusNegative(R.xml.mod_builtin_games_cities_answer);
			return response;
		}
		ArrayList<String> citiesUsed = request.getExtras().getStringArrayList(
				"cities");
		String lastCity = request.getExtras().getString("city");
		// A repeated city gets the duplicate message, and the state is written back unchanged
		// below.
		if (citiesUsed.contains(city.id)) {
			response.setValue(getText(R.string.bubble_games_cities_dup));
		} else {
			// On the first move lastCity is null, so a city starting with any letter is accepted.
			if (lastCity != null) {
				Character lastLetter = null;
				// This scans backward past skipped letters. Only the user's city name is
				// lower-cased before its first letter is compared.
				for (int i = lastCity.length() - 1; i >= 0; i--) {
					char c = lastCity.charAt(i);
					if (skippedLetters.contains(c)) {
						continue;
					}
					lastLetter = c;
					break;
				}

				if (lastLetter != city.name.toLowerCase().charAt(0)) {
					response.setValue(getText(R.string.bubble_games_cities_wrong));
					response.setStatusNegative(R.xml.mod_builtin_games_cities_answer);
					// A wrong letter returns before the bundle is written.
					return response;
				}
			}

			// The user's city is marked used before the query, so the service excludes it.
			citiesUsed.add(city.id);
			Character startLetter = null;
			try {
				// The same backward scan gives the letter the agent's city must start with.
				for (int i = city.name.length() - 1; i >= 0; i--) {
					char c = city.name.charAt(i);
					if (skippedLetters.contains(c)) {
						continue;
					}
					startLetter = c;
					break;
				}

				Uri uri = ApiClient.buildUri(this, "/game/cities", "start",
						startLetter, "exclude",
						citiesUsed);
				JSONObject result = ApiClient.fetchJson(uri);
				if (result == null) {
					// No city left to answer with: the user wins
					response.setValue(getText(R.string.bubble_games_cities_win));
					// This return skips the status and bundle writes below, so the win reply
					// carries no answer status and no game state.
					return response;
				} else {
					String lastCityId = result.getString("id");
					lastCity = result.getString("name");
					// The service's city becomes the last city and is marked used, so the user's
					// next answer must continue from its name.
					citiesUsed.add(lastCityId);

					response.setValue(lastCity);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// After a service error, the user's city is not kept as used, so it may be said again.
				citiesUsed.remove(city.id);
				response.setValue(getText(R.string.error_service));
			}
		}

		response.setStatusNegative(R.xml.mod_builtin_games_cities_answer);

		data.putStringArrayList("cities", citiesUsed);
		data.putString("city", lastCity);
		return response;
	}
}
