/*
 * Contributes one pending request for the image being shared: an ACTION_SEND aimed at CameraAgent,
 * carrying the broadcast intent's data URI as its extra and labelled with this receiver's own
 * component. CameraAgent.handleShareRequest later reads that URI back and lists the apps that can
 * receive the image.
 */
package mobi.dorvaza.builtin.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.Collections;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.PendingRequestReceiver;
import mobi.dorvaza.base.content.Label;

public class ShareImageReceiver extends PendingRequestReceiver
{

  @Override
  protected Collection<PendingRequest.Builder> collectRequests(Context context,Intent intent)
  {
    PendingRequest.Builder builder = new PendingRequest.Builder();
    builder.setAction(Intent.ACTION_SEND);
    builder.setExtra(intent.getData());
    builder.setComponent(context,CameraAgent.class);
    builder.setLabel(Label.forReceiver(new ComponentName(context,ShareImageReceiver.class)));
    return Collections.singleton(builder);
  }

}
