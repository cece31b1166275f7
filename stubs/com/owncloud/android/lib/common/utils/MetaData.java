// Replacement for the ownCloud Android library (not served by any registry): Dropbox-style file metadata value.
package com.owncloud.android.lib.common.utils;

import java.io.Serializable;

/** Entry metadata: tag is "file" or "folder", server_modified an ISO 8601 string. */
public class MetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private long size;
    private String tag;
    private String server_modified;

    public MetaData() {
    }

    public MetaData(String id, String name, long size, String tag, String serverModified) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.tag = tag;
        this.server_modified = serverModified;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getServer_modified() {
        return server_modified;
    }

    public void setServer_modified(String serverModified) {
        this.server_modified = serverModified;
    }
}
