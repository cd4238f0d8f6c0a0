/*
 * Wraps the app's SQLite call log, a single calllog table holding name, number, date, type,
 * duration and contact_id for each call. Callers open the database, run a query or a delete, then
 * close it. Each of the three queries returns up to 50 CallEntry objects, newest first. Without a
 * Context no helper exists: open leaves database null, every query returns null and clearAll does
 * nothing. The database field is public, so callers also run their own deletes on it.
 */
package com.zalmerel.dialer.calllog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog.Calls;

import java.util.Vector;

public final class CallLogDb 
{
	/**
	 * Creates the table on first use and upgrades files written under an older schema version.
	 */
	private static final class DatabaseHelper extends SQLiteOpenHelper 
	{   
        public DatabaseHelper(Context context) 
        {
			// File "com.zalmerel.tab", schema version 3. Raising the version makes onUpgrade run on
			// existing files.
			super(context, "com.zalmerel.tab", null, 3);
		}
	    
        @Override
    	public final void onCreate(SQLiteDatabase db) 
        {
    		db.execSQL("CREATE TABLE IF NOT EXISTS calllog (" +
    		"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
    		"name TEXT," +
    		"date INTEGER," +
    		"number TEXT," +
    		"type INTEGER," +
    		"duration INTEGER, " +
    		"contact_id LONG" +
    		");");
    		
    	}
	    
	    @Override
	    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	    {
	    	// Runs for any version step and adds contact_id. onCreate already includes that
	    	// column, so new files never pass through here.
	    	db.execSQL("ALTER TABLE calllog ADD COLUMN contact_id LONG");
	    }
	}

	private DatabaseHelper helper;
	private boolean open = false;
	
	/**
	 * Stays null until open succeeds; an exception from getWritableDatabase leaves it unassigned.
	 */
	public SQLiteDatabase database;

	public CallLogDb(Context context)
	{
		if (context != null) 
		{
			helper = new DatabaseHelper(context);
		}
	}
	
	/**
	 * Returns this so construction and open can be chained.
	 */
	public final CallLogDb open()
	{
		if (helper != null)
		{
			database = helper.getWritableDatabase();
		    open = true;
		}
		else
		{
		    database = null;
		    open = false;
		}
		
		return this;
	}
	
	public final void close() 
	{
		if (helper != null)
			helper.close();
		open = false;
	}
	
	/**
	 * Rows come newest first by date, and the loop stops after 50 entries.
	 */
	public final Vector<CallEntry> getLastCalls()
	{
	    if (database == null)
	        return null;
	    
        Vector<CallEntry> entries = new  Vector<CallEntry>();
        
        Cursor cur = database.rawQuery("SELECT * FROM calllog ORDER BY date DESC", null);
        
        if (cur.moveToFirst()) 
        {
        	int i = 0;
        	
            do
            {
            	CallEntry entry = new CallEntry();
            	
            	// If any column read throws, contactId is set to -1 and the entry is still added,
            	// with whatever fields were read before the failure.
            	try
            	{
                	entry.rowId = cur.getLong(cur.getColumnIndex("_id"));
                	entry.name = cur.getString(cur.getColumnIndex("name"));
                	entry.number = cur.getString(cur.getColumnIndex("number"));
                	entry.date = cur.getLong(cur.getColumnIndex("date"));
                	entry.type = cur.getInt(cur.getColumnIndex("type"));
                	entry.duration = cur.getInt(cur.getColumnIndex("duration"));
                	entry.contactId = cur.getLong(cur.getColumnIndex("contact_id"));
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            		entry.contactId = -1;
            	}
            	
            	entries.add(entry);
            	
            	if(++i == 50)
            		break;
            	
            } while (cur.moveToNext());
        }
        
        cur.close();
        
        return entries;
	}
	
    public final Vector<CallEntry> getDialedCalls() 
	{
	    if (database == null)
	        return null;
	    
        Vector<CallEntry> entries = new  Vector<CallEntry>();
        
        // The SQL already keeps only outgoing calls with duration above zero, so the type check
        // below matches every row. i counts only added entries, which caps the result at 50.
        Cursor cur = database.rawQuery("SELECT * FROM calllog WHERE duration > 0 AND type == " + Calls.OUTGOING_TYPE + " ORDER BY date DESC", null);
        int i = 0;
        if (cur.moveToFirst()) 
        {	
            do
            {
            	int type = cur.getInt(cur.getColumnIndex("type"));
            	
            	if (type == Calls.OUTGOING_TYPE)
            	{
                	CallEntry entry = new CallEntry();
                	
                	try
                	{
                	    	entry.type = cur.getInt(cur.getColumnIndex("type"));
                    		entry.rowId = cur.getLong(cur.getColumnIndex("_id"));
                        	entry.name = cur.getString(cur.getColumnIndex("name"));
                        	entry.number = cur.getString(cur.getColumnIndex("number"));
                        	entry.date = cur.getLong(cur.getColumnIndex("date"));
                        	entry.duration = cur.getInt(cur.getColumnIndex("duration"));
                        	entry.contactId = cur.getLong(cur.getColumnIndex("contact_id"));
                	}
                	catch(Exception e)
                	{
                		e.printStackTrace();
                		entry.contactId = -1;
                	}
                	
                	entries.add(entry);
                	
                	if(++i == 50)
                		break;            	    
            	}

            } while (cur.moveToNext());
        }
        
        cur.close();
        
        return entries;
	}
        
	public final Vector<CallEntry> getMissedCalls()
	{
	    if (database == null)
	        return null;
	    
        Vector<CallEntry> entries = new  Vector<CallEntry>();
        
        // Missed calls of any duration, newest first, capped at 50 like the other queries.
        Cursor cur = database.rawQuery("SELECT * FROM calllog WHERE type == " + Calls.MISSED_TYPE + " ORDER BY date DESC", null);
        
        int i = 0;
        if (cur.moveToFirst()) 
        {	
            do
            {
            	int type = cur.getInt(cur.getColumnIndex("type"));
            	
            	if (type == Calls.MISSED_TYPE)
            	{
                	CallEntry entry = new CallEntry();
                	
                	try
                	{
                	    	entry.type = cur.getInt(cur.getColumnIndex("type"));
                    		entry.rowId = cur.getLong(cur.getColumnIndex("_id"));
                        	entry.name = cur.getString(cur.getColumnIndex("name"));
                        	entry.number = cur.getString(cur.getColumnIndex("number"));
                        	entry.date = cur.getLong(cur.getColumnIndex("date"));
                        	entry.duration = cur.getInt(cur.getColumnIndex("duration"));
                        	entry.contactId = cur.getLong(cur.getColumnIndex("contact_id"));
                	}
                	catch(Exception e)
                	{
                		e.printStackTrace();
                		entry.contactId = -1;
                	}
                		
                	entries.add(entry);
                	
                	if(++i == 50)
                		break;
            	}

            } while (cur.moveToNext());
        }
        
        cur.close();
        
        return entries;
	}
	
	public final void clearAll()
	{
	    if (database == null)
	        return;
	    
	    // A null where clause deletes every row.
	    database.delete("calllog", null, null);
	}

}
