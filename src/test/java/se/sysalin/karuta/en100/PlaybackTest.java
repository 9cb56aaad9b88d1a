package se.sysalin.karuta.en100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.sysalin.karuta.en100.tools.FileTool;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private final Screen screen = new Screen();

	/** The now-playing text shows the song that last started once it has been tapped. */
	private String showSongNames()
	{
		screen.click(R.id.now_play_txt);
		return screen.text(R.id.now_play_txt);
	}

	private boolean playing()
	{
		return screen.player().isPlaying();
	}

	@Test
	public void playPausesAndResumesWhereItWas()
	{
		screen.click(R.id.play_bttn);
		assertTrue(playing());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause_bttn).getVisibility());

		screen.waitMillis(2000);
		screen.click(R.id.pause_bttn);
		assertFalse(playing());
		int position = screen.player().getCurrentPosition();
		screen.click(R.id.play_bttn);
		assertTrue(playing());
		assertTrue(screen.player().getCurrentPosition() >= position);

		screen.controller.pause();
		assertFalse(playing());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play_bttn).getVisibility());
	}

	@Test
	public void nextAndTheEndOfASongWrapToTheFirstAndThePassEnds()
	{
		showSongNames();
		tapRow(3);
		screen.click(R.id.next_bttn);
		screen.click(R.id.next_bttn);
		assertEquals("6. Snow", screen.text(R.id.now_play_txt));
		screen.waitMillis(5001);
		assertEquals("1. Autumn", screen.text(R.id.now_play_txt));
		screen.click(R.id.next_bttn);
		screen.click(R.id.next_bttn);
		assertEquals("3. Mountain", screen.text(R.id.now_play_txt));

		screen.click(R.id.next_bttn);
		assertFalse(playing());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play_bttn).getVisibility());
		screen.click(R.id.play_bttn);
		assertTrue(playing());
		assertEquals("1. Autumn", screen.text(R.id.now_play_txt));
	}

	@Test
	public void playStartsASongAfterAPausedOneWasStopped()
	{
		screen.click(R.id.play_bttn);
		for (int i = 0; i < 5; i++) screen.click(R.id.next_bttn);
		screen.click(R.id.pause_bttn);
		screen.click(R.id.next_bttn);
		screen.click(R.id.play_bttn);
		assertTrue(playing());

		screen.click(R.id.pause_bttn);
		screen.list().getChildAt(0).performLongClick();
		screen.press(DialogInterface.BUTTON_POSITIVE);
		screen.click(R.id.play_bttn);
		assertTrue(playing());
	}

	@Test
	public void previousGoesBackEarlyInASongAndRestartsItLater()
	{
		showSongNames();
		screen.click(R.id.play_bttn);
		screen.click(R.id.next_bttn);
		screen.click(R.id.next_bttn);
		screen.click(R.id.prev_bttn);
		assertEquals("2. Spring", screen.text(R.id.now_play_txt));

		screen.waitMillis(1500);
		screen.click(R.id.prev_bttn);
		assertEquals("2. Spring", screen.text(R.id.now_play_txt));
		assertTrue(screen.player().getCurrentPosition() < 1000);
		screen.click(R.id.prev_bttn);
		assertEquals("1. Autumn", screen.text(R.id.now_play_txt));
	}

	@Test
	public void tappingARowPlaysItAndHighlightsItsRow()
	{
		tapRow(2);
		assertTrue(playing());
		assertEquals("3. Mountain", showSongNames());
		assertNotNull(screen.list().getAdapter().getView(2, null, screen.list()).getBackground());
		assertNull(screen.list().getAdapter().getView(0, null, screen.list()).getBackground());
	}

	@Test
	public void tappingARowWhileTheLastSongOfAPassPlaysPlaysIt()
	{
		screen.click(R.id.play_bttn);
		for (int i = 0; i < 5; i++) screen.click(R.id.next_bttn);
		tapRow(1);
		assertTrue(playing());
		assertEquals("2. Spring", showSongNames());
	}

	@Test
	public void shufflePlaysEachSongOnceInAPassAndPreviousThenNextRetraces()
	{
		ImageButton shuffle = screen.activity.findViewById(R.id.shuffle_bttn);
		screen.click(R.id.shuffle_bttn);
		assertEquals(R.drawable.shuffle_bttn_hover, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		showSongNames();

		List<String> passes = new ArrayList<String>();
		for (int pass = 0; pass < 2; pass++)
		{
			List<String> played = new ArrayList<String>();
			screen.click(R.id.play_bttn);
			while (playing())
			{
				played.add(screen.text(R.id.now_play_txt));
				screen.click(R.id.next_bttn);
			}
			assertEquals(new HashSet<String>(screen.rows()), new HashSet<String>(played));
			assertEquals(6, played.size());
			passes.addAll(played);
		}
		// Two passes in list order would mean no shuffle (1 in 518400 by chance).
		List<String> inOrder = new ArrayList<String>(screen.rows());
		inOrder.addAll(screen.rows());
		assertNotEquals(inOrder, passes);

		screen.click(R.id.play_bttn);
		screen.click(R.id.next_bttn);
		String second = screen.text(R.id.now_play_txt);
		screen.click(R.id.next_bttn);
		String third = screen.text(R.id.now_play_txt);
		screen.click(R.id.prev_bttn);
		screen.click(R.id.prev_bttn);
		screen.click(R.id.next_bttn);
		assertEquals(second, screen.text(R.id.now_play_txt));
		screen.click(R.id.next_bttn);
		assertEquals(third, screen.text(R.id.now_play_txt));

		screen.click(R.id.shuffle_bttn);
		assertEquals(R.drawable.shuffle_bttn, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappingTheNowPlayingTextSwitchesBetweenTheBarTextAndTheSong()
	{
		String barText = screen.text(R.id.now_play_txt);
		assertEquals("1. Autumn", showSongNames());
		screen.click(R.id.now_play_txt);
		assertEquals(barText, screen.text(R.id.now_play_txt));
	}

	@Test
	public void volumeKeysChangeTheMusicVolumeAndBackCloses()
	{
		AudioManager audio = (AudioManager) screen.activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		screen.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void setDefaultAudioListListsTheBundledClips()
	{
		ArrayList<Song> list = new ArrayList<Song>(Arrays.asList(new Song("Old", 9)));
		FileTool.setDefaultAudioList(list, RuntimeEnvironment.getApplication().getResources());
		List<String> names = new ArrayList<String>();
		for (Song song : list) names.add(song.getSongNameWithNumber());
		assertEquals(Arrays.asList("1. Autumn", "2. Moon", "3. Mountain", "4. River", "5. Snow", "6. Spring"), names);
	}

	private void tapRow(int position)
	{
		screen.list().performItemClick(null, position, position);
	}
}
