/*
 * Loads sports entities from the API and turns them into RemoteViews bubbles and spoken text. Each
 * of the three load methods makes one request through ApiClient, passing the id or filter
 * collections as query parameters, and parses the returned JSON array into model objects. The
 * build methods fill bubble layouts from Team, Player or Game fields and share getSportIconRes for
 * the icon. describeMatch gives a sentence for a game's result or schedule.
 */
package mobi.dorvaza.builtin.sports;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import mobi.dorvaza.base.content.ContentBuilder;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;
import mobi.dorvaza.util.FormatUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class SportsBubbles {


	/**
	 * Fetches all teams in one request, with every id sent as an "id" parameter. The list holds
	 * teams in the order of the returned array, and an empty array gives an empty list. JSON or
	 * network failures propagate to the caller.
	 */
	public static ArrayList<Team> loadTeams(Context context, Collection<String> ids) throws JSONException, IOException {
		ArrayList<Team> teams = new ArrayList<Team>(ids.size());
		JSONArray array = ApiClient.fetchArray(ApiClient.buildUri(context, "/entity/team", "id", ids));
		for (int i = 0, len = array.length(); i < len; i++) {
			Team team = Team.fromJson(array.getJSONObject(i));
			teams.add(team);
		}
		return teams;
	}

	/**
	 * Same flow as loadTeams, against the player endpoint, with each element parsed by
	 * Player.fromJson.
	 */
	public static ArrayList<Player> loadPlayers(Context context, Collection<String> ids) throws JSONException, IOException {
		ArrayList<Player> players = new ArrayList<Player>(ids.size());
		JSONArray array = ApiClient.fetchArray(ApiClient.buildUri(context, "/entity/player", "id", ids));
		for (int i = 0, len = array.length(); i < len; i++) {
			Player player = Player.fromJson(array.getJSONObject(i));
			players.add(player);
		}
		return players;
	}

	public static ArrayList<GameGroup> loadGames(
			Context ctx,
			Collection<String> team1,
			Collection<String> team2,
			Collection<String> tournament,
			String sport,
			Long start,
			Long end,
			boolean desc) throws JSONException, IOException 
	{
		// Each filter goes out as its own query parameter, and the desc flag is sent as a number,
		// so true becomes desc=1 and false desc=0.
		final JSONArray array = ApiClient.fetchArray(ApiClient.buildUri(ctx, "/sport/games", 
				"team1", team1, 
				"team2", team2, 
				"t", tournament,
				"sport", sport,
				"start", start,
				"end", end,
				"desc", desc ? 1 : 0));
		// Grouping of the returned games into GameGroup objects is done by
		// GameGroup.fromJsonArray.
		return GameGroup.fromJsonArray(array);
	}


	/**
	 * Shows the small (blue) sport icon and the team name with its city, rendered as HTML from a
	 * styled string resource.
	 */
	public static RemoteViews buildTeamView(Context ctx, Team team) {
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.bubble_sports_list_container);

		views.setImageViewResource(R.id.sport_icon, getSportIconRes(team.sport, false));
		views.setTextViewText(R.id.sport_name, Html.fromHtml(
				String.format(ctx.getString(R.string.sports_team_city_styled, team.name, team.city))));
		return views;
	}

	public static RemoteViews buildSportView(Context ctx, String sport) {
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.bubble_sports_list_container);

		views.setImageViewResource(R.id.sport_icon, getSportIconRes(sport, false));
		// Sports other than the three known names fall back to the football icon and name through
		// the two lookup helpers.
		views.setTextViewText(R.id.sport_name, ctx.getText(getSportNameRes(sport)));
		return views;
	}

	public static RemoteViews buildPlayerView(Context ctx, Player player) {
		RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.bubble_sports_player);

		rv.setImageViewResource(R.id.sport_icon, getSportIconRes(player.team.sport, false));

		// Fills the player card straight from the Player fields; the club line uses the team of
		// the player.
		rv.setTextViewText(R.id.number, player.number);
		rv.setTextViewText(R.id.name, player.name);
		rv.setTextViewText(R.id.sports_club, ctx.getString(R.string.sports_team_city, player.team.name, player.team.city));
		rv.setTextViewText(R.id.sports_character, FormatUtils.capitalize(player.character));
		rv.setTextViewText(R.id.sports_country, player.citizenship);

		String age = player.formatAge(ctx);
		// Without a birth date the field shows "--" and no span is set. With one, the field reads
		// like 05-03-1990 followed by the age in brackets.
		String bdStr = player.birthDate != null ? player.birthDate.format("dd-MM-yyyy") + " (" + age + ")" : "--";
		SpannableStringBuilder sb = new SpannableStringBuilder(bdStr);
		if (player.birthDate != null) {
			// the age follows the 12 characters of "dd-MM-yyyy ("
			sb.setSpan(new StyleSpan(Typeface.BOLD), 12, 12 + age.length(), 
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		rv.setTextViewText(R.id.sports_bd, sb);

		rv.setTextViewText(R.id.sports_height, player.height + " " + ctx.getString(R.string.sports_player_unit_height));
		rv.setTextViewText(R.id.sports_weigh, player.weight + " " + ctx.getString(R.string.sports_player_unit_weight));

		Intent ackIntent = SportsIntents.acknowledgeIntent;
		// The acknowledge button launches the shared acknowledge intent as an activity.
		PendingIntent pendingAckIntent = PendingIntent.getActivity(ctx, 0, ackIntent, 0);
		rv.setOnClickPendingIntent(R.id.bubble_acknowledge, pendingAckIntent);

		return rv;
	}

	public static RemoteViews buildMatchView(Context ctx, Game game) {
		RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.bubble_sports_match_result);

		views.setTextViewText(R.id.team1, game.team1.name);
		views.setTextViewText(R.id.team2, game.team2.name);

		views.setTextViewText(R.id.team1City, game.team1.city.trim());
		views.setTextViewText(R.id.team2City, game.team2.city.trim());

		views.setImageViewResource(R.id.sport_icon, getSportIconRes(game.sport, true));
		// A game without a score shows "-" for both sides.
		if (game.score == null) {
			views.setTextViewText(R.id.team1Result, "-");
			views.setTextViewText(R.id.team2Result, "-");
		} else {
			views.setTextViewText(R.id.team1Result, "" + game.score.first);
			views.setTextViewText(R.id.team2Result, "" + game.score.second);
		}

		// Time and date come from separate parts of dateTime. Each is converted to a Calendar and
		// formatted with the shared FormatUtils formats.
		views.setTextViewText(R.id.time, FormatUtils.timeFormat.format(game.dateTime.time.toCalendar().getTime()));
		views.setTextViewText(R.id.date, FormatUtils.shortDateFormat.format(game.dateTime.toCalendar().getTime()));
		views.setTextViewText(R.id.tournament_name, game.tournament);

		// Tapping the bubble root opens the game's URL. FLAG_ACTIVITY_NEW_TASK is added because
		// the PendingIntent is launched from outside an activity context.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.getUrl()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.root, pi);

		Intent ackIntent = SportsIntents.acknowledgeIntent;
		PendingIntent pendingAckIntent = PendingIntent.getActivity(ctx, 0, ackIntent, 0);
		views.setOnClickPendingIntent(R.id.bubble_acknowledge, pendingAckIntent);

		return views;
	}

	/**
	 * bigIcon picks the plain drawable, otherwise the _blue variant. Any sport other than the
	 * three known names, null included, gets the football pair. For example, ("HOCKEY", false)
	 * gives assistant_icon_hockey_blue.
	 */
	public static int getSportIconRes(String sport, boolean bigIcon) {
		int sportIcon = R.drawable.assistant_icon_football;
		if ("FOOTBALL".equals(sport)) {
			sportIcon = bigIcon ? R.drawable.assistant_icon_football : R.drawable.assistant_icon_football_blue;
		} else if ("HOCKEY".equals(sport)) {
			sportIcon = bigIcon ? R.drawable.assistant_icon_hockey : R.drawable.assistant_icon_hockey_blue;
		} else if ("BASKETBALL".equals(sport)) {
			sportIcon = bigIcon ? R.drawable.assistant_icon_basketball : R.drawable.assistant_icon_basketball_blue;
		} else {
			sportIcon = bigIcon ? R.drawable.assistant_icon_football : R.drawable.assistant_icon_football_blue;
		}
		return sportIcon;
	}

	/**
	 * Unknown or null sports map to the football name resource.
	 */
	private static int getSportNameRes(String sport) {
		int sportName = R.string.sports_game_football;
		if ("FOOTBALL".equals(sport)) {
			sportName = R.string.sports_game_football;
		} else if ("HOCKEY".equals(sport)) {
			sportName = R.string.sports_game_hockey;
		} else if ("BASKETBALL".equals(sport)) {
			sportName = R.string.sports_game_basketball;
		}
		return sportName;
	}

	/**
	 * With a score, the phrase is built from the speech_sports_result array using both team names
	 * and both scores. Without a score, a present, non-empty date gives a schedule sentence ending
	 * in a date like "05 Mar". Otherwise null is returned, so callers must handle having nothing
	 * to say.
	 */
	public static String describeMatch(Context ct, Game g) {
		if (g.score != null) {
			return ContentBuilder.getString(
					ct.getResources(), R.array.speech_sports_result,
					g.team1.name, g.team2.name, 
					g.score.first,
					g.score.second);
		} else if (g.dateTime != null && g.dateTime.date != null && !g.dateTime.date.isEmpty()) {
			// no score - describe game schedule
			String dateStr = g.dateTime.date.format("dd MMM");
			return ct.getString(R.string.speech_sports_schedule, g.team1.name, g.team2.name, dateStr);
		}
		return null;
	}
}
