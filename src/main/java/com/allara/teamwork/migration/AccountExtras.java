/*
 * Empty interface used as the return type of LegacyAccount.getExtras, which returns null.
 */
package com.allara.teamwork.migration;

public interface AccountExtras {
}
