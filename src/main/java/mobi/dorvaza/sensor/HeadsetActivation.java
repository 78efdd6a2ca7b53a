package mobi.dorvaza.sensor;

class HeadsetActivation implements Runnable {
  
  final BluetoothManager manager;

  HeadsetActivation(final BluetoothManager manager) {
    this.manager = manager;
  }

  @Override
  public void run() {
    // SCO is still down after the delay, so the caller gets true anyway, unless an SCO broadcast
    // has already answered it.
    if (!manager.scoConnected && manager.pendingCallback != null) {
      manager.pendingCallback.onActivated(true);
      manager.pendingCallback = null;
    }
  }
}
