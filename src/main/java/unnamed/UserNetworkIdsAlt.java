/*
 * IdLists variant parsed from the same "user" and "network" array keys, in the same way as
 * UserNetworkIds.
 */
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserNetworkIdsAlt extends IdLists {
    public UserNetworkIdsAlt(ArrayList<Integer> userIds, ArrayList<Integer> networkIds) {
        super(userIds, networkIds);
    }

    /**
     * Returns null only for null data. A missing array gives an empty list, and an element optInt
     * cannot read as an int becomes 0, so ["7",true] gives [7, 0].
     */
    public static UserNetworkIdsAlt fromJson(JSONObject data) {
        UserNetworkIdsAlt result = null;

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

            result = new UserNetworkIdsAlt(userIds, networkIds);
        }

        return result;
    }
}
