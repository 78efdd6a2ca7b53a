/*
 * Notifications of Bluetooth headset connecting, connected and disconnected changes.
 */
package mobi.dorvaza.sensor;

public interface HeadsetStateListener {
  void onHeadsetConnecting();

  void onHeadsetConnected();

  void onHeadsetDisconnected();
}
