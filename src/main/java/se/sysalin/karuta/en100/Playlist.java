package se.sysalin.karuta.en100;

/**
 * Two playlists compare equal, and hash alike, when their ids match. Title and default flag are
 * ignored.
 */
public class Playlist
{
	private String title;
	private int id;
	private boolean isDefault;
	
	public Playlist(String title, int id, boolean isDefault)
	{
		this.title = title;
		this.id = id;
		this.isDefault = isDefault;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public int getId()
	{
		return id;
	}
	
	public boolean isDefault()
	{
		return isDefault;
	}
	
	@Override
	public boolean equals(Object other)
	{
		// The argument is cast to Playlist without a type check.
		return ((Playlist) other).getId() == this.id;
	}
	
	@Override
	public int hashCode()
	{
		return id;
	}
}
