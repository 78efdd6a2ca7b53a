/*
 * Handles the two actions routed to this agent. HAVE_PICTURE decodes the captured file with a 500
 * by 500 target size and replies with an image bubble plus a progress bar. It then sends an
 * ordered ACTION_SEND broadcast limited to this package, whose final receiver,
 * ShareResultReceiver, completes that same response with share choices. ACTION_SEND lists every
 * activity that accepts an image share as clickable rows in a vertical bubble, and each row
 * launches its activity directly. renderLabelIcon is shared with ShareResultReceiver, so both
 * lists draw icons at the same size.
 */
package mobi.dorvaza.builtin.camera;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.List;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.Label;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.client.content.RemoteProgressBar;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.util.AppUtils;

public class CameraAgent extends LegacyAgent 
{
  @Override
  protected void onCommand(Request theRequest)
  {
    // Requests without an action are not supported. All entry goes through onAction.
    throw new UnsupportedOperationException();
  }

  @Override
  protected void onAction(String theAction,Request theRequest)
  {
    if("mobi.dorvaza.builtin.camera.intent.action.HAVE_PICTURE".equals(theAction))
    {
      handlePictureRequest(theRequest);
    }
    else if(Intent.ACTION_SEND.equals(theAction))
    {
      handleShareRequest(theRequest);
    }
    else
    {
      super.onAction(theAction,theRequest);
    }
  }

  private void handlePictureRequest(Request theRequest)
  {
    final int desiredWidth = 500;
    final int desiredHeight = 500;
    // The extra is the Uri set by CameraActivity, and only its path is passed to decodeBitmap.
    Uri pictureUri = (Uri)theRequest.getExtraObject();
    String picturePath = pictureUri.getPath();
    Bitmap bitmap = AppUtils.decodeBitmap(picturePath, desiredWidth, desiredHeight);
    // When decoding yields null, the reply is the camera error text and no share broadcast is
    // sent.
    if(bitmap==null)
    {
      theRequest.reply(getText(R.string.camera_error));
    }
    else
    {
      RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.bubble_image);
      remoteViews.setImageViewBitmap(R.id.photo_object,bitmap);
      Response resp = theRequest.createResponse();
      // The progress bar holds the place of the share choices. ShareResultReceiver later sets a
      // new value on this response: the same remoteViews followed by either the choices or an
      // error text.
      resp.setValue(new Object[]{remoteViews,RemoteProgressBar.create()});
      theRequest.reply(resp);
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setDataAndType(pictureUri, "image/*");
      intent.putExtra(Intent.EXTRA_STREAM, pictureUri);
      // Restricting the broadcast to this package means only this app's receivers get it.
      intent.setPackage(getPackageName());

      // resp and remoteViews go to the final receiver, so it fills in this same response rather
      // than building a new one.
      sendOrderedBroadcast(intent,null,new ShareResultReceiver(this,theRequest,resp,remoteViews),null,-1,null,null);
    }
  }

  private void handleShareRequest(Request theRequest)
  {
    // The Uri that ShareImageReceiver stored from the broadcast intent's data.
    Uri           data          = (Uri)theRequest.getExtraObject();
    Intent        intent        = new Intent(Intent.ACTION_SEND,data).setType("image/*").putExtra(Intent.EXTRA_STREAM,data); 
    PackageManager packageManager = getPackageManager();
    // An empty result still produces a reply: a bubble with no rows.
    final List<ResolveInfo> apps = packageManager.queryIntentActivities(intent,0); 
    final int appCount = apps.size();
    RemoteViews divider = new RemoteViews(getPackageName(),R.layout.divider_bubble_horz);
    RemoteViews bubble = new RemoteViews(getPackageName(),R.layout.bubble_vertical_out);

    for(int i=0;i<appCount;++i)
    {
      // Dividers go only between rows. For three apps the order is row, divider, row, divider,
      // row.
      if(i>0)
        bubble.addView(android.R.id.list,divider);
      ResolveInfo ri = apps.get(i);
      RemoteViews option = buildChooserItem(intent,ri.activityInfo);
      bubble.addView(android.R.id.list,option);
    }

    theRequest.reply(bubble);
  }

  private RemoteViews buildChooserItem(Intent theIntent,ActivityInfo theActivityInfo)
  {
    PackageManager packageManager = getPackageManager();
    // The copy is pinned to one activity, so a click opens that activity instead of a chooser.
    Intent intent   = new Intent(theIntent).setClassName(theActivityInfo.packageName,theActivityInfo.name);
    RemoteViews rv  = new RemoteViews(getPackageName(),R.layout.itm_pending_request);
    CharSequence cs =  theActivityInfo.loadLabel(packageManager);
    rv.setTextViewText(android.R.id.text1,cs);
    // Drawn through renderLabelIcon, so icons other than BitmapDrawable (adaptive ones) work too.
    rv.setImageViewBitmap(android.R.id.icon1,renderLabelIcon(Label.forActivity(new ComponentName(theActivityInfo.packageName,theActivityInfo.name))));
    // All rows use request code 0. The component is part of intent equality, so PendingIntents for
    // different activities stay distinct and do not replace each other.
    PendingIntent pi = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    rv.setOnClickPendingIntent(android.R.id.content,pi);
    return rv;
  }

  /**
   * Package-private so ShareResultReceiver can reuse it. Draws any Drawable, not only bitmaps,
   * into a square ARGB_8888 bitmap sized by the bubble icon dimension. setBounds stretches the
   * icon to fill the square.
   */
  Bitmap renderLabelIcon(Label theLabel)
  {
    final int desiredSize = getResources().getDimensionPixelSize(R.dimen.bubble_pending_request_icon_size);
    Bitmap resultBitmap = Bitmap.createBitmap(desiredSize,desiredSize,Bitmap.Config.ARGB_8888);
    Drawable icon = theLabel.loadIcon(getPackageManager());
    icon.setBounds(0,0,desiredSize,desiredSize);
    Canvas canvas = new Canvas(resultBitmap);
    icon.draw(canvas);
    return resultBitmap;
  }

}
