/*
 * Notifications for the SCO audio link coming up and going down.
 */
package mobi.dorvaza.sensor;

public interface ScoListener {
  void onScoConnected();
  void onScoDisconnected();
}
