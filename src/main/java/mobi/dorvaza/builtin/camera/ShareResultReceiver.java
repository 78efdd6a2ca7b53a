/*
 * Completes the reply to a HAVE_PICTURE request once the ordered share broadcast has passed its
 * receivers. It reads the pending-request builders left in the broadcast's result extras and turns
 * each one into a labelled, clickable row. The response keeps the picture views first and puts
 * either the rows or a cannot-share text after them, in place of the progress bar that CameraAgent
 * sent. The agent supplies resources, the package manager and icon rendering, while the request,
 * response and views are the ones CameraAgent created for the picture.
 */
package mobi.dorvaza.builtin.camera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Label;
import mobi.dorvaza.ru.R;

class ShareResultReceiver extends BroadcastReceiver
{

  final CameraAgent agent;
  private Request     request;
  private Response    response;
  private RemoteViews views;

  public ShareResultReceiver(CameraAgent agent,Request theRequest,Response theResponse,RemoteViews theViews)
  {
    super();
    this.agent    = agent;
    this.request  = theRequest;
    this.response = theResponse;
    this.views    = theViews;
  }

  @Override
  public void onReceive(Context theContext,Intent theIntent)
  {

    ArrayList<PendingRequest.Builder>builders = getSharedRequests();

    if(builders==null||builders.isEmpty())
    {
      //  No requests from chooser
      response.setValue(new Object[]{views,agent.getText(R.string.camera_error_cannot_share)});
      request.replyStream(response);
    }
    else
    {
      RemoteViews divider = new RemoteViews(agent.getPackageName(),R.layout.divider_bubble_horz);
      RemoteViews bubble = new RemoteViews(agent.getPackageName(),R.layout.bubble_vertical_out);
      final int shareItems = builders.size();
      PackageManager pm = agent.getPackageManager();
      for(int i=0;i<shareItems;++i)
      {
        if(i>0)
          bubble.addView(android.R.id.list,divider);
        PendingRequest.Builder builder = builders.get(i);
        // Each row's label, icon and click target all come from the request built here.
        PendingRequest pr = builder.build(response);
        Label label = pr.getLabel();
        CharSequence cs = label.loadLabel(pm);
        Bitmap icon = agent.renderLabelIcon(label);
        RemoteViews rv = new RemoteViews(agent.getPackageName(),R.layout.itm_pending_request);
        rv.setImageViewBitmap(android.R.id.icon1,icon);
        rv.setTextViewText(android.R.id.text1,cs);
        // The row index goes to createPendingIntent, so each row passes a different number, for
        // example 0, 1 and 2 for three choices.
        PendingIntent intent = pr.createPendingIntent(agent,i);
        rv.setOnClickPendingIntent(android.R.id.content,intent);
        bubble.addView(android.R.id.list,rv);
      }
      // views stays first, so the picture remains above the choices.
      response.setValue(new Object[]{views,bubble});
      request.replyStream(response);
    }
  }

  /**
   * Returns null when the broadcast left no result extras or nothing under the pending-request
   * key, and onReceive treats null like an empty list. getResultExtras(false) reads existing
   * extras without creating an empty Bundle.
   */
  private ArrayList<PendingRequest.Builder>getSharedRequests()
  {
    ArrayList<PendingRequest.Builder>result = null;
    Bundle resultExtras = getResultExtras(false);
    if(resultExtras!=null&& resultExtras.containsKey("mobi.dorvaza.intent.extra.PENDING_REQUEST"))
      result = resultExtras.getParcelableArrayList("mobi.dorvaza.intent.extra.PENDING_REQUEST");
    return result;
  }
}
