package se.sysalin.karuta.en100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final int[] panel = {R.id.playlist_layout, R.id.add_bttn, R.id.open_list_bttn, R.id.save_list_bttn,
			R.id.delete_list_bttn, R.id.shuffle_bttn, R.id.playlist_down_bttn};

	private Screen screen = new Screen();

	private ShadowAlertDialog dialog()
	{
		return shadowOf(screen.dialog());
	}

	private List<CharSequence> items()
	{
		return Arrays.asList(dialog().getItems());
	}

	/** Taps the entry of the dialog on top that reads text. */
	private void pick(String text)
	{
		dialog().clickOnItem(items().indexOf(text));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void load(String name)
	{
		screen.click(R.id.open_list_bttn);
		pick(name);
	}

	/** Types name into the save dialog and presses OK. */
	private void saveAs(String name)
	{
		screen.click(R.id.save_list_bttn);
		((EditText) screen.dialog().findViewById(R.id.playlist_save)).setText(name);
		screen.press(DialogInterface.BUTTON_POSITIVE);
	}

	private void removeRow(int position, int answer)
	{
		screen.list().getChildAt(position).performLongClick();
		screen.press(answer);
	}

	@Test
	public void upShowsThePanelAndDownHidesIt()
	{
		screen.click(R.id.playlist_up_bttn);
		for (int id : panel) assertEquals(View.VISIBLE, screen.activity.findViewById(id).getVisibility());
		screen.click(R.id.playlist_down_bttn);
		for (int id : panel) assertTrue(screen.activity.findViewById(id).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.playlist_up_bttn).getVisibility());
	}

	@Test
	public void addOffersOnlySongsNotInTheList()
	{
		screen.click(R.id.add_bttn);
		assertEquals(screen.activity.getString(R.string.add_audio_no_audio), dialog().getMessage().toString());
		screen.press(DialogInterface.BUTTON_NEGATIVE);

		load("First three");
		screen.click(R.id.add_bttn);
		assertEquals(Arrays.asList("4. River", "5. Moon", "6. Snow"), items());
		pick("4. River");
		pick("6. Snow");
		screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1. Autumn", "2. Spring", "3. Mountain", "4. River", "6. Snow"), screen.rows());

		screen.click(R.id.add_bttn);
		pick("5. Moon");
		screen.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(5, screen.rows().size());
	}

	@Test
	public void aLongPressRemovesTheSongOnlyWhenConfirmed()
	{
		screen.list().performItemClick(null, 1, 1);
		removeRow(1, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(6, screen.rows().size());
		removeRow(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1. Autumn", "3. Mountain", "4. River", "5. Moon", "6. Snow"), screen.rows());
		assertFalse(screen.player().isPlaying());
	}

	@Test
	public void removingASongAboveTheCurrentOneKeepsTheCurrentAndPlayedSongs()
	{
		screen.list().performItemClick(null, 1, 1);
		screen.list().performItemClick(null, 3, 3);
		removeRow(0, DialogInterface.BUTTON_POSITIVE);
		assertNotNull(screen.list().getAdapter().getView(2, null, screen.list()).getBackground());
		screen.click(R.id.now_play_txt);
		screen.click(R.id.next_bttn);
		assertEquals("5. Moon", screen.text(R.id.now_play_txt));
		screen.click(R.id.prev_bttn);
		screen.click(R.id.prev_bttn);
		assertEquals("2. Spring", screen.text(R.id.now_play_txt));
	}

	@Test
	public void saveStoresTheListUnderANewNameOrOverTheCurrentOne()
	{
		saveAs("");
		assertEquals(screen.activity.getString(R.string.list_not_saved), ShadowToast.getTextOfLatestToast());

		load("Last three");
		saveAs("Mine");
		assertEquals(screen.activity.getString(R.string.list_saved) + ": Mine", ShadowToast.getTextOfLatestToast());
		assertEquals("Mine", screen.text(R.id.list_header));

		removeRow(0, DialogInterface.BUTTON_POSITIVE);
		screen.click(R.id.save_list_bttn);
		pick("Mine");
		load("All songs");
		screen.click(R.id.open_list_bttn);
		assertEquals(Arrays.asList("All songs", "First three", "Last three", "Mine"), items());
		pick("Mine");
		assertEquals(Arrays.asList("5. Moon", "6. Snow"), screen.rows());
	}

	@Test
	public void theSaveDialogsButtonMakesANewEmptyList()
	{
		screen.list().performItemClick(null, 1, 1);
		screen.click(R.id.save_list_bttn);
		screen.dialog().findViewById(R.id.create_new_playlist_bttn).performClick();
		((EditText) shadowOf(screen.dialog()).getView()).setText("Empty");
		screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Empty", screen.text(R.id.list_header));
		assertTrue(screen.rows().isEmpty());
		assertFalse(screen.player().isPlaying());
		screen.click(R.id.prev_bttn);
		screen.click(R.id.now_play_txt);
		screen.click(R.id.next_bttn);
		screen.click(R.id.prev_bttn);
		assertEquals(screen.activity.getString(R.string.bottom_bar_txt), screen.text(R.id.now_play_txt));
		load("Empty");
		assertTrue(screen.rows().isEmpty());
	}

	@Test
	public void loadAsksFirstWhenTheListWasEdited()
	{
		load("Last three");
		assertEquals("Last three", screen.text(R.id.list_header));
		assertEquals(Arrays.asList("4. River", "5. Moon", "6. Snow"), screen.rows());

		removeRow(0, DialogInterface.BUTTON_POSITIVE);
		screen.click(R.id.open_list_bttn);
		screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, screen.dialog().findViewById(R.id.create_new_playlist_bttn).getVisibility());
		screen.press(DialogInterface.BUTTON_NEGATIVE);

		screen.click(R.id.open_list_bttn);
		screen.press(DialogInterface.BUTTON_NEGATIVE);
		pick("Last three");
		assertEquals(3, screen.rows().size());
	}

	@Test
	public void deleteOffersOnlySavedListsAndFallsBackToTheDefault()
	{
		screen.click(R.id.delete_list_bttn);
		assertEquals(screen.activity.getString(R.string.delete_playlist_no_list), dialog().getMessage().toString());
		screen.press(DialogInterface.BUTTON_POSITIVE);

		load("Last three");
		saveAs("Mine");
		screen.click(R.id.delete_list_bttn);
		assertEquals(Arrays.asList("Mine"), items());
		pick("Mine");
		screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("All songs", screen.text(R.id.list_header));
		screen.click(R.id.open_list_bttn);
		assertEquals(Arrays.asList("All songs", "First three", "Last three"), items());
	}

	@Test
	public void theListLastLoadedOrSavedOpensOnTheNextStart()
	{
		load("First three");
		assertEquals("First three", new Screen().text(R.id.list_header));

		screen = new Screen();
		saveAs("Mine");
		assertEquals("Mine", new Screen().text(R.id.list_header));
	}
}
