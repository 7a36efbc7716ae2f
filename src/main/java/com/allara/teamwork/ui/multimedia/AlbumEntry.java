package com.allara.teamwork.ui.multimedia;

import java.util.ArrayList;

/**
 * One gallery album (a media store bucket) with its items, newest first.
 */
public class AlbumEntry {

    private int id;
    private String name;
    private ArrayList<ImagePickerItem> items = new ArrayList<>();

    public AlbumEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ImagePickerItem> getItems() {
        return items;
    }

    /**
     * The newest item, shown as the album's cover; null for an empty album.
     */
    public ImagePickerItem getCover() {
        return items.isEmpty() ? null : items.get(0);
    }
}
