package se.sysalin.karuta.en100;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts Sysalin on the host and works its screen and dialogs as a user does.
 */
class Screen
{
	final ActivityController<Sysalin> controller;
	final Sysalin activity;

	Screen()
	{
		// The host decodes no media by itself; as a device's decoder would, it gives each clip 5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		controller = Robolectric.buildActivity(Sysalin.class).setup();
		activity = controller.get();
		// As on a device, a call in the wrong state puts the player in its error state.
		shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
	}

	void click(int id)
	{
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	ListView list()
	{
		return activity.findViewById(R.id.list);
	}

	/** The rows as the list shows them. */
	List<String> rows()
	{
		ListAdapter adapter = list().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			rows.add(((TextView) adapter.getView(i, null, list()).findViewById(R.id.title)).getText().toString());
		}
		return rows;
	}

	MediaPlayer player()
	{
		return ReflectionHelpers.getField(activity, "player");
	}

	void waitMillis(long millis)
	{
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	AlertDialog dialog()
	{
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the dialog on top. */
	void press(int which)
	{
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
