/*
 * Builds a WatchAudience of user and network integer ids from a JSON object with optional "user"
 * and "network" arrays.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchAudience extends IdLists {
    public WatchAudience(ArrayList<Integer> userIdList, ArrayList<Integer> networkIdList) {
        super(userIdList, networkIdList);
    }

    public static WatchAudience fromJson(JSONObject json) {
        // Returns null for a null object; a missing or empty array leaves its list empty, and a
        // non-numeric entry becomes 0 through optInt, e.g. {"user":[5,"x"]} gives users [5, 0] and
        // no networks.
        if (json == null) return null;
        ArrayList<Integer> userIdList = new ArrayList();
        {
            JSONArray arr = json.optJSONArray("user");
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    userIdList.add(arr.optInt(i));
                }
            }
        }

        ArrayList<Integer> networkIdList = new ArrayList();
        {
            JSONArray arr = json.optJSONArray("network");
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    networkIdList.add(arr.optInt(i));
                }
            }
        }
        return new WatchAudience(userIdList, networkIdList);
    }
}
