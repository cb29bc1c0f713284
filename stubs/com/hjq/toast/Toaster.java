// Stand-in for the com.hjq.toast Toaster library, which no registry here serves: shows an
// android.widget.Toast on the main thread. Only the members the app calls are here.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class Toaster {

    private static Application application;
    /** The toast on screen, so a new one or cancel() replaces it. Touched on the main thread only. */
    private static Toast current;

    private Toaster() {
    }

    /** Keeps the application whose context every toast is made with. */
    public static void init(Application app) {
        application = app;
    }

    /** Shows text as a short toast, replacing the one on screen; empty text shows nothing. */
    public static void show(CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }
        Application app = application;
        if (app == null) {
            throw new IllegalStateException("Toaster.init(Application) has not been called");
        }
        runOnMain(() -> {
            if (current != null) {
                current.cancel();
            }
            current = Toast.makeText(app, text, Toast.LENGTH_SHORT);
            current.show();
        });
    }

    /** Shows the string resource [id] as a short toast, like {@link #show(CharSequence)}. */
    public static void show(int id) {
        Application app = application;
        if (app == null) {
            throw new IllegalStateException("Toaster.init(Application) has not been called");
        }
        show(app.getString(id));
    }

    /** Hides the toast on screen, if any. */
    public static void cancel() {
        runOnMain(() -> {
            if (current != null) {
                current.cancel();
                current = null;
            }
        });
    }

    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
