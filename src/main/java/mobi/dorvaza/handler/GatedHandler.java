package mobi.dorvaza.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Блокирует обработку сообщений во время выполнения длительной операции.
 *
 */
public class GatedHandler extends Handler {

    /**
     * Every read and write happens inside synchronized methods.
     */
    private volatile int busyCount;

    public GatedHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }
    /**
     * <p>Сигнализирует о начале ожидания. Пока счётчик ожидания больше нуля,
     * {@link #dispatchMessage(Message)} будет блокировать вызов. Все вызовы {@link #hold()} должны быть сопровождены
     * соответствующим вызовом {@link #release()}
     */
    public synchronized void hold() {
        busyCount++;
    }

    /**
     * Сигнализирует об окончании ожидания. Если задачи, требующие ожидания, завершены,
     * поток, обрабатывающий сообщения, может продолжать выполнение.
     */
    public synchronized void release() {
        // Calls must pair with hold. An extra release drives the count negative, and later holds
        // then never block.
        busyCount--;
        if (busyCount == 0) {
            // все работы завершены, продолжаем выполнение
            this.notifyAll();
        }
    }

    @Override
    public synchronized void dispatchMessage(Message msg) {
        while (busyCount > 0) {
            try {
                // wait releases the monitor so that hold and release can run on other threads. The
                // loop re-checks after spurious wakeups, and interrupts do not end the wait.
                this.wait();
            } catch (InterruptedException e) {
                // ignore
            }
        }
        super.dispatchMessage(msg);
    }
}
