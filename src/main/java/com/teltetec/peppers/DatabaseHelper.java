package com.teltetec.peppers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public class DatabaseHelper extends SQLiteOpenHelper
{

	/**
	 * Constants for identifying table and columns
	 */
	public static final String TABLE_MEMBERS = "members";
	
	//Constants for the index value in the array
	public static final int COL_MEMBER_ID = 0;
	/**
	 * These indexes follow the order of ALL_KEYS and of the columns in CREATE_MEMBERS_TABLE.
	 */
	public static final int COL_MEMBER_NAME = 1;
	public static final int COL_MEMBER_AGE = 2;
	public static final int COL_MEMBER_PICTURE = 3;
	public static final int COL_MEMBER_DESCRIPTION = 4;

	//Constants for the name of columns 
	public static final String KEY_MEMBER_ID = "member_id";
	public static final String KEY_MEMBER_NAME = "member_name";
	public static final String KEY_MEMBER_AGE = "member_age";
	public static final String KEY_MEMBER_PICTURE = "member_picture";
	public static final String KEY_MEMBER_DESCRIPTION = "member_description";
	
	public final static String[] ALL_KEYS = new String[] { KEY_MEMBER_ID, KEY_MEMBER_NAME, KEY_MEMBER_AGE,KEY_MEMBER_PICTURE, KEY_MEMBER_DESCRIPTION };
	
	public static final String TAG = "DBAdapter";
	public static final String DATABASE_NAME = "peppersDB";
	public static final int DATABASE_VERSION = 2;
	/**
	 * Column order here must match the COL_MEMBER_* indexes and the positional getString(1..4)
	 * reads in getAllMembersList and getMember. member_age is declared as text even though callers
	 * pass an int.
	 */
	private static final String CREATE_MEMBERS_TABLE ="create table members (member_id integer primary key autoincrement, member_name text not null, member_age text not null, member_picture text, member_description text );";

	/**
	 * dbw and dbr are set only by open(), so every method that uses them needs open() called
	 * first. insertMember(User) fetches its own writable database instead.
	 */
	private SQLiteDatabase dbw, dbr;
	
	
	public DatabaseHelper(Context context) 
	{
		// Raising DATABASE_VERSION triggers onUpgrade, which empties the members table.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	/**
     * Insert a new member into the database
     *
     * @param member_Name Member Name
     * @param age Member Age
     * @return the row ID of the inserted row
     */
    public long insertMember( String member_Name, int age, int pictureID, String description)
    {
        // Create a ContentValues object to represent the data
        ContentValues initialValues = new ContentValues();
        // Insert the contact name
        initialValues.put(KEY_MEMBER_NAME, member_Name);
        // Insert the person's age
        initialValues.put(KEY_MEMBER_AGE, age);
        // Insert the member picture id
        initialValues.put(KEY_MEMBER_PICTURE, pictureID);
        // Insert the description of the member
        initialValues.put(KEY_MEMBER_DESCRIPTION, description);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return dbw.insert(DatabaseHelper.TABLE_MEMBERS, null, initialValues);
    }

    public long insertMember(User m) throws ParseException
    {
       
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_MEMBER_NAME, m.getFirstName()); 
        values.put(KEY_MEMBER_AGE, m.getAge());
        values.put(KEY_MEMBER_PICTURE, m.getPictureURL());
        values.put(KEY_MEMBER_DESCRIPTION, m.getDescription());
 
        
        long id = db.insert(TABLE_MEMBERS, null, values);
        
        return id;
    }

    /**
     * Deletes a particular member
     *
     * @param rowId Row ID
     * @return true if deleted, false otherwise
     */
    public boolean deleteMember(long rowId)
    {
        String where = KEY_MEMBER_ID + "=" + rowId;
        // True when at least one row had that id, false when none matched.
        return dbw.delete(TABLE_MEMBERS, where, null) > 0;
    }
    
    /**
     * Deletes all members
     */
    public void deleteAll()
    {
        String where = null;
        // Reads every id and deletes rows one at a time. On an empty table moveToFirst is false
        // and nothing is deleted.
        Cursor c = dbw.query(true, TABLE_MEMBERS, ALL_KEYS, where, null, null, null, null, null);
        long rowId;
        if (c != null) 
        {
        	c.moveToFirst();
        }
        
        
        int rowPosition = c.getColumnIndexOrThrow(KEY_MEMBER_ID); 
        if (c.moveToFirst())
        {
            do
            {
                rowId = c.getLong(rowPosition);
                deleteMember(rowId);
            } while (c.moveToNext());
        }
        c.close();
    }
    



    /**
     * Return a Cursor over the list of all members in the database
     *
     * @return Cursor over all members
     */
    public Cursor getAllMembersCursor()
    { 
        String where = null;
        Cursor c = 	dbr.query(true, TABLE_MEMBERS, ALL_KEYS, 
        						where, 

        						null, null, null, null, null);
    	        
        if (c != null){ 
            // The cursor comes back already moved to its first row. When nothing matched, no row
            // is current, so callers must check before reading.
            c.moveToFirst();         
        } 
    	return c;
    }
    

    public List<User> getAllMembersList() {
        List<User> memberList = new ArrayList<User>();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_MEMBERS;
 
        // SELECT * returns columns in table order: 1 is member_name, 2 member_age, 3
        // member_picture and 4 member_description. Index 0, member_id, is never copied into the
        // User.
        Cursor cursor = dbr.rawQuery(selectQuery, null);
 
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
            	User member = new User();
                //assumes that the variables start on 0
                member.setFirstName(cursor.getString(1));
                // The stored age becomes a birthday that many years ago, so getAge gives it back.
                member.setBirthday(new LocalDate().minusYears(cursor.getInt(2)).toString());
                member.setPictureURL(cursor.getString(3));
                member.setDescription(cursor.getString(4)); 
                // Adding contact to list
                
                memberList.add(member);
                
             
            } while (cursor.moveToNext());
        }
        // With no rows the returned list is empty.
        cursor.close();
 
        // return contact list
        return memberList;
    }
    
    
    /**
     * Returns a Cursor positioned at the specified member
     *
     * @param rowId Row ID
     * @return Cursor positioned to matching member, if found
     */
    public Cursor getMemberCursor(long rowId)
    {
        String where = KEY_MEMBER_ID + "=" + rowId;
        Cursor c = dbr.query(true, TABLE_MEMBERS, ALL_KEYS, 
				where, 
				null, null, null, null, null);
        
        if (c != null) 
        {
        	c.moveToFirst();
        }
        return c;
    }
    
  //Get contact
  	public User getMember(long id) {
      String selectQuery = "SELECT  * FROM " + TABLE_MEMBERS + " WHERE "
              + KEY_MEMBER_ID + " = " + id;
  
      Cursor c = dbr.rawQuery(selectQuery, null);
      // No member has that id.
      if (!c.moveToFirst()) {
          c.close();
          return null;
      }
       
      // Fields are read by position, as in getAllMembersList, and the id column is not copied.
      User m = new User();
      m.setFirstName(c.getString(1));
      m.setBirthday(new LocalDate().minusYears(c.getInt(2)).toString());
      m.setPictureURL(c.getString(3));
      m.setDescription(c.getString(4));
      c.close();
  
      return m;
  }
  
    /**
     * Update a member
     *
     * @param rowId Row ID
     * @param member_name Member Name
     * @param member_age Member Age
     * @return true if the update was successful, false otherwise
     */
    public boolean updateMember(long rowId, String member_name, int member_age, int pictureID, String description)
    {
        String where = KEY_MEMBER_ID + "=" + rowId;
        // Create a ContentValues object to represent the data
        ContentValues newValues = new ContentValues();
        // Insert the new member name 
        newValues.put(KEY_MEMBER_NAME, member_name);
        // Insert the new member age
        newValues.put(KEY_MEMBER_AGE, member_age);
        //insert the new member picture
        newValues.put(KEY_MEMBER_PICTURE, pictureID);
        //insert the new member description
        newValues.put(KEY_MEMBER_DESCRIPTION, description);
        // Update the row with the specified index with the new values
        return dbw.update(TABLE_MEMBERS, newValues, where, null) > 0;
    }
    
    
    /**
     * Unlike the int version, the picture column receives the user's picture URL string. Returns
     * true only if a row with rowId existed.
     */
    public boolean updateMember(long rowId, User user) throws ParseException
    {
        String where = KEY_MEMBER_ID + "=" + rowId;
        // Create a ContentValues object to represent the data
        ContentValues newValues = new ContentValues();
        // Insert the new member name 
        newValues.put(KEY_MEMBER_NAME, user.getFirstName());
        // Insert the new member age
        newValues.put(KEY_MEMBER_AGE, user.getAge());
        //insert the new member picture
        newValues.put(KEY_MEMBER_PICTURE, user.getPictureURL());
        //insert the new member description
        newValues.put(KEY_MEMBER_DESCRIPTION, user.getDescription());
        // Update the row with the specified index with the new values
        return dbw.update(TABLE_MEMBERS, newValues, where, null) > 0;
    }

	public void closeDB()
	{	
		if(dbw!=null && dbw.isOpen()){
			dbw.close();
		}
		if(dbr!=null && dbr.isOpen()){
			dbr.close();
		}
		
		// After this, open() must be called again before any method that uses dbw or dbr.
		this.close();
		

	}
	
	public DatabaseHelper open() 
	{
		dbw = getWritableDatabase();
		dbr = getReadableDatabase();
		return this;
	}
	
	@Override
	public void onCreate(SQLiteDatabase _db) 
	{
		 _db.execSQL(CREATE_MEMBERS_TABLE);
	}
	@Override
	public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) 
	{
		
	
	    		// Any version change drops the members table and recreates it empty, so every
	    		// stored member is lost on upgrade.
	    		_db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBERS);
				onCreate(_db);
	}
	
	
	
}
