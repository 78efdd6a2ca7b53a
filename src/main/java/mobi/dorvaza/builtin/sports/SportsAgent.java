/*
 * Answers sports commands about games, teams and players with bubbles built from the remote API.
 * onLicensed checks for a network and moves the work to the background, where onBackground
 * dispatches on the command's resource id. showGames and showTeams send one reply per group or
 * team; for list replies, createListAdapter later reads the last two path segments of the list URI
 * to find the cached data. The list adapters' click intents come back here as new requests,
 * handled by showGameResult and showPlayer.
 */
package mobi.dorvaza.builtin.sports;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.client.content.RemoteListAdapter;
import mobi.dorvaza.client.content.RemoteListAgent;
import mobi.dorvaza.client.content.RemoteListView;
import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.RemoteModel;
import mobi.dorvaza.client.resolvers.CurrencyResolver;
import mobi.dorvaza.client.resolvers.DateResolver;
import mobi.dorvaza.monetization.LegacyLicensedAgent;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.ApiClient;

/**
 * Answers sports queries from the remote API. Teams and game groups shown as lists are cached by
 * id in this instance, so createListAdapter can rebuild a list's content from its URI later.
 */
public class SportsAgent extends LegacyLicensedAgent {
    /**
     * Static, so one finder is shared by every instance of the agent.
     */
    private static TeamFinder teamFinder = new TeamFinder();
    private Map<String, Team> teamsById = new HashMap<String, Team>();
    private Map<String, GameGroup> groupsById = new HashMap<String, GameGroup>();

    @Override
    protected void onLicensed(Request request) {
        // A null active network gets an error reply at once. Only with a network is the request
        // handed to runInBackground, which leads to onBackground.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            request.reply(getString(R.string.bubble_error_network));
        } else {
            runInBackground(request, null, 0);
        }
    }

    @Override
    protected void onBackground(Request request, Response response, int code) {
        switch (request.getResIdValue()) {
            // R.id.root requests come from ResultsListAdapter clicks; one whose last path segment
            // is not "games" gets no reply.
            case R.id.root:
                if ("games".equals(request.getOrigin().getLastPathSegment())) {
                    showGameResult(request);
                }
                break;
            case R.id.cmd_sports_results:
                showGames(request, true);
                break;
            case R.id.cmd_sports_schedule:
                showGames(request, false);
                break;
            case R.id.cmd_sports_players:
                showTeams(request);
                break;
            case R.id.cmd_sports_player:
                showPlayer(request);
                break;
        }
    }

    private void showGameResult(Request request) {
        // The game id comes from the "game" query parameter of the clicked row's URI.
        Uri uri = ApiClient.buildUri(this, "/sport/game/" + request.getOrigin().getQueryParameter("game"));
        try {
            Game game = Game.fromJson(ApiClient.fetchJson(uri));
            String text = SportsBubbles.describeMatch(this, game);
            RemoteViews view = SportsBubbles.buildMatchView(this, game);

            Response response = request.createResponse();
            response.setValue(new Utterance(
                    view,
                    text
            ));
            request.reply(response);

        } catch (Exception e) {
            e.printStackTrace();
            request.reply(getString(R.string.error_service));
        }
    }

    private void showGames(Request request, boolean resultsOnly) {
        Token command = request.getToken();
        List<Token> teams = command.findAll("Team");

        Token sportToken = command.find("Sport");
        Token tournamentToken = command.find("Tournament");
        Token dateToken = command.find("Date");

        Date date = DateResolver.getInstance().resolve(dateToken);

        Long dateFrom;
        Long dateTo;

        // For results with no date, the lower bound is null and the upper bound is now. A range
        // uses its two ends, and a single day runs 23 hours from its start, which is 82,800,000
        // ms.
        if (resultsOnly) {
            if (date == null) {
                dateFrom = null;
            } else if (date.isRange()) {
                dateFrom = date.getRange()[0].getTimeInMillis();
            } else {
                dateFrom = date.getCalendar().getTimeInMillis();
            }

            if (date == null) {
                dateTo = System.currentTimeMillis();
            } else if (date.isRange()) {
                dateTo = date.getRange()[1].getTimeInMillis();
            } else {
                dateTo = dateFrom + 1000L * 60L * 60L * 23L;
            }
        } else {
            // Schedules start at the date's toCalendar(true), or at now when there is no date; a
            // range also starts there, not at its first end. With no date the window is one
            // calendar year; a range ends at its second end, and a single day adds 24 hours, which
            // is 86,400,000 ms.
            if (date != null) {
                dateFrom = date.toCalendar(true).getTimeInMillis();
            } else {
                dateFrom = System.currentTimeMillis();
            }
            if (date == null) {
                Calendar to = GregorianCalendar.getInstance();
                to.setTimeInMillis(dateFrom);
                to.add(Calendar.YEAR, 1);
                dateTo = to.getTimeInMillis();
            } else if (date.isRange()) {
                dateTo = date.getRange()[1].getTimeInMillis();
            } else {
                dateTo = dateFrom + 1000L * 60L * 60L * 24L;
            }
        }

        // The first Team token gives the home teams and the second gives the away teams; any
        // further Team tokens are not used.
        ArrayList<Team> homeTeams = teams.isEmpty() ? null : teamFinder.findTeams(teams.get(0));
        ArrayList<Team> awayTeams = teams.size() < 2 ? null : teamFinder.findTeams(teams.get(1));
        ArrayList<RemoteModel> totalTournaments = CurrencyResolver.getInstance().resolve(tournamentToken);
        try {
            ArrayList<GameGroup> result = SportsBubbles.loadGames(this,
                    RemoteModel.getIds(homeTeams),
                    RemoteModel.getIds(awayTeams),
                    RemoteModel.getIds(totalTournaments),
                    sportToken != null ? sportToken.resolveValue() : null,
                    dateFrom, dateTo, resultsOnly);

            // An empty result gets a single empty-result reply; otherwise each group gets its own
            // reply.
            if (result.isEmpty()) {
                request.reply(getString(R.string.bubble_empty_result));
            } else {
                for (GameGroup group : result) {
                    Response response = request.createResponse();

                    // A group with one game is shown as a single match view, so nothing is cached
                    // for it.
                    if (group.games.size() == 1) {
                        Game game = group.games.get(0);
                        RemoteViews view = SportsBubbles.buildMatchView(this, game);
                        String title = SportsBubbles.describeMatch(this, game);
                        response.setValue(new Utterance(view, title));
                    } else {
                        // A group is keyed by its team id, or by its sport when it has no team.
                        // The same key goes into the URI path and the cache, so createListAdapter
                        // finds it. A later group with the same key replaces the earlier one.
                        String id = group.team == null ? group.sport : group.team.id;
                        Uri uri = response.getUri().buildUpon().appendPath("games").appendPath(id).build();
                        groupsById.put(id, group);

                        RemoteListView view = createListView(response.getComponent(), uri, null);
                        view.setHeader(group.team == null ?
                                SportsBubbles.buildSportView(this, group.sport) :
                                SportsBubbles.buildTeamView(this, group.team));

                        // The spoken title describes only the first game of the group.
                        String title = SportsBubbles.describeMatch(this, group.games.get(0));
                        response.setValue(new Utterance(view, title));
                    }

                    request.reply(response);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            request.reply(getString(R.string.error_service));
        }

    }

    private void showTeams(Request request) {
        Token command = request.getToken();
        Token teamToken = command.find("Team");
        Token sportToken = command.find("Sport");
        ArrayList<Team> teams = teamFinder.findTeams(teamToken);

        // With a Sport token, teams whose sport differs, ignoring case, are dropped before
        // loading, so the filter can leave nothing and lead to the empty reply.
        if (sportToken != null) {
            String sport = sportToken.resolveValue();
            Iterator<Team> iterator = teams.iterator();
            while (iterator.hasNext()) {
                Team team = iterator.next();
                if (!team.sport.equalsIgnoreCase(sport)) {
                    iterator.remove();
                }
            }
        }

        if (teams.isEmpty()) {
            request.reply(getString(R.string.bubble_empty_result));
        } else {

            try {
                // Only the ids of the remaining teams are sent; the players shown come from the
                // loaded teams in result.
                List<Team> result = SportsBubbles.loadTeams(this, RemoteModel.getIds(teams));

                for (Team team : result) {
                    Response response = request.createResponse();
                    // The ".../team/<id>" URI and the teamsById entry must use the same id for
                    // createListAdapter to find the players.
                    Uri uri = response.getUri().buildUpon().appendPath("team").appendPath(team.id).build();
                    teamsById.put(team.id, team);

                    RemoteListView view = createListView(response.getComponent(), uri, null);
                    view.setHeader(SportsBubbles.buildTeamView(this, team));

                    StringBuilder builder = new StringBuilder();
                    for (Player player : team.players) {
                        // Every player, including the last, is followed by ", ".
                        builder.append(getString(R.string.speech_sports_player, player.character, player.name, player.number)).append(", ");
                    }
                    response.setValue(new Utterance(view, builder.toString()));

                    request.reply(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                request.reply(getString(R.string.error_service));
            }
        }

    }

    private void showPlayer(Request request) {
        Token command = request.getToken();
        List<String> playerIds;

        // A typed command resolves the Player token to ids. A click from PlayersListAdapter
        // carries no token, and its single id is in the "player" query parameter.
        if (command != null) {
            Token playerToken = command.find("Player");
            playerIds = RemoteModel.getIds(CurrencyResolver.getInstance().resolve(playerToken));
        } else {
            playerIds = Collections.singletonList(request.getOrigin().getQueryParameter("player"));
        }

        try {
            List<Player> result = SportsBubbles.loadPlayers(this, playerIds);

            for (Player p : result) {
                RemoteViews view = SportsBubbles.buildPlayerView(this, p);
                // Each loaded player needs a team, since the spoken details call getTitle on it.
                String description = getString(R.string.speech_sports_player_details, p.name, p.number, p.character, p.team.getTitle());
                // Each player gets a separate reply.
                request.reply(new Utterance(view, description));
            }
        } catch (Exception e) {
            e.printStackTrace();
            request.reply(getString(R.string.error_service));
        }
    }

    @Override
    protected RemoteListAdapter createListAdapter(Uri uri, Bundle extras) {
        // Expects a URI ending in ".../team/<id>" or ".../games/<id>". With fewer than two path
        // segments, path.get throws, and any other second-to-last segment throws
        // UnsupportedOperationException.
        List<String> path = uri.getPathSegments();
        String previous = path.get(path.size() - 2);
        String id = uri.getLastPathSegment();

        RemoteListAgent.BaseRemoteListAdapter adapter;
        if ("team".equals(previous)) {
            // The id must have been cached by showTeams in this same instance, since the maps are
            // instance fields.
            Team team = teamsById.get(id);
            adapter = new PlayersListAdapter(this, uri, team.players);
        } else if ("games".equals(previous)) {
            // Finds the group that showGames cached under the team id or sport it put in the URI.
            GameGroup group = groupsById.get(id);
            adapter = new ResultsListAdapter(this, uri, group.games);
        } else {
            throw new UnsupportedOperationException();
        }
        return adapter;
    }
}
