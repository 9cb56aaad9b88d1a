/*
 * Manages a prepackaged SQLite database shipped in the app's assets. createDataBase copies the
 * asset file into the app's database directory when no file opens there, and checkDataBase
 * re-copies it when the stored version differs from DB_VERSION. Playlists live in Playlist, their
 * song links in Playlist_audio and titles in Audio; the query methods turn these rows into Song
 * and Playlist objects. Most methods open myDataBase on first use, but getAudioFromPlaylist does
 * not, so an opening call must come before it.
 */
package se.sysalin.karuta.en100.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import se.sysalin.karuta.en100.Playlist;
import se.sysalin.karuta.en100.Song;

public class DataBaseHelper extends SQLiteOpenHelper 
{
	/**
	 * Directory of the database file with a trailing slash. It is set by the constructor, so it is
	 * valid only once an instance exists.
	 */
	private static String DB_PATH;
	private static String DB_NAME = "database.sqlite";
	
	/**
	 * Version stamped into the copied file. Raising it makes checkDataBase replace the installed
	 * file with the asset copy, which discards playlists stored there.
	 */
	public static int DB_VERSION = 1;
	 
	/**
	 * Read-write handle that openDataBase opens and the query methods reuse until close().
	 */
	private SQLiteDatabase myDataBase; 
	/**
	 * Failed attempts of the current openDataBase call.
	 */
	private int openTries;
	private final int OPEN_TRIES = 10;
	
	private final String TABLE_PL = "Playlist";
	private final String TABLE_IDS = "Playlist_audio";
	private final String TABLE_AUDIO = "Audio";
	 
	private final Context myContext;
	
	public DataBaseHelper(Context context) 
	{
		// The helper gets the same name, so getReadableDatabase creates a file at the path that
		// copyDataBase later overwrites.
		super(context, DB_NAME, null, DB_VERSION);
		myContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}	
	
	/**
	 * The schema comes from the copied asset file, so nothing is created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) 
	{
		try {
			copyDataBase();
		} catch (IOException e) {
			e.printStackTrace();
			// The old file must not be stamped with the new version.
			throw new Error("Error copying database");
		}
		// copyDataBase already stamped DB_VERSION and closed the file, so it is reopened to stamp
		// newV.
		openDataBase();
		myDataBase.setVersion(newV);
	}
	
	/**
	 * Reads the title and id of each Audio row linked to playlist id through Playlist_audio. An id
	 * with no links gives an empty list.
	 */
	public ArrayList<Song> getAudioFromPlaylist(int id)
	{
		 ArrayList<Song> list = new ArrayList<Song>();
		 String selectQuery = 
				 "SELECT a.`title`, a.`_id` FROM Audio a, Playlist_audio pa " +
				 "WHERE a.`_id` = pa.`id_audio` AND pa.`id_playlist` = '"+id+"'";
		 Cursor c = myDataBase.rawQuery(selectQuery, null);
		 
		 // moveToFirst is false on an empty result, which skips the loop.
		 if (c.moveToFirst()) {
		     do 
		     {
		    	 list.add(new Song(c.getString(c.getColumnIndex("title")), c.getInt(c.getColumnIndex("_id"))));
		     } while (c.moveToNext());
		 }
		 
		 c.close();
		 
		 return list;
	}
	
	/**
	 * Inserts a playlist row, then looks up its _id by name, taking the highest _id among rows
	 * with that name. Each song in the list becomes one Playlist_audio link. The method returns 0
	 * if the lookup finds nothing.
	 */
	public int setPlayList(String name, ArrayList<Song> list)
	{
		if(myDataBase == null) openDataBase();
		
		// Escaping is needed only for the quoted WHERE text; ContentValues takes the raw name.
		String sqlName = appendEscapedSQLString(name);
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		myDataBase.insert("Playlist", null, cv);
		
		int id = 0;
		
		Cursor c = myDataBase.query("Playlist", new String[]{"_id"}, "name = '" + sqlName + "'", null, null, null, "_id DESC");
		if (c.moveToFirst()) 
		{
			id = c.getInt(c.getColumnIndex("_id"));
			for(int x = 0; x < list.size(); x++)
			{
				ContentValues cvList = new ContentValues();
				cvList.put("id_playlist", id);
				cvList.put("id_audio", list.get(x).getId());
				myDataBase.insert("Playlist_audio", null, cvList);
			}
		}
		c.close();
		return id;
	}
	
	/**
	 * Doubles every single quote so the text can sit inside a quoted SQL literal: it's becomes
	 * it''s. Input without a quote is copied unchanged.
	 */
	public static String appendEscapedSQLString(String sqlString) 
	{
        StringBuilder sb = new StringBuilder();

		if (sqlString.indexOf('\'') != -1) 
		{
	            int length = sqlString.length();

	            for (int i = 0; i < length; i++) 
	            {
	                char c = sqlString.charAt(i);

	                if (c == '\''){sb.append('\'');}

	                sb.append(c);
	            }
		}
	    else sb.append(sqlString);

	    return sb.toString();
	}
	
	/**
	 * Replaces the playlist's songs: all its links are deleted first, then one link is inserted
	 * per list entry.
	 */
	public void updatePlayList(int id, ArrayList<Song> list)
	{
		if(myDataBase == null) openDataBase();
		myDataBase.delete("Playlist_audio","`id_playlist` = '"+id+"'",null);
		
		for(int x = 0; x < list.size(); x++)
		{
			ContentValues cvList = new ContentValues();
			cvList.put("id_playlist", id);
			cvList.put("id_audio", list.get(x).getId());
			myDataBase.insert("Playlist_audio", null, cvList);
		}
	}
	
	public void deletePlayList(int id)
	{
		if(myDataBase == null) openDataBase();
		// Links are removed before the playlist row, so no Playlist_audio row is left pointing at
		// the deleted id.
		myDataBase.delete("Playlist_audio","`id_playlist` = '"+id+"'",null);
		myDataBase.delete("Playlist","`_id` = '"+id+"'",null);
	}
	
	public ArrayList<Playlist> getPlaylistList()
	{
		if(myDataBase == null) openDataBase();
		
		ArrayList<Playlist> playlist = new ArrayList<Playlist>();
		
		// Default playlists come first, then the rest by ascending id.
		Cursor cPlaylist = myDataBase.query("Playlist", new String[]{"name", "_id", "isDefault"}, null, null, null, null, "isDefault DESC, _id ASC");
		if (cPlaylist.moveToFirst()) 
		{
		     do
		     {
		    	 playlist.add(new Playlist(
		    			 		cPlaylist.getString(cPlaylist.getColumnIndex("name")), 
		    			 		cPlaylist.getInt(cPlaylist.getColumnIndex("_id")),
		    			 		Boolean.parseBoolean(cPlaylist.getString(cPlaylist.getColumnIndex("isDefault")))
		    			 		));
		     } while (cPlaylist.moveToNext());
		}
		cPlaylist.close();
		
		return playlist;
	}
	
	public Playlist getPlaylist(int id)
	{
		Playlist result = null;
		if(myDataBase == null) openDataBase();
		
		// Returns null when no row has this id.
		Cursor cPlaylist = myDataBase.query("Playlist", new String[]{"name", "_id", "isDefault"}, "`_id`='"+id+"'", null, null, null, "name ASC");
		if (cPlaylist.moveToFirst()) 
		{
			String name = cPlaylist.getString(cPlaylist.getColumnIndex("name"));
			int playId = cPlaylist.getInt(cPlaylist.getColumnIndex("_id"));
			boolean isDefault = Boolean.parseBoolean(cPlaylist.getString(cPlaylist.getColumnIndex("isDefault")));
			cPlaylist.close();
			
			result = new Playlist(name,playId,isDefault);
		}
		else
			cPlaylist.close();
		
		return result;
	}
	
	// songs from the Audio table that are not in the given list
	public ArrayList<Song> getUnseenSongList(ArrayList<Song> exeptList)
	{
		if(myDataBase == null) openDataBase();
		
		ArrayList<Song> songList = new ArrayList<Song>();
		// Builds a list of quoted ids: ids 3 and 7 give '3', '7'. An empty exception list leaves
		// NOT IN (), which SQLite accepts and which matches every row.
		String notInList = "";
		for(int x = 0; x < exeptList.size(); x++)
		{
			if(x == 0) notInList += "'"+exeptList.get(x).getId()+"'";
			else notInList += ", '"+exeptList.get(x).getId()+"'";
		}
		
		Cursor c = myDataBase.rawQuery("SELECT * FROM Audio WHERE _id NOT IN ("+notInList+")", null);
		if (c.moveToFirst()) 
		{
		     do
		     {
		    	 songList.add(new Song(c.getString(c.getColumnIndex("title")), c.getInt(c.getColumnIndex("_id"))));
		     } while (c.moveToNext());
		}
		c.close();
		
		return songList;
	}

	/**
	 * Does nothing when checkDataBase can open the file. Otherwise it creates a file through the
	 * helper and overwrites it with the asset copy, turning a copy failure into an Error.
	 */
	public void createDataBase() throws IOException
	{
		boolean dbExist = checkDataBase(); 
		
		if(!dbExist)
		{
			 this.getReadableDatabase();
	 
	        try 
	        {
	            copyDataBase();
	    	} 
	        catch (IOException e) 
	        {
	        	throw new Error("Error copying database");
	    	}
		}
	}
	
	/**
	 * Reports whether the file opens read-only. On a version mismatch it first runs onUpgrade,
	 * which replaces the file.
	 */
	private boolean checkDataBase()
	{
    	SQLiteDatabase checkDB = null;
    	try{
    		checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    		if(checkDB.getVersion() != DB_VERSION) onUpgrade(checkDB, checkDB.getVersion(), DB_VERSION);
    	}
    	catch(SQLiteException e)
    	{
			Log.e(null, "nie otwiera bazy: "+DB_PATH+DB_NAME);
    		//nic brak pliku
    	}
    	
    	if(checkDB != null) checkDB.close();
    	return checkDB != null;
	}
 
    /**
     * Streams the asset over the file in 1 KB chunks, then opens it read-write to stamp DB_VERSION
     * and closes it again through close().
     */
    private void copyDataBase() throws IOException
    {
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
    	String outFileName = DB_PATH + DB_NAME;
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	byte[] buffer = new byte[1024];
    	int length;
    	
    	try
    	{
    		// read returns -1 at the end of the stream, which ends the loop.
    		while ((length = myInput.read(buffer))>0)
    			myOutput.write(buffer, 0, length);
 
    		myOutput.flush();
    	}
    	finally
    	{
    		myOutput.close();
    		myInput.close();
    	}
    	openDataBase();
    	myDataBase.setVersion(DB_VERSION);
    	close();
    }
 
    public void openDataBase() throws SQLException
    {   
        String myPath = DB_PATH + DB_NAME;
        try
        {
        	Log.e("TABELA","___ otwieranie tabeli ....");
        	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
        	// A success resets the counter, so each later call starts with a full set of tries.
        	openTries = 0;
        }
        catch(Exception e)
        {
        	try {
            	Log.e("TABELA","otwieranie tabeli nie powiodło się");
				// On a failure it waits 100 ms and tries again, OPEN_TRIES times in all; then the
				// failure goes to the caller. An interrupt ends the retries.
				if (++openTries >= OPEN_TRIES)
				{
					// The counter is reset before throwing, so the next call gets a full set of
					// tries too.
					openTries = 0;
					throw new SQLException("Unable to open database: " + myPath);
				}
				Thread.sleep(100);
				openDataBase();
			} catch (InterruptedException ei) {   }
        }
    }
 
    @Override
	public synchronized void close() 
    {
    	    // Closes the handle opened by openDataBase as well as any handle the helper opened
    	    // itself.
    	    if(myDataBase != null) myDataBase.close();
    	    super.close();
	}
}
