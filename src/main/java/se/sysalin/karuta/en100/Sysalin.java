/*
 * An Android activity that plays audio assets from playlists kept in a database, with play, pause,
 * next, previous and shuffle controls and dialogs to add, remove, save, load and delete playlists.
 * On create it prepares the database, loads the playlist whose id was last saved in shared
 * preferences, sizes the controls from drawable sizes scaled to the screen, and binds a list
 * adapter to songsList. Playback state is shared across fields: songsList is the shown list,
 * songsToPlay holds songs not yet played in the current pass, songsToPlayInShuffle holds songs
 * queued back by previous in shuffle mode, and history stacks earlier indices for previous.
 * Database work opens a DataBaseHelper, does its reads or writes and closes it again.
 */
package se.sysalin.karuta.en100;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;

import se.sysalin.karuta.en100.tools.DataBaseHelper;
import se.sysalin.karuta.en100.tools.ImageTool;

public class Sysalin extends Activity {
	//DB
	ArrayList<Playlist> playlistList;
	/**
	 * Top margin of the play and pause buttons in background-image pixels, multiplied by the scale
	 * factor; it is also subtracted when the playlist panel height is computed.
	 */
	private final int BTTN_MARGIN = 70;
	/**
	 * Previous restarts the current song once it is more than 1000 ms in, and only steps back in
	 * history before that.
	 */
	private final int TIME_FOR_PREV_TO_OLD_SONG_IN_MILS = 1000;
	/**
	 * Playlist id used when no id has been saved in preferences yet.
	 */
	private final int DEFAULT_PLAYLIST_ID = 0;

	/**
	 * Preference key that stores the current playlist's database id, not its position in
	 * playlistList.
	 */
	private final String CURRENT_PL = "playlist";

	private MediaPlayer player;
	private AudioManager audio;
	/**
	 * Screen size in pixels from setScreenSize; bttnW and bttnH are the play button's scaled size,
	 * shared by play and pause.
	 */
	private int screenWidth, screenHeight, bttnW, bttnH;
	/**
	 * scaleFactor is the larger of the screen-to-background ratios and smallScaleFactor the
	 * smaller; densityMultiplier converts dp to pixels.
	 */
	private float scaleFactor, smallScaleFactor, densityMultiplier;
	private ImageButton playBttn, pauseBttn, nextBttn, prevBttn, openListBttn,
			addBttn, deleteListBttn, saveListBttn, shuffleBttn,
			playlistDownBttn, playListUpBttn;
	private TextView nowPlayTxt, listHeader;
	private View line;

	/**
	 * isPlaylistStarted becomes true on the first played song and is reset only by loadPlaylist;
	 * isListFinishedAndStoped marks a pass that ran out so play restarts from the first song in
	 * order mode; isPlaylistEdited drives the unsaved-edits prompt.
	 */
	private boolean isShuffle, isPaused, isShowingSongName,
			isPlaylistStarted, isPlaylistEdited, isListFinishedAndStoped;
	/**
	 * currentSongIndex is a position in songsList; currentPlaylist is a position in playlistList.
	 */
	private int currentSongIndex, currentPlaylist;

	private ArrayList<Song> songsList = new ArrayList<Song>();
	/**
	 * Songs left in the current pass; playAudio removes each song it starts, and loadListToPlay
	 * refills it from songsList.
	 */
	private ArrayList<Song> songsToPlay = new ArrayList<Song>();
	/**
	 * Songs handed back by previous in shuffle mode; playNextAudio replays them from the end
	 * first.
	 */
	private ArrayList<Song> songsToPlayInShuffle = new ArrayList<Song>();
	/**
	 * Stack of earlier songsList positions, pushed on next, tap and completion and popped by
	 * previous.
	 */
	private LinkedList<Integer> history = new LinkedList<Integer>();
	private SongArrayAdapter adapter;
	private ListView listView;
	private LinearLayout playlistLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sysalin);
		// The database must exist before getDataFromDB reads from it, so prepareDb runs first.
		prepareDb();
		getDataFromDB();

		densityMultiplier = getResources().getDisplayMetrics().density;

		// Default settings
		isPaused = false; // if play puased button push
		isShuffle = false;
		isPlaylistEdited = false;
		isPlaylistStarted = false;
		isListFinishedAndStoped = false;

		// Order matters: the scale factor divides the screen size by the background size,
		// setButtons needs the scale factor and currentPlaylist from getDataFromDB, and it also
		// looks up listView, which is used right below.
		setScreenSize();
		setScaleFactor();
		setButtons();
		setLogo();

		// Fills songsList into songsToPlay so the first pass contains every song.
		loadListToPlay();

		currentSongIndex = 0;
		adapter = new SongArrayAdapter(this, R.layout.playlist_row, songsList,
				currentSongIndex);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The song being left is pushed so previous can return to it after a tap on
				// another row.
				history.add(currentSongIndex);
				playAudio(position);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDeleteItemDialog(position);
				// Returning true consumes the long press so it does not also count as a tap.
				return true;
			}
		});

		player = new MediaPlayer();
		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	private void getDataFromDB() {
		DataBaseHelper myDbHelper = new DataBaseHelper(Sysalin.this);
		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		playlistList = myDbHelper.getPlaylistList();
		// Reads the saved playlist id, or 0 when none is stored, and fetches that playlist;
		// indexOf relies on Playlist equality and gives -1 when no element matches.
		Playlist lastPlist = myDbHelper.getPlaylist(getSharedPreferences(
				getPackageName(), MODE_PRIVATE).getInt(CURRENT_PL,
				DEFAULT_PLAYLIST_ID));
		currentPlaylist = playlistList.indexOf(lastPlist);

		try {
			// Any failure is swallowed, so songsList keeps its initial empty list.
			songsList = myDbHelper.getAudioFromPlaylist(lastPlist.getId());
		} catch (Exception e) {

		}

		// An empty saved playlist falls back to position 0, with 0 also passed as the id; for
		// example a saved empty playlist at position 2 loads the songs of id 0. A -1 position also
		// takes this branch.
		if (songsList.isEmpty() && currentPlaylist != 0) {
			// if saved playlist is empty, fall back to default playlist
			currentPlaylist = 0;
			songsList = myDbHelper.getAudioFromPlaylist(currentPlaylist);
		}
		myDbHelper.close();
	}

	private void prepareDb() {
		DataBaseHelper myDbHelper = new DataBaseHelper(Sysalin.this);
		try {
			// A failure to create the database is turned into an Error, which ends the app rather
			// than running without data.
			myDbHelper.createDataBase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		try {
			// Opening and closing here only checks that the new database can be opened.
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		myDbHelper.close();
	}

	private void playAudio(int index) {

		// With no songs there is nothing to index, so playback just stops.
		if (songsList.isEmpty()) {// no list to play
			stopAudio();
		} else {
			try {
				// A playing player is stopped, then reset back to its idle state so it can take a
				// new data source.
				if (player.isPlaying()) {
					player.stop();
				}
				isPlaylistStarted = true;
				player.reset();

				// The song path names an asset; the descriptor with its start offset and length
				// lets the player read just that entry from the packaged assets.
				AssetFileDescriptor afd = getAssets().openFd(
						songsList.get(index).getPath());

				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				// prepare is synchronous, so start follows directly; any exception in this block
				// is swallowed and currentSongIndex keeps its old value.
				player.prepare();
				player.start();
				isPaused = false;

				// The index and the adapter's highlighted row change only after playback has
				// started.
				currentSongIndex = index;
				adapter.setCurrent(currentSongIndex);
				adapter.notifyDataSetChanged();

				// The started song leaves the shuffle queue and the current pass, so it is not
				// chosen again until the pass is refilled.
				if (isShuffle && !songsToPlayInShuffle.isEmpty()) {
					deleteAudioFromShuffleListToPlay(songsList.get(index));
				}
				deleteAudioFromListToPlay(songsList.get(index));

				// Shows pause in place of play only when pause is not already visible.
				if (pauseBttn.getVisibility() != View.VISIBLE) {
					playBttn.setVisibility(View.INVISIBLE);
					pauseBttn.setVisibility(View.VISIBLE);
					pauseBttn.bringToFront();
				}
				setPlayTextString();

				// The listener is set again on each play; when a song ends it advances through
				// playNextAudio.
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						playNextAudio();
					}
				});
			} catch (Exception e) {

			}
		}
	}

	private void playNextAudio() {
		// The song being left is pushed before anything else so previous can return to it.
		history.add(currentSongIndex);

		// The pass is exhausted: playback stops, songsToPlay is refilled with every song and the
		// shuffle queue is emptied; in shuffle mode a random start is chosen for the next press of
		// play.
		if (songsToPlay.isEmpty()) {// no list to play
			stopAudio();
			loadListToPlay();
			songsToPlayInShuffle.clear();

			if (isShuffle && !songsToPlay.isEmpty()) {
				currentSongIndex = getNextRandomIndexFromListToPlay();
			}
			isListFinishedAndStoped = true;
		} else {
			isListFinishedAndStoped = false;

			// In order mode the next song is the next row, wrapping to row 0 at the end, whatever
			// songsToPlay holds.
			if (!isShuffle) {
				if (isNextSongInList()) {
					playAudio(currentSongIndex + 1);
				} else {
					if (songsList.size() > 0) {
						// go to first song
						playAudio(0);
					}
				}
			} else {
				// Songs put back by previous are replayed last-in first.
				if (!songsToPlayInShuffle.isEmpty()) {
					int songsIndex = (songsToPlayInShuffle.size() - 1);
					int index = songsList.indexOf(songsToPlayInShuffle
							.get(songsIndex));
					playAudio(index);
				} else {
					// With more than one song left a random one is picked; a single remaining song
					// is played directly.
					if (songsToPlay.size() > 1) {
						int index = getNextRandomIndexFromListToPlay();
						playAudio(index);
					} else if (songsToPlay.size() == 1) {
						playAudio(songsList.indexOf(songsToPlay.get(0)));
					} else if (songsToPlay.isEmpty()) {
						Toast.makeText(this, "Empty List!", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	}

	private int getNextRandomIndexFromListToPlay() {
		Random gen = new Random();
		// if remove dublicate will not generate same index again
		int randomNumberFromSongsToPlayList = gen.nextInt(songsToPlay.size());
		int index = songsList.indexOf(songsToPlay
				.get(randomNumberFromSongsToPlayList));
		return index;
	}

	private boolean isNextSongInList() {
		// True when a row follows the current one; with 5 songs and index 4, 5 > 5 is false.
		return songsList.size() > (currentSongIndex + 1);
	}

	private void stopAudio() {
		player.stop();
		// A stopped player cannot resume, so play must start a song again.
		isPaused = false;
		// Play is shown and pause removed from the layout with GONE.
		playBttn.setVisibility(View.VISIBLE);
		pauseBttn.setVisibility(View.GONE);
	}

	// Buttons
	private void setPlayBttn() {
		playBttn = (ImageButton) findViewById(R.id.play_bttn);
		RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(
				bttnW, bttnH);
		playParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Centred horizontally with a scaled top margin; for example 70 at factor 1.5 gives 105
		// px.
		playParams.setMargins(0, (int) (BTTN_MARGIN * getScaleFactor()), 0, 0);
		playBttn.setLayoutParams(playParams);
		playBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The play button does nothing when the list is empty.
				if (!songsList.isEmpty()) {
					// A paused song resumes at its position; otherwise the current song starts
					// over, or the first song in order mode after a finished pass.
					if (isPaused) {
						player.start();
						isPaused = false;
					} else {
						if (isListFinishedAndStoped && !isShuffle) {
							playAudio(0);
						} else {
							playAudio(currentSongIndex);
						}
					}
					// The buttons are swapped here as well, even when playAudio returned early on
					// an exception.
					playBttn.setVisibility(View.INVISIBLE);
					pauseBttn.setVisibility(View.VISIBLE);
					pauseBttn.bringToFront();
				}
			}
		});
	}

	private void setPauseBttn() {
		pauseBttn = (ImageButton) findViewById(R.id.pause_bttn);
		RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(
				bttnW, bttnH);
		playParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		playParams.setMargins(0, (int) (BTTN_MARGIN * getScaleFactor()), 0, 0);
		pauseBttn.setLayoutParams(playParams);
		// Pause starts hidden because nothing plays yet.
		pauseBttn.setVisibility(View.GONE);
		pauseBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pausing a player that is not playing would have no effect, so the buttons only
				// change when it is playing.
				if (player.isPlaying()) {
					player.pause();
					pauseBttn.setVisibility(View.GONE);
					isPaused = true;
					playBttn.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void setButtons() {
		BitmapFactory.Options options = ImageTool.getBitmapOptions(
				getResources(), R.drawable.play_bttn);
		// Button size is the play drawable's reported size times the scale factor; for example 100
		// px at 1.5 gives 150 px.
		bttnW = (int) (options.outWidth * getScaleFactor());
		bttnH = (int) (options.outHeight * getScaleFactor());

		// Play and pause read bttnW and bttnH, so they are set up after the size is known.
		setPlayBttn();
		setPauseBttn();
		setNowPlayText();

		listView = (ListView) findViewById(R.id.list);
		playlistLayout = (LinearLayout) findViewById(R.id.playlist_layout);

		BitmapFactory.Options optionsNext = ImageTool.getBitmapOptions(
				getResources(), R.drawable.next_bttn);
		// Next and previous share the next drawable's scaled size.
		int nw = (int) (optionsNext.outWidth * getScaleFactor());
		int nh = (int) (optionsNext.outHeight * getScaleFactor());

		nextBttn = (ImageButton) findViewById(R.id.next_bttn);
		RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(
				nw, nh);
		// Next sits right of play and previous left of it, both aligned with play's bottom edge.
		nextParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.play_bttn);
		nextParams.addRule(RelativeLayout.RIGHT_OF, R.id.play_bttn);
		nextBttn.setLayoutParams(nextParams);

		prevBttn = (ImageButton) findViewById(R.id.prev_bttn);
		RelativeLayout.LayoutParams prevParams = new RelativeLayout.LayoutParams(
				nw, nh);
		prevParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.play_bttn);
		prevParams.addRule(RelativeLayout.LEFT_OF, R.id.play_bttn);
		prevBttn.setLayoutParams(prevParams);

		addBttn = (ImageButton) findViewById(R.id.add_bttn);
		openListBttn = (ImageButton) findViewById(R.id.open_list_bttn);
		saveListBttn = (ImageButton) findViewById(R.id.save_list_bttn);
		playlistDownBttn = (ImageButton) findViewById(R.id.playlist_down_bttn);
		shuffleBttn = (ImageButton) findViewById(R.id.shuffle_bttn);
		playListUpBttn = (ImageButton) findViewById(R.id.playlist_up_bttn);
		line = findViewById(R.id.line);
		deleteListBttn = (ImageButton) findViewById(R.id.delete_list_bttn);

		listHeader = (TextView) findViewById(R.id.list_header);
		// A missing playlist position, such as -1, makes get throw; the error is printed and the
		// header keeps its layout text.
		try {
			listHeader.setText(playlistList.get(currentPlaylist).getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The panel fills the screen height minus the button, its margin and 65 dp; for example
		// 1280 - (150 + 105 + 130) = 895 px at density 2.
		int parmsHeight = (screenHeight
				- (int) (bttnH + (BTTN_MARGIN * getScaleFactor()) + (65 * densityMultiplier)));
		RelativeLayout.LayoutParams parmsList = new RelativeLayout.LayoutParams(
				screenWidth, parmsHeight);
		parmsList.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
		playlistLayout.setLayoutParams(parmsList);

		// Opening the panel shows the editing buttons, hides the now-playing text and scrolls the
		// current song to about the middle of the list.
		playListUpBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playListUpBttn.setVisibility(View.GONE);
				nowPlayTxt.setVisibility(View.GONE);
				playlistLayout.setVisibility(View.VISIBLE);
				addBttn.setVisibility(View.VISIBLE);
				openListBttn.setVisibility(View.VISIBLE);
				saveListBttn.setVisibility(View.VISIBLE);
				playlistDownBttn.setVisibility(View.VISIBLE);
				shuffleBttn.setVisibility(View.VISIBLE);
				line.setVisibility(View.VISIBLE);
				deleteListBttn.setVisibility(View.VISIBLE);
				listView.setSelectionFromTop(currentSongIndex,
						(listView.getHeight() / 2) - 16);
				playlistLayout.bringToFront();
			}
		});

		// Closing the panel reverses every visibility change made when it opened.
		playlistDownBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playListUpBttn.setVisibility(View.VISIBLE);
				nowPlayTxt.setVisibility(View.VISIBLE);
				playlistDownBttn.setVisibility(View.GONE);
				playlistLayout.setVisibility(View.INVISIBLE);
				addBttn.setVisibility(View.GONE);
				openListBttn.setVisibility(View.GONE);
				saveListBttn.setVisibility(View.GONE);
				shuffleBttn.setVisibility(View.GONE);
				line.setVisibility(View.GONE);
				deleteListBttn.setVisibility(View.GONE);
			}
		});

		nextBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNextAudio();
			}
		});

		prevBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Past 1000 ms in a paused or playing song, previous restarts that song.
				if (player.getCurrentPosition() > TIME_FOR_PREV_TO_OLD_SONG_IN_MILS
						&& (isPaused || player.isPlaying())) {
					playAudio(currentSongIndex);
				} else {
					// Otherwise the current song goes back into the pass, and into the shuffle
					// queue in shuffle mode, so it can play again; then the last history entry
					// becomes the song to play.
					if (history.size() > 0 && !songsList.isEmpty()) {
						songsToPlay.add(songsList.get(currentSongIndex));
						if (isShuffle) {
							songsToPlayInShuffle.add(songsList
									.get(currentSongIndex));
						}
						currentSongIndex = history.removeLast();
						playAudio(currentSongIndex);
					}
				}
			}
		});

		// The icon shows the new state; before any song has started, turning shuffle on picks a
		// random start and turning it off returns to row 0, while a started list keeps its index.
		shuffleBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShuffle) {
					shuffleBttn.setImageResource(R.drawable.shuffle_bttn);
				} else {
					shuffleBttn.setImageResource(R.drawable.shuffle_bttn_hover);
				}
				isShuffle = !isShuffle;

				if (isPlaylistStarted) {
					// playing
				} else if (isShuffle) {
					if (!songsToPlay.isEmpty()) {
						currentSongIndex = getNextRandomIndexFromListToPlay();
					}
				} else {
					currentSongIndex = 0;
				}
			}
		});

		saveListBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSaveListDialog(true);
			}
		});

		openListBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadListDialog();
			}
		});

		addBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddAudioDialog();
			}
		});

		deleteListBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteListDialog();
			}
		});
	}

	// Play text
	private void setNowPlayText() {
		nowPlayTxt = (TextView) findViewById(R.id.now_play_txt);
		// The text starts with the fixed string; each tap switches between that and the current
		// song name.
		isShowingSongName = false;
		nowPlayTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isShowingSongName = !isShowingSongName;
				setPlayTextString();
			}
		});
	}

	private void setPlayTextString() {
		// The bounds check makes an index past the end of the list show the fixed text instead of
		// throwing.
		if (isShowingSongName && currentSongIndex < songsList.size()) {
			String songTitle = songsList.get(currentSongIndex)
					.getSongNameWithNumber();
			nowPlayTxt.setText(songTitle);
		} else {
			nowPlayTxt.setText(R.string.bottom_bar_txt);
		}
	}

	// Background and logo
	private void setLogo() {
		BitmapFactory.Options options = ImageTool.getBitmapOptions(
				getResources(), R.drawable.logo_for_bg);
		// The logo is scaled by the smaller ratio, so it fits within the screen in both
		// directions.
		int width = (int) (options.outWidth * smallScaleFactor);
		int height = (int) (options.outHeight * smallScaleFactor);
		Bitmap logo = ImageTool.decodeSampledBitmapFromResource(getResources(),
				R.drawable.logo_for_bg, width, height);
		((ImageView) findViewById(R.id.logo)).setImageBitmap(logo);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = 0;
		screenHeight = 0;
		// API 13 and later use getSize; older versions use the deprecated width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point outSize = new Point();
			display.getSize(outSize);
			screenWidth = outSize.x;
			screenHeight = outSize.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
	}

	private void setScaleFactor() {
		BitmapFactory.Options options = ImageTool.getBitmapOptions(
				getResources(), R.drawable.bg_img);
		// For example a 720x1280 screen over an 800x480 background gives sw 0.9 and sh 2.67, so
		// scaleFactor is 2.67, enough to cover the screen, and smallScaleFactor is 0.9.
		float sw = (1f * screenWidth) / (1f * options.outWidth);
		float sh = (1f * screenHeight) / (1f * options.outHeight);
		if (sw > sh) {
			scaleFactor = sw;
			smallScaleFactor = sh;
		} else {
			if (sh >= sw) {
				scaleFactor = sh;
				smallScaleFactor = sw;
			}
		}
	}

	private float getScaleFactor() {
		// A zero factor means it was never computed, so it is computed on first use.
		if (scaleFactor == 0) {
			setScaleFactor();
		}
		return scaleFactor;
	}

	// Playlists
	private void deleteAudioFromListToPlay(Song song) {
		songsToPlay.remove(song);
	}

	private void deleteAudioFromShuffleListToPlay(Song song) {
		songsToPlayInShuffle.remove(song);
	}

	private void loadListToPlay() {
		// Clearing first keeps songs from being added twice when the pass is refilled.
		songsToPlay.clear();
		for (int x = 0; x < songsList.size(); x++) {
			songsToPlay.add(songsList.get(x));
		}
	}

	private void showSaveListDialog(final boolean canSaveEmptyList) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.save_list);
		final LinearLayout layout = (LinearLayout) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_save, null);

		final Button createEmptyPlaylist = (Button) layout
				.findViewById(R.id.create_new_playlist_bttn);
		DataBaseHelper db = new DataBaseHelper(this);
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		// The playlist list is reread so the dialog reflects the database.
		playlistList.clear();
		playlistList = db.getPlaylistList();

		db.close();
		alertDialogBuilder.setView(layout).setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						TextView tv = (TextView) layout
								.findViewById(R.id.playlist_save);
						// An empty name is refused with a toast; otherwise the current songs are
						// stored as a new playlist and its returned id is saved as the current
						// one.
						if (!tv.getText().toString().equals("")) {
							DataBaseHelper dbNew = new DataBaseHelper(
									Sysalin.this);
							try {
								dbNew.openDataBase();
							} catch (SQLException sqle) {
								throw sqle;
							}

							int newId = dbNew.setPlayList(tv.getText()
									.toString(), songsList);
							dbNew.close();
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.list_saved)
											+ ": " + tv.getText(),
									Toast.LENGTH_SHORT).show();
							listHeader.setText(tv.getText().toString());
							currentPlaylist = playlistList.size(); // because
																	// default
																	// playlist
																	// is saved
																	// also
							isPlaylistEdited = false;
							// save to shared prefs
							SharedPreferences.Editor prefsEdit = getSharedPreferences(
									getPackageName(),
									MODE_PRIVATE).edit();
							prefsEdit.putInt(CURRENT_PL, newId);
							prefsEdit.commit();
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.list_not_saved),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		// For a playlist that is not the default one, its title is offered as an item that
		// overwrites it in the database with the current songs.
		if (!playlistList.get(currentPlaylist).isDefault()) {
			CharSequence currentPlaylistName = playlistList
					.get(currentPlaylist).getTitle();
			final CharSequence[] items = { currentPlaylistName };
			alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DataBaseHelper dbList = new DataBaseHelper(Sysalin.this);
					try {
						dbList.openDataBase();
					} catch (SQLException sqle) {
						throw sqle;
					}
					dbList.updatePlayList(
							playlistList.get(currentPlaylist).getId(),
							songsList);
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.list_saved)
									+ ": "
									+ playlistList.get(currentPlaylist)
											.getTitle(), Toast.LENGTH_SHORT)
							.show();
					isPlaylistEdited = false;
					dbList.close();
				}
			});
		}

		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();

		// The create-empty button opens the naming dialog and closes this one; when empty lists
		// are not allowed it is hidden.
		if (canSaveEmptyList) {
			createEmptyPlaylist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSaveNewEmptyListDialog();
					dialog.cancel();
				}
			});
		} else {
			createEmptyPlaylist.setVisibility(View.GONE);
		}
	}

	private void showSaveNewEmptyListDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.create_new_pl_bttn);

		final EditText input = new EditText(this);
		alertDialogBuilder.setView(input).setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String value = input.getText().toString();
						// An empty name closes the dialog without change.
						if (!value.equals("")) {
							songsList.clear();
							// The old list's pass, history and song are dropped with it.
							songsToPlay.clear();
							songsToPlayInShuffle.clear();
							history.clear();
							currentSongIndex = 0;
							stopAudio();
							adapter.notifyDataSetChanged();

							DataBaseHelper dbNew = new DataBaseHelper(
									Sysalin.this);
							try {
								dbNew.openDataBase();
							} catch (SQLException sqle) {
								throw sqle;
							}
							// The now empty songsList is stored under the new name, so the new
							// playlist starts with no songs.
							int newId = dbNew.setPlayList(value, songsList);
							dbNew.close();
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(R.string.list_saved) + ": "
											+ value, Toast.LENGTH_SHORT).show();
							listHeader.setText(value);
							currentPlaylist = playlistList.size(); // because
																	// default
																	// playlist
																	// is saved
																	// also
							// save to shared prefs
							SharedPreferences.Editor prefsEdit = getSharedPreferences(
									getPackageName(),
									MODE_PRIVATE).edit();
							prefsEdit.putInt(CURRENT_PL, newId);
							prefsEdit.commit();
							isPlaylistEdited = false;
						}
					}
				});
		
		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	private void showLoadListDialog() {
		// With unsaved edits the user is asked first; otherwise the list opens at once.
		if (isPlaylistEdited) {
			showIfSaveEdidetList();
		} else {
			showLoadList();
		}
	}

	private void showIfSaveEdidetList() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.unsaved_edits);
		alertDialogBuilder.setMessage(R.string.unsaved_edits_sure)
				.setCancelable(true)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Answering no drops the edited flag, so the repeated call goes straight
						// to the load list.
						isPlaylistEdited = false;
						showLoadListDialog();
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Answering yes opens the save dialog without its create-empty button;
						// loading must then be started again.
						showSaveListDialog(false);
					}
				});
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	private void showLoadList() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.load_list);
		DataBaseHelper db = new DataBaseHelper(this);
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		playlistList.clear();
		playlistList = db.getPlaylistList();
		db.close();

		// Names start at position 0, so the tapped item number equals the playlistList position.
		CharSequence[] items = getPlaylistNames(playlistList, 0);
		alertDialogBuilder.setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadPlaylist(which);
						isPlaylistEdited = false;
					}
				});

		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	private void loadPlaylist(int indexPlaylist) {
		DataBaseHelper dbList = new DataBaseHelper(Sysalin.this);
		try {
			dbList.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		// History and the shuffle queue hold positions and songs of the old list, so they are
		// cleared before the new songs load.
		history.clear();
		songsToPlayInShuffle.clear();
		songsList.clear();

		songsList = dbList.getAudioFromPlaylist(playlistList
				.get(indexPlaylist).getId());

		loadListToPlay();
		// The start song is random in shuffle mode when songs exist, otherwise row 0.
		if (isShuffle && !songsToPlay.isEmpty()) {
			currentSongIndex = getNextRandomIndexFromListToPlay();
		} else {
			currentSongIndex = 0;
		}

		adapter.clear();
		// A new adapter is bound because songsList now refers to a different list object.
		adapter = new SongArrayAdapter(Sysalin.this, R.layout.playlist_row,
				songsList, currentSongIndex);
		listView.setAdapter(adapter);
		currentPlaylist = indexPlaylist;
		listHeader.setText(playlistList.get(indexPlaylist).getTitle());
		stopAudio();

		// The flags are reset so the next play starts the new list from its chosen song.
		isPaused = false;
		isPlaylistStarted = false;
		isListFinishedAndStoped = false;

		dbList.close();

		// save to shared prefs
		SharedPreferences.Editor prefsEdit = getSharedPreferences(
				getPackageName(), MODE_PRIVATE).edit();
		// The database id, not the list position, is stored for the next launch.
		prefsEdit.putInt(CURRENT_PL, playlistList.get(indexPlaylist).getId());
		prefsEdit.commit();
	}

	private void showAddAudioDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.add_audio);

		DataBaseHelper db = new DataBaseHelper(this);
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}

		// Candidate songs returned by the helper for the current list, shown as checkable names.
		final ArrayList<Song> playlist = db.getUnseenSongList(songsList);

		final CharSequence[] items = getSongsNames(playlist);
		alertDialogBuilder.setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Takes back the ticked songs, which were added as they were ticked.
						songsList.removeAll(playlist);
						songsToPlay.removeAll(playlist);
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK marks the list edited and redraws it so the added rows appear.
						isPlaylistEdited = true;
						adapter.notifyDataSetChanged();
						dialog.dismiss();
					}
				});

		// With no candidates a message is shown instead of the checklist.
		if (items.length > 0) {
			alertDialogBuilder.setMultiChoiceItems(items, null,
					new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							// Ticks change songsList and songsToPlay right away; OK marks the list
							// edited and refreshes the view, cancel takes the ticks back.
							if (isChecked) {
								songsList.add(playlist.get(which));
								songsToPlay.add(playlist.get(which));
							} else {
								songsToPlay.remove(playlist.get(which));
								songsList.remove(playlist.get(which));
							}
						}
					});
		} else {
			alertDialogBuilder.setMessage(R.string.add_audio_no_audio);
		}

		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
		db.close();
	}

	private CharSequence[] getPlaylistNames(ArrayList<Playlist> playlist,
			int startIndex) {
		CharSequence[] list = new CharSequence[playlist.size() - startIndex];
		int index = 0;
		for (int x = startIndex; x < playlist.size(); x++) {
			list[index] = playlist.get(x).getTitle();
			index++;
		}
		return list;
	}

	private CharSequence[] getSongsNames(ArrayList<Song> playlist) {
		CharSequence[] list = new CharSequence[playlist.size()];
		for (int x = 0; x < playlist.size(); x++) {
			list[x] = playlist.get(x).getSongNameWithNumber();
		}
		return list;
	}

	private void showDeleteItemDialog(final int del_index) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.delete_audio);
		alertDialogBuilder.setMessage(R.string.delete_sure).setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The song is removed from the pass and the shuffle queue first, while
						// songsList still holds it at del_index.
						deleteAudioFromListToPlay(songsList.get(del_index));
						deleteAudioFromShuffleListToPlay(songsList
								.get(del_index));
						
						// History drops the deleted position and moves the later ones up, so
						// each entry still names the song it was played as.
						for (ListIterator<Integer> it = history.listIterator(); it.hasNext();) {
							// For example history [1, 3, 4] after deleting row 3 becomes [1, 3]:
							// the 3 is dropped and the 4 moves to 3.
							int played = it.next();
							if (played == del_index) {
								it.remove();
							} else if (played > del_index) {
								it.set(played - 1);
							}
						}
						songsList.remove(del_index);
						isPlaylistEdited = true;
						
						// Playback stops only when the deleted song is the current one; a current
						// song below it moves up with its row.
						if (currentSongIndex == del_index) {
							stopAudio();
						} else if (currentSongIndex > del_index) {
							// For example with song 5 playing and row 2 deleted, the current index
							// becomes 4.
							currentSongIndex--;
							adapter.setCurrent(currentSongIndex);
						}
						adapter.notifyDataSetChanged();
					}
				});
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	private void showDeleteListDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.delete_playlist);
		alertDialogBuilder.setCancelable(true);
		DataBaseHelper db = new DataBaseHelper(this);
		try {
			db.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		playlistList.clear();
		playlistList = db.getPlaylistList();
		// the first three playlists are built in and cannot be deleted
		final CharSequence[] items = getPlaylistNames(playlistList, 3);
		if (items.length > 0) {
			alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item positions start at 0, so adding 3 gives the playlistList position.
					showDeletePlaylistDialog(which + 3);
				}
			});
		} else {
			// When only built-in playlists exist a message and an OK button are shown instead of a
			// list.
			alertDialogBuilder.setMessage(R.string.delete_playlist_no_list)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
		}

		alertDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
		db.close();
	}

	private void showDeletePlaylistDialog(final int del_index) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.delete_playlist);
		alertDialogBuilder.setMessage(R.string.delete_sure).setCancelable(true)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						DataBaseHelper db = new DataBaseHelper(Sysalin.this);
						try {
							db.openDataBase();
						} catch (SQLException sqle) {
							throw sqle;
						}
						// The playlist is removed from the database by id, then from memory by
						// position.
						db.deletePlayList(playlistList.get(del_index).getId());
						db.close();

						playlistList.remove(del_index);
						// Deleting the current playlist loads position 0, which also saves its id
						// to preferences.
						if (del_index == currentPlaylist) {
							// if delete current playlist then
							// set list to default
							loadPlaylist(0);
						} else if (del_index < currentPlaylist) {
							// keep pointing at the same playlist after the shift
							currentPlaylist--;
						}
					}
				});
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume keys adjust the music stream with the system volume bar and are consumed.
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
			audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the activity; other keys return false as not handled.
			finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A playing song is paused and marked paused, so play resumes from its position after
		// return.
		if (player.isPlaying()) {
			player.pause();
			isPaused = true;
			playBttn.setVisibility(View.VISIBLE);
			pauseBttn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			// Releases the player's resources when the activity is destroyed.
			player.release();
		}
	}

}
