/*
 * Grid entry wrapping one unit; the adapter binds it as an icon cell and the activity opens its
 * page on click.
 */
package com.allara.teamwork.ui.module.organization;

public class UnitItem extends ListItem {
    private SchoolInfo.SchoolUnit unit;

    public UnitItem(SchoolInfo.SchoolUnit unit) {
        super();
        this.unit = unit;
    }

    public SchoolInfo.SchoolUnit getUnit() {
        return unit;
    }
}
