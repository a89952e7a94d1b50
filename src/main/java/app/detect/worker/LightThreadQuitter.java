/*
 * Shuts the light worker down: drops every pending callback and message on its handler, quits the
 * looper safely, then clears LightWorkerThread.instance.
 */
package app.detect.worker;

public class LightThreadQuitter implements Runnable {
    public final LightWorkerThread workerThread;

    public LightThreadQuitter(LightWorkerThread workerThread){
        this.workerThread = workerThread;
    }

    @Override
    public void run() {
        workerThread.handler.removeCallbacksAndMessages(null);
        workerThread.handlerThread.quitSafely();
        LightWorkerThread.instance = null;
    }
}
