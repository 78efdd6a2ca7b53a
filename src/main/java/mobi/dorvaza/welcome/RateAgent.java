/*
 * Builds a five-star rating bubble for a welcome request and handles its buttons. Each star's
 * click broadcasts the change action with its rate, session and uri to rateReceiver, which is
 * registered only between onCreate and onDestroy. The rating field sets which stars are drawn
 * active and which mark text shows. Approve sends a rating of three or less to RateActivity and a
 * higher one to the market page. Both approve and cancel set the dont-bother flag that
 * RateReceiver checks.
 */
package mobi.dorvaza.welcome;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.RemoteViews;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Session;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.ru.R;

public class RateAgent extends LegacyAgent{

    /**
     * Star view ids in display order: index i is the star for rating i + 1.
     */
    private static final int[] starIds = new int[]{R.id.star_1,R.id.star_2,R.id.star_3,R.id.star_4,R.id.star_5};

    private BroadcastReceiver rateReceiver = new RateChangeReceiver(this);

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(rateReceiver,new IntentFilter("mobi.dorvaza.builtin.rate.ACTION_CHANGE_RATE"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(rateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCommand(Request query) {
        // This agent answers only welcome requests and bubble clicks, so a direct command throws.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void onBubbleClick(Request subQuery) {
        switch (subQuery.getResIdValue()){
            case R.id.cmd_cancel:{
                subQuery.reply(getString(R.string.rate_dont_bother_message));
                // Once the flag is set, RateReceiver returns no agent, so the bubble is not
                // offered again.
                dismissRating();
                break;
            }
            case R.id.cmd_approve:{
                dismissRating();
                // low ratings go to the feedback screen instead of the market
                if (rating<=3){
                    startActivity(new Intent(this,RateActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    subQuery.reply(getString(R.string.rate_thnx_dont_bother));
                }else{
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    subQuery.reply(getString(R.string.rate_thnx));
                }
                break;}
        }
    }

    @Override
    protected void onWelcome(Request query) {
        Response reply = query.createResponse();
        reply.setValue(buildViews(query.getSession(), reply.getUri(), reply));
        query.reply(reply);
    }

    /**
     * Star count from 1 to 5, starting at 5; buildViews reads the marks array at rating - 1, so 0
     * would throw there.
     */
    int rating = 5;

    RemoteViews buildViews(Session session,Uri uri,Response reply){
        final RemoteViews rv = new RemoteViews(getPackageName(), R.layout.bubble_market_rate);
        for (int index=0;index<starIds.length;index++){
            bindStarClick(rv, session, uri, index+1,starIds[index]);
            // Stars before the rating are active: with rating 3, indices 0 to 2 are active and 3
            // to 4 passive.
            if (index<rating) rv.setImageViewResource(starIds[index], R.drawable.rate_star_active);
            else rv.setImageViewResource(starIds[index], R.drawable.rate_star_passive);
        }

        rv.setTextViewText(R.id.mark_desc,getResources().getStringArray(R.array.marks)[rating - 1]);

        // Request codes 0 and 1 keep the approve and cancel requests distinct from each other.
        rv.setOnClickPendingIntent(R.id.btn_rate,
                reply.createPendingRequest("mobi.dorvaza.intent.action.BUBBLE_CLICK", R.id.cmd_approve, 0).createPendingIntent(this));

        rv.setOnClickPendingIntent(R.id.btn_dont_bother,
                reply.createPendingRequest("mobi.dorvaza.intent.action.BUBBLE_CLICK", R.id.cmd_cancel, 1).createPendingIntent(this));

        return rv;
    }

    public void dismissRating(){
        // commit writes the flag synchronously, so it is stored before the reply or activity
        // launch that follows.
        getSharedPreferences(RateReceiver.PREFS_NAME, MODE_PRIVATE).edit().putBoolean(RateReceiver.DONT_BOTHER, true).commit();
    }


    private void bindStarClick(RemoteViews rv, Session session, Uri uri, int rate, int id) {

        Intent i = new Intent("mobi.dorvaza.builtin.rate.ACTION_CHANGE_RATE");
        i.setAction("mobi.dorvaza.builtin.rate.ACTION_CHANGE_RATE");
        // The receiver learns which star was tapped only from this extra; session and uri go along
        // with it.
        i.putExtra("mobi.dorvaza.builtin.rate.EXTRA_RATE", rate);
        i.putExtra("mobi.dorvaza.builtin.rate.EXTRA_SESSION",session);
        i.putExtra("mobi.dorvaza.builtin.rate.EXTRA_URI",uri);
        // the rate doubles as request code so each star gets its own PendingIntent
        PendingIntent pi = PendingIntent.getBroadcast(this,rate,i, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(id, pi);

    }
}
