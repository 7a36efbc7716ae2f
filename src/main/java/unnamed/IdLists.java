/*
 * Abstract holder for a user id list and a network id list, kept as given and returned by the
 * getters uncopied; UserNetworkIds and UserNetworkIdsAlt add JSON parsing.
 */
package unnamed;

import java.util.ArrayList;

abstract public class IdLists {
    private ArrayList<Integer> userIds;
    private ArrayList<Integer> networkIds;

    public IdLists(ArrayList<Integer> userIds, ArrayList<Integer> networkIds) {
        this.userIds = userIds;
        this.networkIds = networkIds;
    }

    public ArrayList<Integer> getUserIds() {
        return this.userIds;
    }

    public ArrayList<Integer> getNetworkIds() {
        return this.networkIds;
    }
}
