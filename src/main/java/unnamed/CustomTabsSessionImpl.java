package unnamed;

import android.content.ComponentName;
import android.support.customtabs.ICustomTabsService;

/**
 * Client of a bound Custom Tabs service: its interface and the component it was bound to.
 */
public class CustomTabsSessionImpl {
    private final ICustomTabsService service;
    private final ComponentName componentName;

    CustomTabsSessionImpl(ICustomTabsService service, ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }
}
