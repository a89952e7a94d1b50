/*
 * Shuts the heavy worker down: drops every pending callback and message on its handler, quits the
 * looper safely, then clears HeavyWorkerThread.instance.
 */
package app.detect.worker;

public class HeavyThreadQuitter implements Runnable {
    public final HeavyWorkerThread workerThread;

    public HeavyThreadQuitter(HeavyWorkerThread workerThread){
        this.workerThread = workerThread;
    }

    @Override
    public void run() {
        workerThread.handler.removeCallbacksAndMessages(null);
        workerThread.handlerThread.quitSafely();
        HeavyWorkerThread.instance = null;
    }
}
