package se.sysalin.karuta.en100;

import se.sysalin.karuta.en100.tools.FileTool;

/**
 * A song of the Audio table; its clip is the asset named by its title.
 */
public class Song
{
	private String title;
	private int id;
	
	public Song(String title, int id)
	{
		this.title = title;
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getPath()
	{
		return FileTool.AUDIO_DIR + "/" + title + ".mp3";
	}
	
	public String getSongNameWithNumber()
	{
		return id + ". " + title;
	}
}
