/*
 * Launches the system camera to capture a photo into a prepared URI. When the capture succeeds, it
 * hands that URI to the session as a HAVE_PICTURE request addressed to CameraAgent. onCreate reads
 * the session and data URI from the launch intent on every creation, but starts the capture only
 * on a fresh start. onSaveInstanceState carries the picture URI across recreation.
 * onActivityResult finishes the activity whether the capture succeeded or not, so the activity
 * lives for one capture only.
 */
package mobi.dorvaza.builtin.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Session;
import mobi.dorvaza.util.AppUtils;

public class CameraActivity extends Activity
{
  /**
   * Request code matched in onActivityResult; results with any other code go to the superclass.
   */
  private static final int REQUEST_TAKE_PICTURE = 1024;

  private Session session;
  private Uri dataUri;
  private Uri pictureUri;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Intent launchIntent = getIntent();
    // Read on every creation, including recreation, because the session is not put into the saved
    // state.
    session = (Session) launchIntent.getParcelableExtra("mobi.dorvaza.intent.extra.SESSION");
    // Passed to PendingRequest.Builder.build when the picture request is sent.
    dataUri = launchIntent.getData();
    // The URI is created before launch and kept in a field and the saved state, so a recreated
    // activity waits for the same capture. The camera writes to EXTRA_OUTPUT, and the result
    // intent need not carry the location.
    if (savedInstanceState != null)
    {
      pictureUri = savedInstanceState.getParcelable("pictureUri");
      return;
    }
    pictureUri = AppUtils.createPictureUri();
    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
    startActivityForResult(captureIntent, REQUEST_TAKE_PICTURE);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putParcelable("pictureUri", pictureUri);
  }

  @Override
  protected void onActivityResult(int requestCode,int resultCode,Intent data)
  {
    switch(requestCode)
    {
      case REQUEST_TAKE_PICTURE: {
        switch(resultCode) {
          // Only RESULT_OK sends the picture. A cancel or any other code skips it, and the
          // activity still finishes below.
          case Activity.RESULT_OK: {
            sendPictureRequest();
            break;
          }
          default: {
            break;
          }
        }
        finish();
        break;
      }
      default: {
        super.onActivityResult(requestCode,resultCode,data);
      }
    }
  }

  /**
   * The picture URI becomes the request extra. CameraAgent.handlePictureRequest reads it back with
   * getExtraObject and casts it to Uri, so the extra must stay a Uri.
   */
  private void sendPictureRequest()
  {
    PendingRequest.Builder builder =
    new PendingRequest.Builder("mobi.dorvaza.builtin.camera.intent.action.HAVE_PICTURE",this,CameraAgent.class)
    .setExtra(pictureUri);
    PendingRequest req = builder.build(dataUri);
    session.sendRequest(req);
  }

}
