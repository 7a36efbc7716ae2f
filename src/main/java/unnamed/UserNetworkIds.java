/*
 * IdLists built from a JSON object whose "user" and "network" arrays become the user and network
 * id lists.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNetworkIds extends IdLists {
    public UserNetworkIds(ArrayList<Integer> userIds, ArrayList<Integer> networkIds) {
        super(userIds, networkIds);
    }

    /**
     * Null data gives null. Otherwise both lists are non-null: a missing or non-array key leaves
     * an empty list, and each element goes through optInt, so [3,"x"] gives [3, 0].
     */
    public static UserNetworkIds fromJson(JSONObject data) {
        UserNetworkIds result = null;

        if (data != null) {
            JSONArray array;
            ArrayList<Integer> userIds = new ArrayList<>();

            array = data.optJSONArray("user");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    userIds.add(array.optInt(i));
                }
            }

            ArrayList<Integer> networkIds = new ArrayList<>();

            array = data.optJSONArray("network");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    networkIds.add(array.optInt(i));
                }
            }

            result = new UserNetworkIds(userIds, networkIds);
        }

        return result;
    }
}
