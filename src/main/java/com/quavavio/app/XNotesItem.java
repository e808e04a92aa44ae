/*
 * Mutable note record. The shorter constructors chain to the full one with folderId 0 and the
 * missing flags false.
 */
package com.quavavio.app;

final class XNotesItem {
    long id;
    String title;
    String body;
    String type;
    boolean done;
    long time;
    long folderId;
    boolean archived;
    boolean trashed;
    boolean pinned;
    /**
     * Neither field is set by any constructor, so folderColor starts at 0 and folderStyle at
     * "classic" until assigned.
     */
    int folderColor;
    String folderStyle = "classic";

    XNotesItem(long id, String title, String body, String type, boolean done, long time) {
        this(id, title, body, type, done, time, 0L, false, false, false);
    }
    XNotesItem(long id, String title, String body, String type, boolean done, long time, boolean archived, boolean trashed) {
        this(id, title, body, type, done, time, 0L, archived, trashed, false);
    }
    XNotesItem(long id, String title, String body, String type, boolean done, long time, long folderId, boolean archived, boolean trashed) {
        this(id, title, body, type, done, time, folderId, archived, trashed, false);
    }
    /**
     * Takes every field except folderColor and folderStyle; each overload ends up here.
     */
    XNotesItem(long id, String title, String body, String type, boolean done, long time, long folderId, boolean archived, boolean trashed, boolean pinned) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.type = type;
        this.done = done;
        this.time = time;
        this.folderId = folderId;
        this.archived = archived;
        this.trashed = trashed;
        this.pinned = pinned;
    }
}
