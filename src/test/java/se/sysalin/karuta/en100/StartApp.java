package se.sysalin.karuta.en100;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host, Robolectric, and prints what the screen shows:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Screen screen = new Screen();
		System.out.println("List header: " + screen.text(R.id.list_header));
		for (String row : screen.rows())
		{
			System.out.println("  " + row);
		}
		System.out.println("Now playing: " + screen.text(R.id.now_play_txt));
	}
}
