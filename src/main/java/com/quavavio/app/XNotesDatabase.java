/*
 * Stores note-like items in one SQLite table and reads them back into five caller-owned lists
 * grouped by type. saveAll rewrites the whole table inside one transaction, so a failure partway
 * through leaves the earlier contents in place. loadInto clears the lists, then refills them
 * newest first, sending each row through addToList. Trashed rows carry a deletedAt stamp, and
 * purgeTrashOlderThan deletes rows by that stamp.
 */
package com.quavavio.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class XNotesDatabase extends SQLiteOpenHelper {
    private static final String DB_NAME="xnotes_secure_store.db"; private static final int DB_VERSION=2;
    XNotesDatabase(Context c){super(c,DB_NAME,null,DB_VERSION);}
    @Override public void onCreate(SQLiteDatabase d){ d.execSQL("CREATE TABLE IF NOT EXISTS items (id INTEGER PRIMARY KEY,title TEXT NOT NULL DEFAULT '',body TEXT NOT NULL DEFAULT '',type TEXT NOT NULL DEFAULT '',done INTEGER NOT NULL DEFAULT 0,time INTEGER NOT NULL DEFAULT 0,folderId INTEGER NOT NULL DEFAULT 0,archived INTEGER NOT NULL DEFAULT 0,trashed INTEGER NOT NULL DEFAULT 0,pinned INTEGER NOT NULL DEFAULT 0,folderColor INTEGER NOT NULL DEFAULT 0,folderStyle TEXT NOT NULL DEFAULT 'classic',deletedAt INTEGER NOT NULL DEFAULT 0)"); d.execSQL("CREATE INDEX IF NOT EXISTS idx_items_type ON items(type)"); d.execSQL("CREATE INDEX IF NOT EXISTS idx_items_folder ON items(folderId)"); d.execSQL("CREATE INDEX IF NOT EXISTS idx_items_trash ON items(trashed,deletedAt)"); }
    /**
     * onCreate runs first because its IF NOT EXISTS clauses make it harmless on an existing table
     * while still adding any missing indexes. The two folder columns are checked before adding,
     * since a table just built by onCreate already has them and a second ADD COLUMN would fail.
     */
    @Override public void onUpgrade(SQLiteDatabase d,int oldVersion,int newVersion){ onCreate(d); if(oldVersion<2){ addColumnIfMissing(d,"folderColor","INTEGER NOT NULL DEFAULT 0"); addColumnIfMissing(d,"folderStyle","TEXT NOT NULL DEFAULT 'classic'"); } }
    private void addColumnIfMissing(SQLiteDatabase d,String column,String definition){ boolean exists=false; try(Cursor c=d.rawQuery("PRAGMA table_info(items)",null)){ int i=c.getColumnIndex("name"); while(c.moveToNext()) if(column.equalsIgnoreCase(c.getString(i))){exists=true;break;} } if(!exists) d.execSQL("ALTER TABLE items ADD COLUMN "+column+" "+definition); }

    void saveAll(ArrayList<XNotesItem> notes,ArrayList<XNotesItem> folders,ArrayList<XNotesItem> tasks,ArrayList<XNotesItem> lists,ArrayList<XNotesItem> diaries){
        // Clearing the table before inserting means an item missing from all five lists is
        // dropped. If the same id appears twice, CONFLICT_REPLACE keeps the copy inserted last, in
        // the order notes, folders, tasks, lists, diaries.
        SQLiteDatabase d=getWritableDatabase(); d.beginTransaction(); try{ d.delete("items",null,null); insertItems(d,notes); insertItems(d,folders); insertItems(d,tasks); insertItems(d,lists); insertItems(d,diaries); d.setTransactionSuccessful(); } finally { d.endTransaction(); }
    }
    /**
     * Null strings become empty strings to satisfy the NOT NULL columns. A trashed item gets
     * deletedAt as time, floored at 1, so a trashed item with time 0 is stored as 1 and still
     * passes the deletedAt>0 test in the purge.
     */
    private void insertItems(SQLiteDatabase d,ArrayList<XNotesItem> items){ for(XNotesItem it:items){ ContentValues cv=new ContentValues(); cv.put("id",it.id); cv.put("title",safe(it.title)); cv.put("body",safe(it.body)); cv.put("type",safe(it.type)); cv.put("done",it.done?1:0); cv.put("time",it.time); cv.put("folderId",it.folderId); cv.put("archived",it.archived?1:0); cv.put("trashed",it.trashed?1:0); cv.put("pinned",it.pinned?1:0); cv.put("folderColor",it.folderColor); cv.put("folderStyle",safe(it.folderStyle)); cv.put("deletedAt",it.trashed?Math.max(it.time,1):0); d.insertWithOnConflict("items",null,cv,SQLiteDatabase.CONFLICT_REPLACE); } }
    void loadInto(ArrayList<XNotesItem> notes,ArrayList<XNotesItem> folders,ArrayList<XNotesItem> tasks,ArrayList<XNotesItem> lists,ArrayList<XNotesItem> diaries){
        // getColumnIndex returns -1 for an absent folder column, so the values set by the
        // constructor stay in that case.
        notes.clear();folders.clear();tasks.clear();lists.clear();diaries.clear(); try(Cursor c=getReadableDatabase().query("items",null,null,null,null,null,"time DESC")){ while(c.moveToNext()){ long id=c.getLong(c.getColumnIndexOrThrow("id")); String t=c.getString(c.getColumnIndexOrThrow("title")); String b=c.getString(c.getColumnIndexOrThrow("body")); String ty=c.getString(c.getColumnIndexOrThrow("type")); boolean done=c.getInt(c.getColumnIndexOrThrow("done"))==1; long time=c.getLong(c.getColumnIndexOrThrow("time")); long fid=c.getLong(c.getColumnIndexOrThrow("folderId")); boolean ar=c.getInt(c.getColumnIndexOrThrow("archived"))==1; boolean tr=c.getInt(c.getColumnIndexOrThrow("trashed"))==1; boolean pin=c.getInt(c.getColumnIndexOrThrow("pinned"))==1; XNotesItem it=new XNotesItem(id,t,b,ty,done,time,fid,ar,tr,pin); int colorIdx=c.getColumnIndex("folderColor"); int styleIdx=c.getColumnIndex("folderStyle"); if(colorIdx>=0) it.folderColor=c.getInt(colorIdx); if(styleIdx>=0) it.folderStyle=c.getString(styleIdx); addToList(it,notes,folders,tasks,lists,diaries); } }
    }
    /**
     * Returns 0 if the cursor has no first row.
     */
    int countItems(){ try(Cursor c=getReadableDatabase().rawQuery("SELECT COUNT(*) FROM items",null)){ return c.moveToFirst()?c.getInt(0):0; } }
    /**
     * deletedAt>0 skips rows that were not trashed and were stored with 0. For example, a cutoff
     * of 1000 removes a row with deletedAt 999 and keeps one with deletedAt 1000.
     */
    void purgeTrashOlderThan(long cutoff){ getWritableDatabase().delete("items","trashed=1 AND deletedAt>0 AND deletedAt<?",new String[]{String.valueOf(cutoff)}); }

    /**
     * Both "list" and "quick_note" go to lists. A null or unrecognised type falls through to
     * notes.
     */
    static void addToList(XNotesItem it,ArrayList<XNotesItem> notes,ArrayList<XNotesItem> folders,ArrayList<XNotesItem> tasks,ArrayList<XNotesItem> lists,ArrayList<XNotesItem> diaries){ if("folder".equals(it.type)) folders.add(it); else if("task".equals(it.type)) tasks.add(it); else if("list".equals(it.type)||"quick_note".equals(it.type)) lists.add(it); else if("diary".equals(it.type)) diaries.add(it); else notes.add(it); }
    private static String safe(String s){ return s==null?"":s; }
}
