package com.allara.teamwork.ui.multimedia;

import java.io.Serializable;

/**
 * A file picked for sending, with an optional preview image and a display name (e.g. a contact
 * card exported to a .vcf file).
 */
public class MediaItem implements Serializable {

    private String path;
    private String previewPath;
    private String name;

    public MediaItem(String path, String previewPath, String name) {
        this.path = path;
        this.previewPath = previewPath;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    public String getName() {
        return name;
    }
}
