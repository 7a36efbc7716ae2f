package unnamed;

import android.app.Application;

/**
 * Base class of the app's Application. It adds nothing to Application; the app's own start-up
 * steps live in its subclass.
 */
public class BaseApplication extends Application {
}
