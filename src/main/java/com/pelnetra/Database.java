/*
 * Wraps one SQLite database holding two quiz score tables (name, score) and a storedimages table
 * of titled pins with a position and an image string. The constructor only creates the helper, so
 * open() must be called before any query or insert, otherwise db is null. Each query returns a
 * Cursor, which the caller reads and closes. close() closes the helper's database.
 */
package com.pelnetra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database {
	public static final String KEY_NAME= "name";
	public static final String KEY_SCORE= "score";
	
	private static final String TABLE_NAME = "storedimages";
	
	/**
	 * Not read anywhere in this class.
	 */
	private static final String[] COLUMNS = {KEY_NAME, KEY_SCORE};
	
	private static final String TAG = "DBAdapter";
	private static final String DATABASE_NAME1 = "mapserverquiz";
	private static final String DATABASE_TABLE1 = "mapquizscore";
	private static final String DATABASE_TABLE2 = "flagquizscore";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE1 = 
        "create table mapquizscore (name text not null, score integer not null)";
	
	private static final String DATABASE_CREATE2 = 
        "create table flagquizscore (name text not null, score integer not null)";

	
	private final Context context;

    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;
    
    public SQLiteDatabase getDb() {
		return db;
	}

	public Database(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
        
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            // DATABASE_VERSION is passed to the helper. Raising it makes SQLiteOpenHelper call
            // onUpgrade on an existing database.
            super(context, DATABASE_NAME1, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	// This runs only when the database file is first created, and builds all three tables.
        	db.execSQL(DATABASE_CREATE1); 
        	db.execSQL(DATABASE_CREATE2);
        	db.execSQL("CREATE TABLE " + TABLE_NAME + " (title text not null,information text not null,posx integer," +
        			"posy integer ,image text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion 
                    + " to "
                    + newVersion + ", which will destroy all old data");
            // Only the two score tables are dropped before onCreate runs again.
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE2);
            db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE1);
            onCreate(db);
        }
    }    
    
    //---opens the database---
    public Database open() throws SQLException 
    {
        // The handle is stored in db, which every other method depends on.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---    
    public void close() 
    {
        DBHelper.close();
    }
    
//  ---insert a map quiz score into the database---
    public long insertmapquizscore(String name, String score) 
    {
    	try{
        ContentValues initialValues = new ContentValues();
        // score is passed as a string. SQLite's integer column affinity stores numeric text as an
        // integer, which keeps DESC ordering numeric.
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_SCORE, score);
        // db.insert returns the new row id, or -1 on failure. Any thrown exception instead returns
        // 10.
        return db.insert(DATABASE_TABLE1, null, initialValues);
    	}catch(Exception e){
    		return 10;    	}
    }
    
  //---insert a flag quiz score into the database---
    public long insertflagquizscore(String name, String score) 
    {
    	try{
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_SCORE, score);
        return db.insert(DATABASE_TABLE2, null, initialValues);
    	}catch(Exception e){
    	return 10;
    	}
    }
    
    public Cursor getmapquizname() 
    {
    	// distinct is true, so each player name appears once however many scores it has.
    	return db.query(true, DATABASE_TABLE1, 
                new String[] {KEY_NAME
                		}, 
                		null, 
                		null, 
                		null, 
                		null, 
                		null, 
                		null);
    }
    
    public Cursor getflagquizname() 
    {
    	return db.query(true, DATABASE_TABLE2, 
                new String[] {KEY_NAME
                		}, 
                		null, 
                		null, 
                		null, 
                		null, 
                		null, 
                		null);
    }
    
    public Cursor getmapquizscore(String name) throws SQLException {
    	String where = KEY_NAME + "=?";
        // The name is bound as a parameter, so it is matched exactly rather than inserted into the
        // SQL text.
        return db.query(DATABASE_TABLE1 , new String[] {KEY_NAME,
                		KEY_SCORE}, 
                		where, 
                		new String[] {name},
                		null, 
                		null, 
                		null);
	}
    
    public Cursor getflagquizscore(String name) throws SQLException {
    	String where = KEY_NAME + "=?";
        return db.query(DATABASE_TABLE2 , new String[] {KEY_NAME,
                		KEY_SCORE}, 
                		where, 
                		new String[] {name},
                		null, 
                		null, 
                		null);
	}
    
    public Cursor getmapquizscores() throws SQLException {
        // Sorted by score descending, so the highest score comes first.
        return db.query(DATABASE_TABLE1 , new String[] {KEY_NAME,
                		KEY_SCORE}, 
                		null, 
                		null,
                		null, 
                		null, 
                		KEY_SCORE+" DESC");
	}
    
    public Cursor getflagquizscores() throws SQLException {
        return db.query(DATABASE_TABLE2 , new String[] {KEY_NAME,
                		KEY_SCORE}, 
                		null, 
                		null,
                		null, 
                		null, 
                		KEY_SCORE+" DESC");
	}
    
    public Cursor getimage() throws SQLException {
        // Every row is returned in table order, with no filter.
        return db.query(TABLE_NAME , new String[] {"title","information","posx","posy","image"}, 
                		null, 
                		null,
                		null, 
                		null, 
                		null);
	}
    
    public long insertImage(String title, String information, int posx, int posy, String picture) {
    	try{
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("information", information);
        initialValues.put("posx", posx);
        initialValues.put("posy", posy);
        initialValues.put("image", picture);
        
             
        // As with the score inserts, an exception here returns 10 instead of a row id.
        return db.insert(TABLE_NAME, null, initialValues);
    	} catch(Exception e){
    		return 10;
    	}
    }
    
public void deletebyposition(String posx, String posy){
	String where = "posx=? AND posy=?";
	// Deletes every row whose posx and posy both equal the given values, so duplicates at one
	// point are all removed.
	db.delete(TABLE_NAME, where, new String[] {posx, posy});
}
    
    //---updates map quiz scores---
    public void update(String name,  String score) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_SCORE, score);
        db.update(DATABASE_TABLE1, initialValues,null , new String[] {name, score});
    }

   
}
