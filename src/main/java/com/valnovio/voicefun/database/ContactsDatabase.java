/*
 * Keeps two SQLite tables in vfun_contacts.db: a call log keyed by a text call id and a contacts
 * table keyed by a unique contact id. insertCallLog creates a call's row, and updateCallStatus and
 * updateCallDuration later fill in its status and duration using the same id. getCallLogAsRecent
 * reads the log back as a deduplicated list of numbers and getCallLogAsCallLog as full CallLog
 * objects, and both also dump each row to the log as JSON. Contacts are written with saveContact,
 * filtered by their vfun flag, read in full, flag-updated by phone number and deleted by id.
 */
package com.valnovio.voicefun.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.valnovio.voicefun.models.CallLog;
import com.valnovio.voicefun.models.Contact;
import com.valnovio.voicefun.models.ContactInfo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsDatabase extends SQLiteOpenHelper  {

    public static final String TABLE_NAME = "contacts";
    public static final String CONTACT_NAME = "contactName";
    public static final String CONTACT_ID = "id";
    public static final String CONTACT_NUMBERS = "numbers";
    public static final String HAS_VFUN = "hasVfun";
    public static final String BLOCK_FLAG = "blockFlag";

    /**
     * Schema version 1, and onUpgrade is empty, so the schema only ever comes from onCreate.
     */
    public ContactsDatabase(Context context){
        super(context, "vfun_contacts.db" , null , 1);
    }

    /**
     * Column names of the call_log table; the table name itself is written out literally in each
     * query.
     */
    public static final String COLUMN_CALL_ID = "call_id";
    public static final String COLUMN_CALL_NUMBER = "call_number";
    public static final String COLUMN_CALL_NAME = "call_name";
    public static final String COLUMN_CALL_DATE_TIME = "call_datetime";
    public static final String COLUMN_CALL_DURATION = "call_duration";
    public static final String COLUMN_CALL_TYPE = "call_type";
    public static final String COLUMN_CALL_DIRECTION = "call_direction";
    public static final String COLUMN_CALL_STATUS = "status";

    @Override
    public void onCreate(SQLiteDatabase db) {

        // call_id is the text primary key that insertCallLog and both update methods share; a row
        // inserted without a time or duration gets the current timestamp and -1.
        db.execSQL("create table  call_log "
                + "( "
                + COLUMN_CALL_ID + " text primary key"
                + " , " + COLUMN_CALL_NUMBER + " text not null"
                + " , " + COLUMN_CALL_NAME  + " text"
                + " , " + COLUMN_CALL_DATE_TIME + " datetime default current_timestamp"
                + " , " + COLUMN_CALL_DURATION + " integer default -1" + " not null"
                + " , " + COLUMN_CALL_DIRECTION + " text"
                + " , " + COLUMN_CALL_STATUS + " text"
                + " , " + COLUMN_CALL_TYPE + " text "
                + "default voip " +
                ");");

        // CONTACT_ID is UNIQUE, which lets saveContact's INSERT OR REPLACE overwrite an existing
        // contact instead of adding a second row.
        db.execSQL("create table  " + TABLE_NAME + " ( "
                + CONTACT_NAME + " TEXT, "
                + CONTACT_ID + " TEXT UNIQUE NOT NULL, "
                + CONTACT_NUMBERS + " TEXT, "
                + BLOCK_FLAG + " INTEGER default 0, "
                + HAS_VFUN + " INTEGER  default 0 "
                + ");");


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Starts a call_log row and leaves type, time and duration to their column defaults, so
     * duration reads -1 until updateCallDuration runs. Always returns true, because the row id
     * that insert returns is not examined.
     */
    public boolean insertCallLog(CallLog callLog){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues callLogValues = new ContentValues();
        callLogValues.put(COLUMN_CALL_ID, callLog.getCallId());
        callLogValues.put(COLUMN_CALL_STATUS, callLog.getStatus());
        callLogValues.put(COLUMN_CALL_NUMBER, callLog.getOtherPartyNumber());
        // A null or empty name is not written, which leaves the column null.
        if(callLog.getOtherPartyName() != null && callLog.getOtherPartyName().length() >0)callLogValues.put(COLUMN_CALL_NAME, callLog.getOtherPartyName());
        callLogValues.put(COLUMN_CALL_DIRECTION, callLog.getCallDirection());
        sqLiteDatabase.insert("call_log", null, callLogValues);
        sqLiteDatabase.close();
        return true;
    }

    public boolean updateCallStatus(CallLog callLog){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues callLogValues = new ContentValues();
        callLogValues.put(COLUMN_CALL_STATUS, callLog.getStatus());
        // Matches the row inserted with the same call id; an id with no matching row updates
        // nothing.
        sqLiteDatabase.update("call_log", callLogValues, "call_id =? ", new String[]{callLog.getCallId()});
        sqLiteDatabase.close();
        return true;
    }

    public boolean updateCallDuration(CallLog callLog){
        // Any exception while opening the database or updating the row makes this method return
        // false instead of true.
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            ContentValues callLogValues = new ContentValues();
            // Narrowed to int to fit the integer duration column.
            callLogValues.put(COLUMN_CALL_DURATION, (int)callLog.getDuration());
            sqLiteDatabase.update("call_log", callLogValues, "call_id =? ", new String[]{callLog.getCallId()});
            sqLiteDatabase.close();
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Builds a recent-contacts list by folding runs of consecutive rows with the same number into
     * one entry. Rows come in table scan order with no ORDER BY, so only adjacent duplicates
     * merge: numbers A, A, B, A give A, B, A.
     */
    public ArrayList<ContactInfo> getCallLogAsRecent(){
        String currentCallNumber = null;
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ArrayList<ContactInfo> contactInfos = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("" +
                "SELECT * from " + "call_log;" , null);
        if(cursor.moveToFirst()){
            int io = 0;
            do{
                String callerName = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_NAME)),
                        callerNumber = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_NUMBER));
                if(currentCallNumber == null || !currentCallNumber.equals(callerNumber)) {
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setContactName(callerName);
                    contactInfo.setContactNumber(callerNumber);
                    contactInfos.add(contactInfo);
                    currentCallNumber = callerNumber;
                }
                // Each row is also written to the verbose log as JSON; a JSON failure stops adding
                // further columns for that row only.
                JSONObject jsonObject = new JSONObject();
                for(int i = 0 , c = cursor.getColumnCount() ; i<c ; i++){
                        try {
                            jsonObject.put(cursor.getColumnName(i) , cursor.getString(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }
                }
                io ++ ;
                try {
                    // Tags are numbered per row from 1, giving CALL_LOG_OBJECT1, CALL_LOG_OBJECT2
                    // and so on.
                    Log.v("CALL_LOG_OBJECT" + String.valueOf(io),jsonObject.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }while(cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return contactInfos;
    }

    /**
     * Returns every call_log row as a CallLog with all stored fields, including the -1 duration of
     * calls never updated.
     */
    public ArrayList<CallLog> getCallLogAsCallLog(){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ArrayList<CallLog> callLogs = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("" +
                "SELECT * from " + "call_log;" , null);
        if(cursor.moveToFirst()){
            int io = 0;
            do{
                // getColumnIndex returns -1 for a column the cursor lacks; only the name lookup is
                // guarded, and the other lookups expect their columns to exist.
                int nameColumnIndex  = cursor.getColumnIndex(COLUMN_CALL_NAME);
                String callerName = nameColumnIndex != -1 ? cursor.getString(nameColumnIndex) : null,
                        callerId = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_ID)),
                        callerType = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_TYPE)),
                        callDirection = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_DIRECTION)),
                        callStatus = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_STATUS)),
                        dateTimeStr = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_DATE_TIME));
                int callDuration = cursor.getInt(cursor.getColumnIndex(COLUMN_CALL_DURATION));
                String callerNumber = cursor.getString(cursor.getColumnIndex(COLUMN_CALL_NUMBER));
                CallLog callLog = new CallLog();
                callLog.setOtherPartyNumber(callerNumber);
                callLog.setOtherPartyName(callerName);
                callLog.setCallId(callerId);
                callLog.setCallType(callerType);
                callLog.setCallDirection(callDirection);
                callLog.setStatus(callStatus);
                callLog.setDuration(callDuration);
                callLog.setDateTimeStr(dateTimeStr);
                Log.i("CALL_LOG_DATE" , callLog.getDateTimeStr());
                callLogs.add(callLog);

                // Same per-row JSON dump as in getCallLogAsRecent, with tags numbered from 1.
                JSONObject jsonObject = new JSONObject();
                for(int i = 0 , c = cursor.getColumnCount() ; i<c ; i++){
                    try {
                        jsonObject.put(cursor.getColumnName(i) , cursor.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                io ++ ;
                try {
                    Log.v("CALL_LOG_OBJECT" + String.valueOf(io),jsonObject.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }while(cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return callLogs;
    }

    /**
     * Removes the row with this contact id; an unknown id deletes nothing.
     */
    public void deleteContact(String contactId){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete(TABLE_NAME, CONTACT_ID + "=?" , new String[]{contactId});
        sqLiteDatabase.close();
    }

    /**
     *
     * @param getVfunContacts true for contacts having vfun accounts, false for the others
     * @return Array list of contacts whose vfun flag matches getVfunContacts
     */

    public ArrayList<Contact> getVfunContacts(boolean getVfunContacts){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The boolean becomes 0 or 1 in the WHERE clause, so a row whose flag holds any other
        // value appears in neither list.
        int hasVfunContact = getVfunContacts ? 1 : 0;
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + HAS_VFUN + " = " + hasVfunContact, null);
        if(cursor.getCount() > 0){
            while (cursor.moveToNext()){
                String contactName = cursor.getString(cursor.getColumnIndex(CONTACT_NAME))
                        , phoneNumber = cursor.getString(cursor.getColumnIndex(CONTACT_NUMBERS))
                        , contactId = cursor.getString(cursor.getColumnIndex(CONTACT_ID));
                int hasVfun = cursor.getInt(cursor.getColumnIndex(HAS_VFUN)),
                        blockFlag = cursor.getInt(cursor.getColumnIndex(BLOCK_FLAG));
                // Only the name, number and flag are copied; unlike getAllContact, the contact id
                // is not set.
                Contact contact = new Contact();
                contact.setContactName(contactName);
                contact.setContactNumber(phoneNumber);
                contact.setContactFlag(hasVfun);
                contacts.add(contact);
            }
        }
        cursor.close();
        sqLiteDatabase.close();
        return contacts;
    }

    /**
     *
     * @return ArrayList of all fetched contacts
     */
    public ArrayList<Contact> getAllContact(){
        // Unfiltered read of every contact row with its id, name, number and vfun flag; an empty
        // table gives an empty list.
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ArrayList<Contact> contacts = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_NAME + ";", null);
        if(cursor.getCount() > 0){
            while (cursor.moveToNext()){
                String contactName = cursor.getString(cursor.getColumnIndex(CONTACT_NAME))
                        , phoneNumber = cursor.getString(cursor.getColumnIndex(CONTACT_NUMBERS))
                        , contactId = cursor.getString(cursor.getColumnIndex(CONTACT_ID));
                int hasVfun = cursor.getInt(cursor.getColumnIndex(HAS_VFUN)),
                        blockFlag = cursor.getInt(cursor.getColumnIndex(BLOCK_FLAG));
                Contact contact = new Contact();
                contact.setContactName(contactName);
                contact.setContactId(contactId);
                contact.setContactNumber(phoneNumber);
                contact.setContactFlag(hasVfun);
                contacts.add(contact);
            }
        }
        cursor.close();
        sqLiteDatabase.close();
        return contacts;
    }

    public long saveContact(String contactId , String contactName , String number , int hasVfun , int blockFlag){
        // INSERT OR REPLACE is keyed on the unique contact id, so saving an existing id deletes
        // the old row and writes all five values anew. For example, resaving with blockFlag 1 also
        // overwrites the name and number.
        String insertSql = "INSERT OR REPLACE into " + TABLE_NAME + "("+CONTACT_NAME+" , "+CONTACT_ID+" , "+CONTACT_NUMBERS+" , "+HAS_VFUN+" , "+BLOCK_FLAG+" ) values (?,?,?,?,?)";
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(insertSql);
        // bindString rejects null, so a null name, id or number throws IllegalArgumentException
        // before anything is written.
        sqLiteStatement.bindString(1 , contactName);
        sqLiteStatement.bindString(2 , contactId);
        sqLiteStatement.bindString(3 , number);
        sqLiteStatement.bindLong(4 , hasVfun);
        sqLiteStatement.bindLong(5 , blockFlag);
        // Returns the new row id, or -1 if the insert fails.
        long i = sqLiteStatement.executeInsert();
        sqLiteDatabase.close();
        return i;
    }

    public void updateVfunFlag(String phoneNumber , int vfunFlag){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(HAS_VFUN , vfunFlag);
        // Matches the numbers column by exact string equality and updates every row holding that
        // value, or no row if none does.
        sqLiteDatabase.update(TABLE_NAME, contentValues, CONTACT_NUMBERS + "=?" , new String[]{phoneNumber} );
        sqLiteDatabase.close();
    }
}
