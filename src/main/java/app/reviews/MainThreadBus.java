/*
 * Lazily creates one shared Otto event bus and lets callers on any thread queue an event for
 * posting on the main looper.
 */
package app.reviews;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {

    private  static MainThreadBus instance;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static MainThreadBus getInstance() {
        if (instance == null) {
            instance = new MainThreadBus();
        }
        return instance;
    }


    /**
     * Returns at once; the event is posted later, when the main looper runs the queued Runnable.
     */
    public void postOnMainThread(final Object event) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().post(event);
            }
        });
    }


}
