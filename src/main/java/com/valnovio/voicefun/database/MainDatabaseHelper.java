/*
 * Keeps the app's local SQLite store, vfun_recordings.db at schema version 3, which holds five
 * tables: recordings, library_images, categories, and two child tables (category_audios and
 * category_images) that point to categories through category_id. Library methods map ImageEntry
 * objects to library_images rows. Category methods read and write Greeting objects together with
 * their ImageItem and SoundEffect children, and the parent query shares its open database handle
 * with the child queries. Every read also logs each row as indented JSON at verbose level. Methods
 * that take a SQLiteDatabase argument use the caller's handle when it is non-null and close only a
 * handle they opened themselves.
 */
package com.valnovio.voicefun.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.valnovio.voicefun.models.Greeting;
import com.valnovio.voicefun.models.ImageEntry;
import com.valnovio.voicefun.models.ImageItem;
import com.valnovio.voicefun.models.SoundEffect;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDatabaseHelper extends SQLiteOpenHelper {


     public MainDatabaseHelper(Context context) {
          // Version 3 is what SQLiteOpenHelper compares against the stored file. A device with no
          // file gets onCreate, and a file with a lower version goes through onUpgrade, so the
          // schema there must stay in step with onCreate.
          super(context, "vfun_recordings.db",null,3);
     }

     @Override
     public void onCreate(SQLiteDatabase db) {
          // In recordings the text id is the primary key and status defaults to 0. creation_date
          // is filled by SQLite's current_timestamp, which is UTC text in the form YYYY-MM-DD
          // HH:MM:SS.
          String sql = "create table recordings( id text primary key , status integer "
                  + " default 0 not null, rec_bg_id text not null, rec_bg_category text " +
                  " , voice_effect_id text,  duration integer " +
                  " , vocal_path text " +
                  " , mixed_audio_path text, uploaded_uri text, uploaded_id text, thumbnail_url text, creation_date datetime default current_timestamp " +
                  ");";
          db.execSQL(sql);

          // Because id is declared integer primary key, it aliases the rowid. An insert that
          // reuses an existing id fails instead of adding a second row.
          sql = "create table library_images( id integer primary key"
                  + " , status integer "
                  + " default 0 not null, category_id text " +
                  " , image_path text, version_id integer, thumbnail_path text, creation_date datetime default current_timestamp " +
                  ");";
          db.execSQL(sql);

          // New categories default to rank -1 and enabled 0. A category row is hidden from
          // getCategories(true) until enabled is 1.
          String categoryTableSql = "CREATE TABLE categories ( id INTEGER NOT NULL, name TEXT NOT NULL," +
                               " rank INTEGER NOT NULL DEFAULT -1, icon_path TEXT, enabled INTEGER NOT NULL DEFAULT 0, enabled_until DATETIME,"+
                               " PRIMARY KEY(id) )";
          db.execSQL(categoryTableSql);

          // Each audio must name a category_id. saveCategory writes the parent category row before
          // its audios and images, so the referenced id exists by the time the children are
          // written.
          String categoryAudioTableSql = "CREATE TABLE category_audios ( id INTEGER NOT NULL, name TEXT NOT NULL,"+
                  " rank INTEGER NOT NULL DEFAULT -1, category_id INTEGER NOT NULL,"+
                  " enabled INTEGER NOT NULL DEFAULT 0, audio_path TEXT,"+
                  " PRIMARY KEY(id), FOREIGN KEY(category_id) REFERENCES categories(id) )";
          db.execSQL(categoryAudioTableSql);

          String categoryImageTableSql = "CREATE TABLE category_images ( id INTEGER NOT NULL,"+
                  " rank INTEGER NOT NULL DEFAULT -1, category_id INTEGER NOT NULL,"+
                  " enabled INTEGER NOT NULL DEFAULT 0, thumbnail_path TEXT, image_path TEXT,"+
                  " PRIMARY KEY(id), FOREIGN KEY(category_id) REFERENCES categories(id) )";
          db.execSQL(categoryImageTableSql);
     }

     @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          if(oldVersion==1 && newVersion==2){
               String sql = "create table library_images( id integer primary key"
                       + " , status integer "
                       + " default 0 not null, category_id text " +
                       " , image_path text, version_id integer, thumbnail_path text, creation_date datetime default current_timestamp " +
                       ");";
               db.execSQL(sql);
          }

          // For a jump from 1 straight to 3 only this branch matches, because the conditions test
          // exact pairs. It therefore has to create everything that both the 1→2 and the 2→3 steps
          // add.
          if(oldVersion==1 && newVersion==3){
               String sql = "create table library_images( id integer primary key"
                       + " , status integer "
                       + " default 0 not null, category_id text " +
                       " , image_path text, version_id integer, thumbnail_path text, creation_date datetime default current_timestamp " +
                       ");";
               db.execSQL(sql);

               String categoryTableSql = "CREATE TABLE categories ( id INTEGER NOT NULL, name TEXT NOT NULL," +
                       " rank INTEGER NOT NULL DEFAULT -1, icon_path TEXT, enabled INTEGER NOT NULL DEFAULT 0, enabled_until DATETIME,"+
                       " PRIMARY KEY(id) )";
               db.execSQL(categoryTableSql);

               String categoryAudioTableSql = "CREATE TABLE category_audios ( id INTEGER NOT NULL, name TEXT NOT NULL,"+
                       " rank INTEGER NOT NULL DEFAULT -1, category_id INTEGER NOT NULL,"+
                       " enabled INTEGER NOT NULL DEFAULT 0, audio_path TEXT,"+
                       " PRIMARY KEY(id), FOREIGN KEY(category_id) REFERENCES categories(id) )";
               db.execSQL(categoryAudioTableSql);

               String categoryImageTableSql = "CREATE TABLE category_images ( id INTEGER NOT NULL,"+
                       " rank INTEGER NOT NULL DEFAULT -1, category_id INTEGER NOT NULL,"+
                       " enabled INTEGER NOT NULL DEFAULT 0, thumbnail_path TEXT, image_path TEXT,"+
                       " PRIMARY KEY(id), FOREIGN KEY(category_id) REFERENCES categories(id) )";
               db.execSQL(categoryImageTableSql);
          }

          // At version 2 library_images already exists, so this branch adds only the three
          // category tables. Creating library_images again here would fail with a table-exists
          // error.
          if(oldVersion==2 && newVersion==3){
               String categoryTableSql = "CREATE TABLE categories ( id INTEGER NOT NULL, name TEXT NOT NULL," +
                       " rank INTEGER NOT NULL DEFAULT -1, icon_path TEXT, enabled INTEGER NOT NULL DEFAULT 0, enabled_until DATETIME,"+
                       " PRIMARY KEY(id) )";
               db.execSQL(categoryTableSql);

               String categoryAudioTableSql = "CREATE TABLE category_audios ( id INTEGER NOT NULL, name TEXT NOT NULL,"+
                       " rank INTEGER NOT NULL DEFAULT -1, category_id INTEGER NOT NULL,"+
                       " enabled INTEGER NOT NULL DEFAULT 0, audio_path TEXT,"+
                       " PRIMARY KEY(id), FOREIGN KEY(category_id) REFERENCES categories(id) )";
               db.execSQL(categoryAudioTableSql);

               String categoryImageTableSql = "CREATE TABLE category_images ( id INTEGER NOT NULL,"+
                       " rank INTEGER NOT NULL DEFAULT -1, category_id INTEGER NOT NULL,"+
                       " enabled INTEGER NOT NULL DEFAULT 0, thumbnail_path TEXT, image_path TEXT,"+
                       " PRIMARY KEY(id), FOREIGN KEY(category_id) REFERENCES categories(id) )";
               db.execSQL(categoryImageTableSql);
          }
     }

     /**
      * Stores the entry under its own id, status, version and category. Null paths are left out of
      * the values, so those columns stay NULL. SQLiteDatabase.insert reports a failure such as a
      * duplicate id by returning -1 rather than throwing, and that result is not used here.
      */
     public void insertLibraryImage(ImageEntry imageEntry) {
          SQLiteDatabase db = this.getWritableDatabase();
          ContentValues values = new ContentValues();
          values.put("id", imageEntry.getImageId());
          values.put("status", imageEntry.getImageStatus());
          values.put("version_id", imageEntry.getVersion());
          values.put("category_id", imageEntry.getImageCategoryId());
          if(imageEntry.getImagePath()!=null){
               values.put("image_path", imageEntry.getImagePath());
          }
          if(imageEntry.getThumbnailPath()!=null){
               values.put("thumbnail_path", imageEntry.getThumbnailPath());
          }
          db.insert("library_images", null, values);
          db.close();
     }

     /**
      * Returns every library image regardless of status. Each row is built the same way as in
      * getLibraryImagesByIds and getAllVisibleLibraryImages.
      */
     public ArrayList<ImageEntry> getAllLibraryImages() {
          ArrayList<ImageEntry> entries = new ArrayList<ImageEntry>();
          SQLiteDatabase db = this.getWritableDatabase();
          String sql = "SELECT * from library_images;";
          Cursor cursor = db.rawQuery(sql, null);
          // moveToFirst returns false on an empty table, which skips the loop, so the method
          // returns an empty list rather than null.
          if (cursor.moveToFirst()) {
               int count = 0;
               do {
                    // Columns are looked up by name, so their order in the table does not matter.
                    // getInt on a NULL column yields 0, for example a row whose version_id was
                    // never set.
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int versionId = cursor.getInt(cursor.getColumnIndex("version_id"));
                    ImageEntry imageEntry = new ImageEntry(id, status, versionId);
                    imageEntry.setImageCategoryId(cursor.getString(cursor.getColumnIndex("category_id")));
                    imageEntry.setImagePath(cursor.getString(cursor.getColumnIndex("image_path")));
                    imageEntry.setThumbnailPath(cursor.getString(cursor.getColumnIndex("thumbnail_path")));
                    entries.add(imageEntry);
                    count++;

                    // Debug dump of the raw row: each column is read as text into a JSON object,
                    // and the log tag carries the 1-based row number, e.g. RECORD_OBJECT1,
                    // RECORD_OBJECT2. If put throws, the break stops adding further columns, but
                    // the partial object is still logged.
                    JSONObject jsonObject = new JSONObject();
                    for(int col=0;col<cursor.getColumnCount();col++) {
                         try {
                              jsonObject.put(cursor.getColumnName(col), cursor.getString(col));
                         } catch (JSONException e) {
                              e.printStackTrace();
                              break;
                         }
                    }
                    try {
                         Log.v("RECORD_OBJECT"+String.valueOf(count), jsonObject.toString(2));
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
               } while (cursor.moveToNext());
          }
          cursor.close();
          db.close();
          return entries;
     }

     /**
      * Looks up the stored rows for the ids of the given entries. For entries with ids 4 and 7 the
      * query becomes "SELECT * from library_images where id in (4,7);". Ids with no stored row are
      * simply absent. The result holds new objects read from the table, in the order SQLite
      * returns them rather than the input order.
      */
     public ArrayList<ImageEntry> getLibraryImagesByIds(ArrayList<ImageEntry> originalImages) {
          ArrayList<ImageEntry> filteredEntries = new ArrayList<>();
          String[] imageIds = new String[originalImages.size()];
          for(int i=0;i< originalImages.size();i++){
               imageIds[i] = String.valueOf(originalImages.get(i).getImageId());
          }
          String ids = TextUtils.join(",", imageIds);
          SQLiteDatabase db = this.getWritableDatabase();
          String sql = "SELECT * from library_images where id in ("+ids+");";
          Cursor cursor = db.rawQuery(sql, null);
          if (cursor.moveToFirst()) {
               int count = 0;
               do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int versionId = cursor.getInt(cursor.getColumnIndex("version_id"));
                    ImageEntry imageEntry = new ImageEntry(id, status, versionId);
                    imageEntry.setImageCategoryId(cursor.getString(cursor.getColumnIndex("category_id")));
                    imageEntry.setImagePath(cursor.getString(cursor.getColumnIndex("image_path")));
                    imageEntry.setThumbnailPath(cursor.getString(cursor.getColumnIndex("thumbnail_path")));
                    filteredEntries.add(imageEntry);
                    count++;

                    JSONObject jsonObject = new JSONObject();
                    for(int col=0;col<cursor.getColumnCount();col++) {
                         try {
                              jsonObject.put(cursor.getColumnName(col), cursor.getString(col));
                         } catch (JSONException e) {
                              e.printStackTrace();
                              break;
                         }
                    }
                    try {
                         // Uses the tag RECORD_OBJECT_EXISTING so these dumps can be told apart
                         // from the full-table dump.
                         Log.v("RECORD_OBJECT_EXISTING"+String.valueOf(count), jsonObject.toString(2));
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
               } while (cursor.moveToNext());
          }
          cursor.close();
          db.close();
          return filteredEntries;
     }

     /**
      * Returns only rows whose status is 1. The bound argument "1" is text, but comparing it
      * against the integer column status applies integer affinity, so it matches rows stored as 1.
      */
     public ArrayList<ImageEntry> getAllVisibleLibraryImages() {
          ArrayList<ImageEntry> entries = new ArrayList<ImageEntry>();
          SQLiteDatabase db = this.getWritableDatabase();
          String sql = "SELECT * from library_images where status=? ;";
          Cursor cursor = db.rawQuery(sql, new String[]{"1"});
          if (cursor.moveToFirst()) {
               int count = 0;
               do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int versionId = cursor.getInt(cursor.getColumnIndex("version_id"));
                    ImageEntry imageEntry = new ImageEntry(id, status, versionId);
                    imageEntry.setImageCategoryId(cursor.getString(cursor.getColumnIndex("category_id")));
                    imageEntry.setImagePath(cursor.getString(cursor.getColumnIndex("image_path")));
                    imageEntry.setThumbnailPath(cursor.getString(cursor.getColumnIndex("thumbnail_path")));
                    entries.add(imageEntry);
                    count++;

                    JSONObject jsonObject = new JSONObject();
                    for(int col=0;col<cursor.getColumnCount();col++) {
                         try {
                              jsonObject.put(cursor.getColumnName(col), cursor.getString(col));
                         } catch (JSONException e) {
                              e.printStackTrace();
                              break;
                         }
                    }
                    try {
                         Log.v("RECORD_OBJECT"+String.valueOf(count), jsonObject.toString(2));
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
               } while (cursor.moveToNext());
          }
          db.close();
          return entries;
     }

     // updateType 1: new version (clears stored paths), 2: thumbnail path, 3: image path
     public boolean updateLibraryImage(ImageEntry entry, int updateType){
          SQLiteDatabase db = this.getWritableDatabase();
          // Chooses which columns to write from updateType and always matches the row by the
          // entry's id. A type outside 1–3 hits no case and writes nothing. The method returns
          // true whatever the type and however many rows were changed.
          switch (updateType){
               // Type 1 writes the new version, status and category and resets both path columns
               // to NULL. After this update the paths only get values again through types 2 and 3.
               case 1:
                    ContentValues values = new ContentValues();
                    values.put("version_id", entry.getVersion());
                    values.put("status", entry.getImageStatus());
                    values.put("category_id", entry.getImageCategoryId());
                    values.putNull("image_path");
                    values.putNull("thumbnail_path");
                    db.update("library_images", values, "id =? "
                            , new String[] { String.valueOf(entry.getImageId()) });
                    break;
               case 2:
                    // values was declared in case 1. Java keeps it in scope for the later cases
                    // but not initialised there, so each case has to assign it before use.
                    values = new ContentValues();
                    values.put("thumbnail_path", entry.getThumbnailPath());
                    db.update("library_images", values, "id =? "
                            , new String[] { String.valueOf(entry.getImageId()) });
                    break;
               case 3:
                    values = new ContentValues();
                    values.put("image_path", entry.getImagePath());
                    db.update("library_images", values, "id =? "
                            , new String[] { String.valueOf(entry.getImageId()) });
                    break;

          }

          db.close();
          return true;
     }

     /**
      * Builds the full category tree ordered by rank, ascending, with rows still at the default
      * rank -1 first. onlyVisible filters categories on enabled=1 and is passed on to the child
      * queries, so hidden audios and images are dropped as well.
      */
     public ArrayList<Greeting> getCategories(boolean onlyVisible){
          ArrayList<Greeting> categories = new ArrayList<>();
          SQLiteDatabase db = this.getWritableDatabase();
          String sql = "SELECT * from categories";
          String[] sqlSelectionArgs = null;
          if(onlyVisible){
               sql = sql+" where enabled=?  order by rank;";
               sqlSelectionArgs = new String[]{"1"};
          }else{
               sql = sql+" order by "+"rank"+";";
          }

          Cursor cursor = db.rawQuery(sql, sqlSelectionArgs);

          if (cursor.moveToFirst()) {
               int count = 0;
               do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    int enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
                    int rank = cursor.getInt(cursor.getColumnIndex("rank"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    Greeting category = new Greeting(id,name,rank,enabled);
                    category.setIconPath(cursor.getString(cursor.getColumnIndex("icon_path")));
                    // A NULL enabled_until is passed on as null. Otherwise the stored text goes to
                    // setEnabledUntilStr unchanged.
                    String enabledUntil = cursor.getString(cursor.getColumnIndex("enabled_until"));
                    if(enabledUntil==null){
                         category.setEnabledUntil(null);
                    }else{
                         category.setEnabledUntilStr(enabledUntil);
                    }
                    // The child queries get this same open handle, so they do not close it. The
                    // handle must stay open while the outer cursor is still walking categories,
                    // and it is closed only after the loop.
                    category.setAudios(getCategoryAudios(onlyVisible, id, db));
                    category.setImages(getCategoryImages(onlyVisible, id, db));

                    categories.add(category);
                    count++;

                    JSONObject jsonObject = new JSONObject();
                    for(int col=0;col<cursor.getColumnCount();col++) {
                         try {
                              jsonObject.put(cursor.getColumnName(col), cursor.getString(col));
                         } catch (JSONException e) {
                              e.printStackTrace();
                              break;
                         }
                    }
                    try {
                         Log.v("CATEGORY_OBJECT"+String.valueOf(count), jsonObject.toString(2));
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
               } while (cursor.moveToNext());
          }

          db.close();
          return categories;
     }

     // db may be null; a database is then opened and closed here
     public ArrayList<ImageItem> getCategoryImages(boolean onlyVisible, int categoryId, SQLiteDatabase db){
          // createDatabase records whether this method opened the handle. Only a handle opened
          // here is closed at the end, and a caller's handle such as the one from getCategories
          // stays open.
          ArrayList<ImageItem> images = new ArrayList<>();
          boolean createDatabase = false;
          if(db==null){
               db = this.getWritableDatabase();
               createDatabase = true;
          }
          String sql;
          String[] sqlSelectionArgs = null;
          // The category id is bound as text and matched against the integer category_id column
          // through affinity. The query has no order by, so images come back in SQLite's own order
          // rather than by rank.
          if(onlyVisible){
               sql = "SELECT * from category_images";
               sql = sql+" where enabled=? AND category_id=? ;";
               sqlSelectionArgs = new String[]{"1", String.valueOf(categoryId)};
          }else{
               sql = "SELECT * from category_images";
               sql = sql+" where category_id=? ;";
               sqlSelectionArgs = new String[]{String.valueOf(categoryId)};
          }

          Cursor cursor = db.rawQuery(sql, sqlSelectionArgs);

          if (cursor.moveToFirst()) {
               int count = 0;
               do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    int enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
                    int rank = cursor.getInt(cursor.getColumnIndex("rank"));
                    ImageItem imageItem = new ImageItem(id,rank,enabled);
                    imageItem.setThumbnailPath(cursor.getString(cursor.getColumnIndex("thumbnail_path")));
                    String imagePath = cursor.getString(cursor.getColumnIndex("image_path"));

                    // Takes the category id from the parameter rather than the column. This gives
                    // the same value, because the WHERE clause only returns rows for that
                    // category.
                    imageItem.setCategoryId(categoryId);
                    imageItem.setImagePath(imagePath);

                    images.add(imageItem);
                    count++;

                    JSONObject jsonObject = new JSONObject();
                    for(int col=0;col<cursor.getColumnCount();col++) {
                         try {
                              jsonObject.put(cursor.getColumnName(col), cursor.getString(col));
                         } catch (JSONException e) {
                              e.printStackTrace();
                              break;
                         }
                    }
                    try {
                         Log.v("CATEGORY_IMAGE_OBJECT"+String.valueOf(count), jsonObject.toString(2));
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
               } while (cursor.moveToNext());
          }
          if(createDatabase){
               db.close();
          }

          return images;
     }

     // db may be null; a database is then opened and closed here
     public ArrayList<SoundEffect> getCategoryAudios(boolean onlyVisible, int categoryId, SQLiteDatabase db){
          // Mirrors getCategoryImages for category_audios, including the same ownership rule for
          // the handle and no ordering by rank. It additionally reads the name column into each
          // SoundEffect.
          ArrayList<SoundEffect> audios = new ArrayList<>();
          boolean createDatabase = false;
          if(db==null){
               db = this.getWritableDatabase();
               createDatabase = true;
          }
          String sql;
          String[] sqlSelectionArgs = null;
          if(onlyVisible){
               sql = "SELECT * from category_audios";
               sql = sql+" where enabled=? AND category_id=? ;";
               sqlSelectionArgs = new String[]{"1", String.valueOf(categoryId)};
          }else{
               sql = "SELECT * from category_audios";
               sql = sql+" where category_id=? ;";
               sqlSelectionArgs = new String[]{String.valueOf(categoryId)};
          }

          Cursor cursor = db.rawQuery(sql, sqlSelectionArgs);

          if (cursor.moveToFirst()) {
               int count = 0;
               do {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    int enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
                    int rank = cursor.getInt(cursor.getColumnIndex("rank"));
                    SoundEffect soundEffect = new SoundEffect(id,rank,enabled);
                    soundEffect.setAudioPath(cursor.getString(cursor.getColumnIndex("audio_path")));

                    soundEffect.setAudioPath(cursor.getString(cursor.getColumnIndex("audio_path")));
                    soundEffect.setName(cursor.getString(cursor.getColumnIndex("name")));

                    soundEffect.setCategoryId(categoryId);

                    audios.add(soundEffect);
                    count++;

                    JSONObject jsonObject = new JSONObject();
                    for(int col=0;col<cursor.getColumnCount();col++) {
                         try {
                              jsonObject.put(cursor.getColumnName(col), cursor.getString(col));
                         } catch (JSONException e) {
                              e.printStackTrace();
                              break;
                         }
                    }
                    try {
                         Log.v("CATEGORY_AUDIO_OBJECT"+String.valueOf(count), jsonObject.toString(2));
                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
               } while (cursor.moveToNext());
          }
          if(createDatabase){
               db.close();
          }

          return audios;
     }

     /**
      * Each category is saved through its own open and close of the database, and there is no
      * enclosing transaction. If a later category fails, the earlier ones stay saved.
      */
     public void saveCategories(ArrayList<Greeting> categories) {
          for(int i=0;i<categories.size();i++){
               saveCategory(categories.get(i));
          }
     }

     /**
      * db.replace acts as INSERT OR REPLACE keyed by id: an existing category with the same id is
      * removed and written again with the values below. The image and audio lists must be
      * non-null, because their size() is called. Stored children that are missing from these lists
      * are left in place, since nothing is deleted.
      */
     public void saveCategory(Greeting category) {
          SQLiteDatabase db = this.getWritableDatabase();
          ContentValues values = new ContentValues();
          values.put("id", category.getGreetingId());
          values.put("name", category.getGreetingName());
          values.put("rank", category.getRank());
          values.put("icon_path", category.getIconPath());
          values.put("enabled", category.getEnabled());
          values.put("enabled_until", category.getEnabledUntilStr());

          db.replace("categories", null, values);

          // The children receive this handle, so they neither open a new one nor close it before
          // db.close() below.
          for(int i=0;i<category.getImages().size();i++){
               saveCategoryImage(category.getImages().get(i), db);
          }

          for(int i=0;i<category.getAudios().size();i++){
               saveCategoryAudio(category.getAudios().get(i), db);
          }

          db.close();
     }

     /**
      * Replaces the image row with the same id. When called with a null db, such as outside
      * saveCategory, the method opens and closes its own handle.
      */
     public void saveCategoryImage(ImageItem imageItem, SQLiteDatabase db) {
          boolean createDb = false;
          if(db==null) {
               createDb=true;
               db = this.getWritableDatabase();
          }
          ContentValues values = new ContentValues();
          values.put("id", imageItem.getId());
          values.put("category_id", imageItem.getCategoryId());
          values.put("rank", imageItem.getRank());
          values.put("image_path", imageItem.getImagePath());
          values.put("enabled", imageItem.getEnabled());
          values.put("thumbnail_path", imageItem.getThumbnailPath());

          db.replace("category_images", null, values);

          if(createDb) {
               db.close();
          }
     }

     public void saveCategoryAudio(SoundEffect soundEffect, SQLiteDatabase db) {
          boolean createDb = false;
          if(db==null) {
               createDb=true;
               db = this.getWritableDatabase();
          }
          ContentValues values = new ContentValues();
          // name and category_id are NOT NULL columns, so a SoundEffect lacking either cannot be
          // stored.
          values.put("id", soundEffect.getId());
          values.put("category_id", soundEffect.getCategoryId());
          values.put("rank", soundEffect.getRank());
          values.put("name", soundEffect.getName());
          values.put("enabled", soundEffect.getEnabled());
          values.put("audio_path", soundEffect.getAudioPath());

          // A constraint error is printed and otherwise ignored. The method goes on to close a
          // handle it opened itself, and saveCategory continues with the remaining audios.
          try {
               db.replace("category_audios", null, values);
          } catch (SQLiteConstraintException ex) {
               ex.printStackTrace();
          }
          if(createDb) {
               db.close();
          }
     }

}
