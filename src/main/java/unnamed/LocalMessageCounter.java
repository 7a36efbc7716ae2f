/*
 * Hands out increasing local ids from a counter kept in private shared preferences, with every
 * method synchronized on the class. The stored value defaults to 1, so the first id is 2. After
 * 2147483646 the next id is 0, then 1.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalMessageCounter {
    private static final String PREFS_NAME = "LOCAL_MESSAGE_DATA";

    private static final String COUNT_KEY = "LOCAL_APP_MSG_COUNT";

    private static synchronized void saveCount(Context context, int count) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt(COUNT_KEY, count);
        // commit writes synchronously, so the next call reads the new count.
        editor.commit();
    } 

    private static synchronized int loadCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getInt(COUNT_KEY, 1);
    }

    public static synchronized int nextLocalId(Context context) {
        int count = (loadCount(context) + 1) % Integer.MAX_VALUE;
        saveCount(context, count);

        return count;
    }
}
