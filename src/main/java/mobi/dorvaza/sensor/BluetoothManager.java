/*
 * Tracks Bluetooth headset and SCO audio state from system broadcasts and switches SCO on for
 * callers that want headset audio. BluetoothStateReceiver hands each broadcast to the shared
 * instance, whose handleIntent updates headsetConnected and scoConnected and notifies listeners.
 * activateHeadset starts SCO and parks the callback in pendingCallback. The callback is answered
 * by the next SCO connected or error broadcast or, after 200 ms, by HeadsetActivation, whichever
 * comes first. Each answer clears the field, so a parked callback fires at most once.
 */
package mobi.dorvaza.sensor;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;

import mobi.dorvaza.util.Logger;

public class BluetoothManager {

  /**
   * Built by the first getInstance call from the context given then; later contexts are ignored.
   */
  private static BluetoothManager instance;
  private AudioManager audioManager;
  /**
   * Created without a Looper argument, so HeadsetActivation runs on the Looper of the thread that
   * built this manager.
   */
  private final Handler handler = new Handler();
  /**
   * Package-private for HeadsetActivation; it holds one waiting caller, and a second
   * activateHeadset call that parks a callback replaces an unanswered one.
   */
  ActivationCallback pendingCallback;
  boolean scoConnected;
  private boolean headsetConnected;
  private ScoListener scoListener;
  private HeadsetStateListener headsetListener;

  private BluetoothManager(final Context applicationContext) {
    this.audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
  }

  public static synchronized BluetoothManager getInstance(final Context context) {
    if (instance == null) {
      instance = new BluetoothManager(context);
    }
    return instance;
  }

  public void setScoListener(final ScoListener scoListener) {
    this.scoListener = scoListener;
  }

  public boolean isHeadsetConnected() {
    return headsetConnected;
  }

  public boolean isScoConnected() {
    return scoConnected;
  }

  /**
   * Answers true at once when no headset is connected, SCO is unavailable off call, or SCO is
   * already up. Otherwise the answer comes later, and it is false only when an SCO error broadcast
   * arrives.
   */
  public void activateHeadset(final ActivationCallback callback) {
    if (headsetConnected && audioManager.isBluetoothScoAvailableOffCall()) {
      Logger.log("activateHeadset");
      if (scoConnected) {
        callback.onActivated(true);
      } else {
        pendingCallback = callback;
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
        handler.postDelayed(new HeadsetActivation(this), 200);
      }
    } else {
      callback.onActivated(true);
    }
  }

  /**
   * Leaves scoConnected set; it is cleared by the SCO disconnected broadcast.
   */
  public void deactivateHeadset() {
    if (headsetConnected) {
      Logger.log("deactivateHeadset");
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
    }
  }

  /**
   * Called when an utterance that asks nothing back has been spoken: the headset is released.
   */
  public void onSpeechCompleted() {
    deactivateHeadset();
  }

  private void handleIntent(final Intent intent) {
    if ("android.bluetooth.headset.action.STATE_CHANGED".equals(intent.getAction())
            || "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(intent.getAction())) {
      // legacy headset extra first, then the profile extra
      int state = intent.getExtras().getInt("android.bluetooth.headset.extra.STATE", -1);
      // getInt returns the default -1 when the legacy extra is absent; if the profile extra is
      // missing too, getInt yields 0, which is STATE_DISCONNECTED.
      if (state == -1) {
        state = intent.getExtras().getInt(BluetoothProfile.EXTRA_STATE);
      }
      // Disconnecting and any other state match no branch and change nothing.
      if (state == BluetoothProfile.STATE_CONNECTING) {
        Logger.log("BluetoothHeadset connecting");
        if (headsetListener != null) {
          headsetListener.onHeadsetConnecting();
        }
      } else if (state == BluetoothProfile.STATE_CONNECTED) {
        Logger.log("BluetoothHeadset connected");
        headsetConnected = true;
        if (headsetListener != null) {
          headsetListener.onHeadsetConnected();
        }
      } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
        Logger.log("BluetoothHeadset disconnected");
        headsetConnected = false;
        // Cleared along with the headset, so after a reconnect activateHeadset does not assume SCO
        // is still up.
        scoConnected = false;
        if (headsetListener != null) {
          headsetListener.onHeadsetDisconnected();
        }
      }
    } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())
            || AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
      int state = intent.getExtras().getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
      if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
        Logger.log("SCO Audio connecting");
      } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
        Logger.log("SCO Audio connected");
        scoConnected = true;
        if (pendingCallback != null) {
          pendingCallback.onActivated(true);
          // Answered once: the fallback or a later SCO broadcast must not call it again.
          pendingCallback = null;
        }
        if (scoListener != null) {
          scoListener.onScoConnected();
        }
      } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
        Logger.log("SCO Audio disconnected");
        scoConnected = false;
        audioManager.setBluetoothScoOn(false);
        if (scoListener != null) {
          scoListener.onScoDisconnected();
        }
      } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
        Logger.log("SCO Audio error");
        if (pendingCallback != null) {
          pendingCallback.onActivated(false);
          // Answered once: the fallback or a later SCO broadcast must not call it again.
          pendingCallback = null;
        }
      }
    }
  }


  public static class BluetoothStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      Logger.log("BluetoothStateReceiver.onReceive() " + intent.getAction());
      BluetoothManager.getInstance(context).handleIntent(intent);
    }
  }
}
