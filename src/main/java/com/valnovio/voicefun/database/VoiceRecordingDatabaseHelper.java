/*
 * Keeps effect recordings in a separate SQLite file, vfun_voice_recordings.db, with a single
 * voiceRecordings table. An EffectRecording becomes one row holding its id, file path, effect id
 * and time. Rows can be inserted, optionally reporting success, and read back all at once, and
 * delete removes rows by ID.
 */
package com.valnovio.voicefun.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valnovio.voicefun.models.EffectRecording;

import java.util.ArrayList;

public class VoiceRecordingDatabaseHelper  extends SQLiteOpenHelper {

        public VoiceRecordingDatabaseHelper(Context context) {
            super(context, "vfun_voice_recordings.db",null,2);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {

            // ID has no key or unique constraint, so inserting the same ID twice keeps both rows,
            // and a delete by that ID removes all of them.
            String sql = "create table voiceRecordings( ID text , FILE_NAME text not null, EFFECT_ID" +
                    " integer not null, TIME datetime not null);";
                    db.execSQL(sql);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        public void insertVoiceRecording(EffectRecording item) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ID", item.getRecId());
            values.put("FILE_NAME", item.getFilePath());
            values.put("EFFECT_ID", item.getEffectId());
            // TIME is stored as the String.valueOf text of getTime(), and
            // getAllVoiceRecordingItems hands it back through setDateTimeStr.
            values.put("TIME", String.valueOf(item.getTime()));
            long id = db.insert("voiceRecordings", null, values);
            Log.i("roeId", String.valueOf(id));
            db.close();
        }


        /**
         * Same insert as insertVoiceRecording, but it reports the outcome. insert returns -1 on
         * failure and the new rowid, which starts at 1, on success, so id > 0 means the row was
         * written.
         */
        public boolean addVoiceRecording(EffectRecording item) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("ID", item.getRecId());
            values.put("FILE_NAME", item.getFilePath());
            values.put("EFFECT_ID", item.getEffectId());
            values.put("TIME", String.valueOf(item.getTime()));
            long id = db.insert("voiceRecordings", null, values);
            Log.i("roeId", String.valueOf(id));
            db.close();
            return id > 0;
        }


        public void deleteVoiceRecording(EffectRecording item) {
            SQLiteDatabase db = this.getWritableDatabase();
            String whereClause = "ID=?";
            String whereArgs[] = new String[]{String.valueOf(item.getRecId())};
            db.delete("voiceRecordings", whereClause, whereArgs);
        }


        public ArrayList<EffectRecording> getAllVoiceRecordingItems() {
            SQLiteDatabase db = this.getWritableDatabase();
            ArrayList<EffectRecording> arrayList = new ArrayList<EffectRecording>();
            String sql = "SELECT * FROM voiceRecordings;";
            Cursor cursor = db.rawQuery(sql, null);
            // The cursor starts before the first row, so moveToNext also visits the first one.
            // Columns are read by position 0–3, which depends on SELECT * keeping the created
            // order ID, FILE_NAME, EFFECT_ID, TIME.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EffectRecording item = new EffectRecording();
                    String recId = cursor.getString(0);
                    String filePath = cursor.getString(1);
                    int effectId = cursor.getInt(2);
                    String time = cursor.getString(3);
                    item.setRecId(recId);
                    item.setFilePath(filePath);
                    item.setEffectId(effectId);
                    item.setDateTimeStr(time);
                    arrayList.add(item);
                }
            }
            cursor.close();
            db.close();
            return arrayList;
        }


}
