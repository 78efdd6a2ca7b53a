/*
 * Supplies the rows of a remote list of games, one row per Game. bindView fills in scores, date,
 * team names and cities. A click sends a request tagged R.id.root to SportsAgent, whose
 * onBackground acts on it because the URI's last segment is "games".
 */
package mobi.dorvaza.builtin.sports;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.ArrayList;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.client.content.RemoteListAgent;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.FormatUtils;

class ResultsListAdapter extends RemoteListAgent.BaseRemoteListAdapter {
    private ArrayList<Game> games;
    private Context context;
    private Uri uri;

    public ResultsListAdapter(Context context, Uri uri, ArrayList<Game> games) {
        super(context, R.layout.bubble_sports_game_item);
        this.context = context;
        this.uri = uri;

        this.games = games;
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public PendingIntent getClickIntent(int position) {
        Game game = games.get(position);
        // With a list URI ending in ".../games/<groupId>", this gives
        // ".../games/<groupId>/games?game=<gameId>". SportsAgent checks the final "games" segment,
        // and showGameResult reads the "game" parameter.
        Uri gameUri = uri.buildUpon().appendPath("games").appendQueryParameter("game", game.id).build();
        return new PendingRequest(gameUri, SportsAgent.class, R.id.root, null).createPendingIntent(context);
    }

    @Override
    protected void bindView(RemoteViews item, int position) {
        Game game = games.get(position);
        // A game without a score shows "-" for both teams instead of numbers.
        if (game.score == null) {
            item.setTextViewText(R.id.team1Result, "-");
            item.setTextViewText(R.id.team2Result, "-");
        } else {
            item.setTextViewText(R.id.team1Result, "" + game.score.first);
            item.setTextViewText(R.id.team2Result, "" + game.score.second);
        }
        // Only the day and month are shown, formatted from the Calendar of the game's date.
        item.setTextViewText(R.id.date, FormatUtils.dayMonthFormat.format(game.dateTime.date.getCalendar().getTime()));
        item.setTextViewText(R.id.team1, game.team1.name);
        item.setTextViewText(R.id.team2, game.team2.name);
        item.setTextViewText(R.id.team1City, game.team1.city);
        item.setTextViewText(R.id.team2City, game.team2.city);
    }

}
