/*
 * Refills a song list from the file names in the assets audio folder, one Song per name with a
 * dot, titled by the name before its last dot.
 */
package se.sysalin.karuta.en100.tools;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;

import se.sysalin.karuta.en100.Song;

public class FileTool 
{
	public static String AUDIO_DIR = "audio";
	
	/**
	 * Ids are the listing position plus one, so a name without a dot leaves a gap: a, b.mp3 gives
	 * b id 2.
	 */
	public static void setDefaultAudioList(ArrayList<Song> list, Resources resources)
	{
		list.clear();
		AssetManager am = resources.getAssets();
		try {
			String[] fileList = am.list(AUDIO_DIR);
			if(fileList != null)
			{
				for(int i=0; i<fileList.length; i++)
				{
					int lastDot = fileList[i].lastIndexOf(".");
					if(lastDot != -1)
					{
						list.add(new Song(fileList[i].substring(0, lastDot), i + 1));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
