package hider.calculator.photovault;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.security.SecurityInit;

public class MyApplication extends Application {
/**
 * Log or request TAG
 */
public static final String TAG = "MyApplication";

/**
 * A singleton instance of the application class for easy access in other places 
 */
private static MyApplication instance;

/**
 * Global request queue for Volley
 */
private RequestQueue requestQueue;

@Override
public void onCreate() {
    super.onCreate();
    // Set before anything else, so getInstance() returns null only before onCreate.
    instance = this;
    SecurityInit.init();
    // Uncaught exceptions are printed, then passed on to the runtime's default handler, which
    // ends the process.
    final Thread.UncaughtExceptionHandler runtimeHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				if (runtimeHandler != null) {
					runtimeHandler.uncaughtException(t, e);
				}
			}
		});
}

/**
 * @return application instance
 */
public static synchronized MyApplication getInstance() {
    return instance;
}

/**
 * @return The Volley Request queue, the queue will be created if it is null
 */
public RequestQueue getRequestQueue() {
    // lazy initialize the request queue, the queue instance will be
    // created when it is accessed for the first time
    if (requestQueue == null) {
        // The application context keeps the queue from holding on to any single activity.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    return requestQueue;
}

/**
 * Adds the specified request to the global queue using the Default TAG.
 * 
 * @param req
 */
public <T> void addToRequestQueue(Request<T> req) {
    // tag the request with the default TAG
    req.setTag(TAG);
    getRequestQueue().add(req);
}
}
