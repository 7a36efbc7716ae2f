package com.allara.teamwork.ui.landing;

import java.util.HashMap;

/**
 * One entry of the landing list: its code, its name per language, and the two status values the
 * server sends with it.
 */
public class LandingItem {
    private final String key;
    private final HashMap<String, String> nameMap;
    private final double joinStatus;
    private final double authStatus;

    public LandingItem(String key, HashMap<String, String> nameMap, double joinStatus, double authStatus) {
        this.key = key;
        this.nameMap = nameMap;
        this.joinStatus = joinStatus;
        this.authStatus = authStatus;
    }

    /**
     * The entry's code, which the login request sends as its comID.
     */
    public String getComId() {
        return key;
    }

    public HashMap<String, String> getNameMap() {
        return nameMap;
    }
}
