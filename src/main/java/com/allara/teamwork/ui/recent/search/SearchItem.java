/*
 * Empty common supertype that the adapter dispatches on to pick each row's view.
 */
package com.allara.teamwork.ui.recent.search;

public abstract class SearchItem {

}
