package se.sysalin.karuta.en100;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
		Sysalin activity = Robolectric.buildActivity(Sysalin.class).setup().get();
		ListView list = activity.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		System.out.println("List header: " + ((TextView) activity.findViewById(R.id.list_header)).getText());
		for (int i = 0; i < adapter.getCount(); i++)
		{
			TextView row = adapter.getView(i, null, list).findViewById(R.id.title);
			System.out.println("  " + row.getText());
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.now_play_txt)).getText());
	}
}
