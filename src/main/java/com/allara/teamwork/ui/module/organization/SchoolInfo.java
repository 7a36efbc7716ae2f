/*
 * Holds the parsed organization info that OrganizationInfoActivity turns into list entries: the
 * description becomes the header entry and each unit becomes a grid cell.
 */
package com.allara.teamwork.ui.module.organization;

import java.util.ArrayList;
import java.util.HashMap;

public class SchoolInfo {
    private String name;
    private String description;
    private HashMap<String, String> names;
    private HashMap<String, String> descriptions;
    private ArrayList<SchoolUnit> units;

    /**
     * Stores the given references as they are, so later changes to those maps or that list show
     * through.
     */
    public SchoolInfo(String name, String description, HashMap<String, String> names, HashMap<String, String> descriptions, ArrayList<SchoolUnit> units) {
        this.name = name;
        this.description = description;
        this.names = names;
        this.descriptions = descriptions;
        this.units = units;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public HashMap<String, String> getNames() {
        return names;
    }

    public HashMap<String, String> getDescriptions() {
        return descriptions;
    }

    public ArrayList<SchoolUnit> getUnits() {
        return units;
    }

    public static class SchoolUnit {
        /**
         * Loaded by the adapter as the unit's icon image when not empty.
         */
        private String name;
        /**
         * Looked up with the default_language string: names gives the cell label and page title,
         * descriptions the page URL.
         */
        private HashMap<String, String> names;
        private HashMap<String, String> descriptions;

        public SchoolUnit(String name, HashMap<String, String> names, HashMap<String, String> descriptions) {
            this.name = name;
            this.names = names;
            this.descriptions = descriptions;
        }

        public String getName() {
            return name;
        }

        public HashMap<String, String> getNames() {
            return names;
        }

        public HashMap<String, String> getDescriptions() {
            return descriptions;
        }
    }
}
