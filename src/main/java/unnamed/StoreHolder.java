/*
 * Lazily creates one default Gson instance, then hands back that same instance.
 */
package unnamed;

import com.google.gson.Gson;
public class StoreHolder {

    private static Gson store;

    public static Gson getStore() {
        if (store == null) {
            store = new Gson();
        }
        return store;
    }

}
