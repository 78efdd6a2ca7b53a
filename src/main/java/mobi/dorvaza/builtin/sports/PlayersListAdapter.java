/*
 * Supplies the rows of a remote players list, one per Player in the list it was given. Each row
 * shows the name, the age with the character, and the number. A click sends a cmd_sports_player
 * request back to SportsAgent with the player's id added to the list URI.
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

public class PlayersListAdapter extends RemoteListAgent.BaseRemoteListAdapter {
    private ArrayList<Player> players;
    private Context context;
    private Uri uri;

    public PlayersListAdapter(Context context, Uri uri, ArrayList<Player> players) {
        super(context, R.layout.bubble_sports_player_item);
        this.context = context;
        this.uri = uri;

        this.players = players;
    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public PendingIntent getClickIntent(int position) {
        Player player = players.get(position);
        // The id goes in a "player" query parameter, which SportsAgent.showPlayer reads when the
        // request carries no token.
        Uri playerUri = uri.buildUpon().appendQueryParameter("player", player.id).build();
        return new PendingRequest(playerUri, SportsAgent.class, R.id.cmd_sports_player, null).createPendingIntent(context);
    }

    @Override
    protected void bindView(RemoteViews item, int position) {
        Player player = players.get(position);
        item.setTextViewText(R.id.sports_player, player.name);
        // An unknown age shows as "--", giving for example "--, " followed by the character.
        item.setTextViewText(R.id.sports_data, player.formatAge(context) + ", " + player.character);
        item.setTextViewText(R.id.sports_number, player.number);
    }

}
