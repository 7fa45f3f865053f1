/*
 * Stores call recording metadata in one SQLite table of the vfun_call_recordings.db file.
 * saveRecording turns a CallRecord into a row whose ID the caller chooses,
 * getAllCallRecordingItems reads every row back into CallRecord objects by column position, and
 * deleteRecording removes a row by that ID. saveRecording and getAllCallRecordingItems each open
 * the writable database and close it before returning.
 */
package com.valnovio.voicefun.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valnovio.voicefun.models.CallRecord;

import java.util.ArrayList;

public class CallRecordingDatabase extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "callRecordings";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_CALLEE_NAME = "CALLEE_NAME";
    public static final String COLUMN_CALLEE_NUMBER = "CALLEE_NUMBER";
    public static final String COLUMN_FILE_NAME = "FILE_NAME";
    public static final String COLUMN_DURATION = "DURATION";
    public static final String COLUMN_TIME = "TIME";

    public static final String COLUMN_CALLER_ID = "CALLER_ID";

    public CallRecordingDatabase(Context context){
        // Schema version 2; onCreate runs only when the database file has no schema yet.
        super(context , "vfun_call_recordings.db" , null  , 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + "( " + COLUMN_ID + " integer primary key , "
                + COLUMN_CALLER_ID + " integer not null, "
                + COLUMN_CALLEE_NAME + " text, "
                + COLUMN_CALLEE_NUMBER + " text not null, "
                + COLUMN_FILE_NAME + " text not null, "
                + COLUMN_DURATION + " integer, "
                + COLUMN_TIME + " datetime not null);");
    }

    /**
     * Empty, so when the stored version is lower the existing table is kept as it is and only the
     * version number is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void saveRecording(CallRecord callRecord) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        // The caller supplies the primary key; insert reports a clash with an existing ID by
        // returning -1 rather than throwing, and that value is only logged.
        contentValues.put(COLUMN_ID, callRecord.getRecId());
        contentValues.put(COLUMN_CALLER_ID, callRecord.getCallerId());
        contentValues.put(COLUMN_CALLEE_NAME, callRecord.getCalleeName());
        contentValues.put(COLUMN_CALLEE_NUMBER, callRecord.getCalleeNumber());
        contentValues.put(COLUMN_FILE_NAME, callRecord.getFileName());
        contentValues.put(COLUMN_DURATION, callRecord.getDuration());
        // The time is stored as the text form of getTime() and is read back as a string through
        // setDateTimeStr, with no conversion back.
        contentValues.put(COLUMN_TIME, String.valueOf(callRecord.getTime()));
        long rowId = db.insert(TABLE_NAME, null, contentValues);
        Log.i("roeId", String.valueOf(rowId));
        db.close();
    }

    public ArrayList<CallRecord> getAllCallRecordingItems(){
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<CallRecord> callRecords = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM "+TABLE_NAME+";",null);
        // With no rows the loop is skipped and an empty list is returned.
        if(cursor.getCount() > 0){
            // The cursor starts before the first row, so moveToNext visits each row once.
            while (cursor.moveToNext()){
                // Columns are read by position, so this depends on the column order in onCreate:
                // ID, CALLER_ID, CALLEE_NAME, CALLEE_NUMBER, FILE_NAME, DURATION, TIME.
                int id = cursor.getInt(0) , callerId = cursor.getInt(1);
                String calleeName = cursor.getString(2);
                String calleeNumber = cursor.getString(3) , fileName =cursor.getString(4);
                long duration = cursor.getLong(5);
                String timeStr = cursor.getString(6);

                CallRecord callRecord = new CallRecord();
                callRecord.setRecId(id);
                callRecord.setCallerId(callerId);
                callRecord.setCalleeName(calleeName);
                callRecord.setCalleeNumber(calleeNumber);
                callRecord.setFileName(fileName);
                callRecord.setDuration(duration);
                callRecord.setDateTimeStr(timeStr);
                callRecords.add(callRecord);
            }
        }
        cursor.close();
        db.close();
        return callRecords;
    }

    public void deleteRecording(CallRecord callRecord){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Deletes by ID alone; an ID that matches no row removes nothing.
        sqLiteDatabase.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(callRecord.getRecId())});

    }
}
