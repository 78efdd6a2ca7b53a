/*
 * Reports whether headset audio activation went ahead; false only on an SCO error.
 */
package mobi.dorvaza.sensor;

public interface ActivationCallback {
  void onActivated(final boolean activated);
}
