package se.sysalin.karuta.en100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.sysalin.karuta.en100.tools.DataBaseHelper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	@Config(qualifiers = "w360dp-h640dp-mdpi")
	public void firstStartCopiesTheDatabaseAndShowsTheDefaultPlaylist()
	{
		Screen screen = new Screen();

		assertTrue(context.getDatabasePath("database.sqlite").exists());
		assertEquals("All songs", screen.text(R.id.list_header));
		assertEquals(Arrays.asList("1. Autumn", "2. Spring", "3. Mountain", "4. River", "5. Moon", "6. Snow"),
				screen.rows());
		// A 360x640 screen is half the 720x1280 background: the 160 px play image and the 480x240 logo halve.
		assertEquals(80, screen.activity.findViewById(R.id.play_bttn).getLayoutParams().width);
		ImageView logo = screen.activity.findViewById(R.id.logo);
		assertEquals(240, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void theSavedPlaylistOpensAndAMissingOneFallsBackToTheDefault()
	{
		new Screen();
		savePlaylistId(2);
		Screen saved = new Screen();
		assertEquals("Last three", saved.text(R.id.list_header));
		assertEquals(Arrays.asList("4. River", "5. Moon", "6. Snow"), saved.rows());

		savePlaylistId(42);
		assertEquals("All songs", new Screen().text(R.id.list_header));
	}

	@Test
	public void laterStartsReuseTheCopyUnlessItsVersionDiffers()
	{
		new Screen();
		File file = context.getDatabasePath("database.sqlite");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("UPDATE Playlist SET name = ? WHERE _id = ?", new Object[] {"Renamed", 0});
		db.close();
		assertEquals("Renamed", new Screen().text(R.id.list_header));

		db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.setVersion(7);
		db.close();
		assertEquals("All songs", new Screen().text(R.id.list_header));
	}

	@Test(timeout = 10000)
	public void openingAMissingDatabaseFailsInsteadOfRetryingForever()
	{
		assertThrows(SQLException.class, () -> new DataBaseHelper(context).openDataBase());
	}

	private void savePlaylistId(int id)
	{
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putInt("playlist", id).commit();
	}
}
