/*
 * Shows one podcast episode from the current playlist and drives its playback, download and cache
 * status. onStart binds an AudioService for playback and an AudioCacheService for downloads and
 * saved positions, and registers three receivers. Their broadcasts update the status text, seek
 * bar, download bar and menus, while onStop saves the cache file, unbinds both services and
 * unregisters the receivers. trackIndex selects the shown item, and broadcast URI checks compare
 * against getCurrentUri, so events for other episodes are ignored. When a service is not bound,
 * user actions fall back to startService intents carrying the same action and extras, and the seek
 * bar position doubles as the resume point stored in the cache service.
 */
package com.mivorio.dev137436.app258891;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app258891.AudioService.PlaybackState;
import com.mivorio.dev137436.app258891.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail activity for one episode. Service references are dropped in onStop and rebuilt in each
 * onStart, so every method that uses audioService or audioCacheService checks it for null first.
 */
public class Podcast4900_Episode extends MivorioActivity {

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids 11 to 19 are added by onCreateContextMenu and dispatched in onContextItemSelected; any
	 * other id is passed to the superclass.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Sent as the PLAYER_TYPE extra and set on the service. STATE_CHANGED broadcasts with another
	 * type reset this screen to a stopped look, and service playlists of another type are not
	 * adopted.
	 */
	private static final int PLAYER_TYPE_PODCAST = 2;
	/**
	 * Cache file selected when the cache service connects, saved on each onStop, and matched
	 * against the FILENAME extra of LOADED broadcasts.
	 */
	static final String CACHE_FILENAME = "Podcast4900_cache.dat";

	/**
	 * Shared by the pause button and, while playing, by the buttons area through
	 * updatePlaybackControls.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Starts the shown track using playMode, which onStart reloads from the preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playByMode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Stays -1 until onCreate searches the parent class names, and stays -1 if this class is not
	 * listed there.
	 */
	int parentIndex = -1;

	private Playlist                 playlist;
	private AudioService             audioService;
	/**
	 * audioServiceBound becomes true only when the connection delivers a service.
	 * serviceBindStarted is set before bindService, so a second onStart does not bind again while
	 * the first bind is pending, and onStop unbinds when either flag is true.
	 */
	private boolean                  audioServiceBound;
	private AudioServiceReceiver     audioReceiver;
	private FileDownloaderReceiver   fileDownloaderReceiver;
	private boolean                  serviceBindStarted;
	private AudioCacheService        audioCacheService;
	/**
	 * Same pairing as for the audio service: cacheServiceBound comes from the connection,
	 * cacheBindStarted from the request.
	 */
	private boolean                  cacheServiceBound;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Looked up lazily on the first download broadcast and kept afterwards, since onStop does not
	 * clear it.
	 */
	private ProgressBar              downloadProgress;
	private boolean                  cacheBindStarted;

	private TextView                 currentTimeText;
	private TextView                 totalTimeText;
	private TextView                 statusText;
	private SeekBar                  seekBar;
	private ImageButton              playButton;
	private ImageButton              pauseButton;
	private View                     buttonsView;

	/**
	 * Found in onCreateOptionsMenu and null until the menu is first created, which is why every
	 * helper that toggles them checks for null.
	 */
	private MenuItem                 gotoTrackItem;
	private MenuItem                 downloadItem;
	private MenuItem                 cancelDownloadItem;
	private MenuItem                 deleteItem;

	/**
	 * Flipped by each blink tick; when true, the next tick shows the time text.
	 */
	private boolean                  blinkVisible;

	/**
	 * Static, so it applies to every instance; it gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Static checker shared by all instances and used by isParentReachable.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * Last swatch color, painted on the music controls and the episode header.
	 */
	private int toolbarColor;

	/**
	 * Replaced in applyIconColor when the theme attribute resolves or when a swatch title color
	 * arrives.
	 */
	private int iconColor = -536870913;
	/**
	 * Single listener instances, so updatePlaybackControls can switch the buttons area between
	 * them without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Reads the same array that onCreate searches when it computes parentIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast4900_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed() {

		finish();

		super.onBackPressed();
	}

	/**
	 * Handles the ids added by onCreateContextMenu. Download and delete use the bound cache
	 * service when present, and otherwise send a startService intent with the same action and
	 * extras, so they work before the bind completes.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean consumed = true;

		switch (item.getItemId()) {

			case MENU_STREAM:
				playByMode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;

			// The intent fallback sets AUTOPLAY true, which matches the true third argument of the
			// bound call; AudioCacheServiceReceiver reads that extra on DOWNLOADED and starts
			// playback.
			case MENU_DOWNLOAD_AND_PLAY:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, true);
				} else {
					Intent intent = new Intent("com.mivorio.dev137436.app258891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", true);
					startService(intent);
				}
				getActivityTitleForAnalytics();
				break;

			case MENU_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev137436.app258891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			// There is no intent fallback, so cancelling works only while the cache service is
			// bound.
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;

			case MENU_DELETE:
				if (audioCacheService != null) {
					audioCacheService.delete(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev137436.app258891.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;

			// Stop applies only when the service holds this playlist, and it is sent as a STOP
			// intent rather than as a bound call.
			case MENU_STOP:
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev137436.app258891.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;

			// Rewinds the service's current track, which may differ from the shown one. Its saved
			// progress is cleared through playlist.getCurrentItem, while the seek bar and time
			// text are reset only if the shown track is the active one.
			case MENU_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem activeItem = playlist.getCurrentItem();
						if (activeItem != null) {
							audioCacheService.setProgress(activeItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			// Pause is sent only when the service is on the shown track.
			case MENU_PAUSE:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;

			case MENU_PLAY:
				playByMode(playMode);
				getActivityTitleForAnalytics();
				break;

			default:
				consumed = super.onContextItemSelected(item);
				break;
		}

		return consumed;
	}

	/**
	 * Wires the controls, computes parentIndex, and restores trackIndex from a saved state. It
	 * then shows the banner, routes the volume keys to music, and applies the theme icon color.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast4900_activity_title);

		// Click listeners go on the play and pause buttons, and the context menu is registered on
		// all three views, so a long press on any of them opens the menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Searches the single parent array for this class. The package name plus an entry must
		// equal the fixed full name, and the first match gives parentIndex; with no match it stays
		// -1.
		if (parentIndex == -1) {
			int parentIds[] = new int[] { R.array.activity_000_classes };
			int i, index = -1;
			// Runs exactly once, for parentIds[0].
			for (i = 0; i <= 0; i++) {
				String[] classNames = getResources().getStringArray(parentIds[i]);
				String packageName = getPackageName() + ".";
				for (int j = 0; j < classNames.length; j++) {
					String className = classNames[j];

					if (("com.mivorio.dev137436.app258891.Podcast4900").equals(packageName + className)) {
						index = j;
						break;
					} 
				}
				if (index != -1) {
					break;
				}
			}
			parentIndex = index;
		}

		// Reads back the index that onSaveInstanceState stored under "Track".
		if (savedInstanceState != null) {

			trackIndex = savedInstanceState.getInt("Track");	

			// On first creation playlist is still null here; onStart loads it and calls showTrack
			// with the restored trackIndex.
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1)) {

			Intent intent = getIntent();
			if (intent != null) {

				int trackId = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast4900_PlaylistManager.getCurrentPlaylist();
				showTrack(trackId);
			}
		}

		AdBanner.show(this, findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyIconColor take the color from the toolbar theme attribute.
		applyIconColor(-1);
	}

	/**
	 * Skips the add when the menu already holds an item with this id, so no entry appears twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * Entries depend on cache and playback state. Nothing beyond the header is added until both
	 * the cache service and the playlist exist.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {

			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if ((audioCacheService != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(trackIndex);
				// A downloadable track that is not yet cached gets download, cancel and stream
				// entries as they apply, plus pause and stop when it is the service's active
				// track.
				if ((item != null) && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentUri())) {
					// canDownload excludes QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so a file
					// that is already in progress or cached gets no second download entry.
					if (downloadsEnabled && canDownload(getCurrentUri())) {
						addMenuItemIfAbsent(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentUri())) {
						addMenuItemIfAbsent(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					String uri = getCurrentUri();
					boolean canStream = false;
					if (audioCacheService != null) {
						CacheState state = audioCacheService.getStatus(uri);
						// Stream is offered only when the file is not already streaming,
						// downloading, cached, playing or paused.
						canStream = (state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) && (state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING) && (state != CacheState.PAUSED);
					}
					if (canStream) {
						addMenuItemIfAbsent(menu, MENU_STREAM, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					// A local or already cached track gets Play unless it is the one currently
					// playing, and gets Pause and Stop only while it is active.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfAbsent(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					// Reached only with audioService null. isCurrentTrackActive is then false, so
					// the negation short-circuits and isPlaying is never called.
					addMenuItemIfAbsent(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}

				// Rewind needs a non-zero bar position, whether that position is live or was
				// restored from saved progress.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfAbsent(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
				}
				// audioCacheService is non-null here because the enclosing condition checked it.
				if (audioCacheService.isDownloaded(getCurrentUri())) {
					addMenuItemIfAbsent(menu, MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}


	/**
	 * Keeps references to the four items that onPrepareOptionsMenu, updateGotoTrackItem and
	 * updateDownloadMenuItems toggle.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When showShareOption is true, share always shows as an action with the share icon;
		// otherwise the share item is removed from the menu.
		if (showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A reused instance receiving a new TRACK_INDEX. The manager's playlist replaces the current
	 * one only when it is non-null, and an index of -1 leaves the shown track unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		if (intent != null) {

			setIntent(intent);

			Playlist refreshedPlaylist = Podcast4900_PlaylistManager.getCurrentPlaylist();
			if (refreshedPlaylist != null) {
				playlist = refreshedPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	/**
	 * Options mirror the context actions. Goto jumps to the playlist's current index, and shows a
	 * toast when there is no current track or no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean consumed = true;
		
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false, false);
				} else {
					Intent intent = new Intent("com.mivorio.dev137436.app258891.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				break;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.delete(getCurrentUri());
				} else {
					Intent intent = new Intent("com.mivorio.dev137436.app258891.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app258891.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("com.mivorio.dev137436.app258891.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				break;

			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem activeItem = playlist.getCurrentItem();
						if (activeItem != null) {
							audioCacheService.setProgress(activeItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				break;

			// Builds "title (author, source, date) uri" from the non-empty parts only, with the
			// date abbreviated by DateUtils when DateParser accepts it. For example, title T,
			// author A, source S and no date give "T (A, S) " followed by the uri.
			case R.id.share: {
				String shareText = "";
				// The activity title is the text used when there is no playlist. With a playlist
				// but no item at trackIndex, shareText stays empty.
				String trackName = this.getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						trackName = audioItem.title;
						String author = audioItem.author;
						String source = audioItem.source;
						String pubDate = audioItem.pubDate;
						boolean hasAuthor = (author != null) && (author.length() > 0);
						boolean hasSource = (source != null) && (source.length() > 0);
						boolean hasDate = (pubDate != null) && (pubDate.length() > 0);
						if (hasAuthor || hasSource || hasDate) {
							trackName += " (";
							if (hasAuthor) {
								trackName += author;
								if (hasSource) {
									trackName += ", " + source;
								}
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSource) {
								trackName += source;
								if (hasDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackName += ")";
						}
						// Space that separates the name from the uri appended next.
						trackName += " ";
						shareText = trackName + audioItem.uri;
					}
				} else {
					shareText = trackName;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to string resource before it is handed to
				// the share chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				break;
			}

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}

		return consumed;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Goto shows only when the service plays this playlist, the playlist has a current index, and
	 * that index is not the shown track. For example, current 4 with shown 2 shows it, while
	 * current 2 with shown 2 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(playlistActive && index != -1 && index != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// The download entries need downloads enabled, a bound cache service and a playlist;
		// otherwise all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// A file counts as remote when it is downloadable and not cached, and only remote
			// files can be downloaded or cancelled.
			boolean isRemoteFile = (item != null) && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isRemoteFile && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isRemoteFile && isDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only the shown index survives here; the playlist and the services are reacquired in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist, reselects the track and reads the play mode, then binds both services
	 * and registers the receivers. Each bind and registration is guarded by a flag or field, so an
	 * onStart after onStop rebuilds them without duplicates.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		if (playlist == null) {
			playlist = Podcast4900_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A saved or earlier index takes precedence over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (extraTrackIndex != -1) {
						showTrack(extraTrackIndex);
					}
				}
			}
		}

		// Read on every start, so a change made on the preferences screen takes effect after
		// returning here.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !serviceBindStarted) {
			serviceBindStarted = true;
			// The START intent carries the podcast player type. BIND_AUTO_CREATE creates the
			// service when needed, and audioServiceConnection completes the setup.
			Intent intent = new Intent("com.mivorio.dev137436.app258891.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app258891.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheBindStarted) {
			cacheBindStarted = true;
			bindService(new Intent("com.mivorio.dev137436.app258891.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), audioCacheConnection, BIND_AUTO_CREATE);
		}
		// Receivers are created and registered only when absent. onStop unregisters them and sets
		// them to null, so the next onStart registers fresh ones.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app258891.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app258891.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			filter.addAction("com.mivorio.dev137436.app258891.broadcast.POSITION_CHANGED"); 
			filter.addAction("com.mivorio.dev137436.app258891.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app258891.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app258891.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app258891.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app258891.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app258891.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app258891.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app258891.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// On the first start, and on every start after onStop, audioService is null, so this does
		// nothing until onServiceConnected calls it again.
		syncWithAudioService();
	}

	/**
	 * Persists the cache file, then releases both services and all receivers. When the cache
	 * service is not bound, the file is saved through a SAVE_CACHE intent instead.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (audioCacheService != null) {
			audioCacheService.saveCache(CACHE_FILENAME);
		} else {
			Intent intent = new Intent("com.mivorio.dev137436.app258891.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app258891.extra.FILENAME", CACHE_FILENAME);
			startService(intent);
		}
		// Unbinds whenever a bind was requested, even if the connection never arrived. Both flags
		// and the reference are cleared so the next onStart binds anew.
		if (audioServiceBound || serviceBindStarted) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			serviceBindStarted = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheBindStarted) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheBindStarted = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Dropped so the next use looks the views up again; getSeekBar and syncWithAudioService
		// refetch the bar, and setStatusState refetches the text.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Applies one color to the play and pause icons and to five text views. A value of -1 resolves
	 * toolbar_theme, and if that attribute resolves to 0 the previous iconColor is kept.
	 */
	@SuppressWarnings("deprecation")
	private void applyIconColor(int color) {
		if (color == -1) {
			int attr = ThemeProvider.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				iconColor = ThemeProvider.toColor(ThemeProvider.resolveValue(this, attr));
			}
		} else {
			iconColor = color;
		}

		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txt = findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(iconColor);
		}
		txt = findViewById(R.id.status_text);
		if (txt != null) {
			txt.setTextColor(iconColor);
		}
		txt = findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(iconColor);
		}
		txt = findViewById(R.id.track_text);
		if (txt != null) {
			txt.setTextColor(iconColor);
		}
		txt = findViewById(R.id.date_text);
		if (txt != null) {
			txt.setTextColor(iconColor);
		}
	}

	/**
	 * A swatch of -1 leaves the backgrounds untouched, and a title color of -1 falls back to the
	 * theme color through applyIconColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {

		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
			ll = findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}

		applyIconColor(swatchTitleColor);
	}

	/**
	 * Lazy lookup that returns null when the layout has no seekbar; every caller checks for that.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Prefers the cache service's status over the caller's default, and returns the default for
	 * NONE or when no service is bound. For example, with no service, resolveCacheState(uri,
	 * PLAYING) returns PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheState defaultState) {

		CacheItem.CacheState state = (audioCacheService != null)
			? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;

		return (state == CacheItem.CacheState.NONE) ? defaultState : state;
	}

	/**
	 * Starts the service with the intent. If not yet bound, it binds with the same intent so the
	 * connection callback syncs the UI; when already bound, it syncs at once.
	 */
	private void startPlaybackService(Intent intent) {

		startService(intent);
		if (!audioServiceBound) {
			serviceBindStarted = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			syncWithAudioService();
		}
	}

	/**
	 * Only user drags act. The service seeks only when it is on the shown track, but the time text
	 * and saved cache progress update either way, so a drag on an inactive track sets where
	 * playback will later start.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && (audioService != null)) {
				if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(FormatUtils.formatTime(progress));
				if (audioCacheService != null) {
					audioCacheService.setProgress(getCurrentUri(), progress);
				}
			}
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Takes the service from the ServiceBinder reference, syncs the bar, and then reconciles
		// the two playlists.
		public void onServiceConnected(ComponentName name, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			if (audioService != null) {
				audioServiceBound = true;
				syncWithAudioService();

				// An empty service list takes ours. A matching playlist replaces ours with the
				// service's instance, so both share its current index and state. A different
				// playlist is replaced only when it is not preparing, playing or paused, which
				// leaves ongoing playback elsewhere alone.
				if (playlist != null) {
					Playlist serviceList = audioService.getPlaylist();
					if ((serviceList == null) || (serviceList.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					} else {
						if (playlist.isSamePlaylist(serviceList)) {
							playlist = serviceList;
						} else {
							PlaybackState state = serviceList.playbackState;
							if ((state != PlaybackState.Preparing) && (state != PlaybackState.Playing) && (state != PlaybackState.Paused)) {
								audioService.setPlaylist(playlist);
								audioService.playerType = PLAYER_TYPE_PODCAST;
							}
						}
					}
					// The goto and download items depend on the service, so the options menu is
					// rebuilt.
					supportInvalidateOptionsMenu();
					// Resumes the blinking time text when the shown track is the paused current
					// item.
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == PlaybackState.Paused)) {
						AudioItem item = playlist.getCurrentItem();
						if ((item != null) && item.isSameItem(audioService.getCurrentItem())) {
							startBlinking();
						}
					}
				} else {
					// With no playlist of its own, the screen adopts the service's podcast
					// playlist only when the recorded activity class equals this class or occurs
					// inside its name; otherwise it returns here.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == PLAYER_TYPE_PODCAST)) {
						String className = Podcast4900_Episode.this.getClass().getName();
						if (!className.equals(servicePlaylist.activityClassName) && !className.contains(servicePlaylist.activityClassNameFragment)) {
							return;
						}
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the service connection is lost; the stale reference is dropped and the bound
		// flag is cleared.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Selects the cache file and shows the shown track's cache status. It restores the saved
	 * position unless the audio service is live on this track, then refreshes the download items.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();

			// Set even when the reference is null, so onStop still unbinds.
			cacheServiceBound = true;

			if (audioCacheService != null) {

				audioCacheService.selectFile(CACHE_FILENAME);

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheState(item.uri);
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
							// When the audio service is on this track, syncWithAudioService
							// supplies the live position instead of the saved one.
							if (!isCurrentPlaylist || (audioService.currentTrackIndex != trackIndex)) {
								restoreSavedProgress(item.uri);
							}
						} else {
							restoreSavedProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * True when the service holds this screen's playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Adds the requirement that the service's current track is the shown index.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Returns "" without a playlist or when trackIndex names no item. Callers matching broadcast
	 * URIs also require a non-empty URI, so "" never matches.
	 */
	private String getCurrentUri() {
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.uri : "";
	}

	/**
	 * Null or empty names never match, so an empty getCurrentUri never counts as the current file.
	 */
	private boolean isCurrentFile(String fileName) {

		return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentUri());
	}

	/**
	 * Returns false without the cache service. Otherwise any status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING allows a download; for example NONE or CANCELLED return true.
	 */
	private boolean canDownload(String uri) {

		boolean result = false;

		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			result = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
		}

		return result;
	}

	/**
	 * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
	 */
	private boolean isDownloading(String uri) {
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getStatus(uri);
			result = (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
		}

		return result;
	}

	/**
	 * Acts only for the active track. It records PAUSED in the cache before sending the PAUSE
	 * intent to the audio service.
	 */
	private void pausePlayback() {
		
		if (audioService != null && playlist != null) {
			boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrackActive = (currentPlaylist && (audioService.currentTrackIndex == trackIndex));
			if (isCurrentTrackActive) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
				}
				startService(new Intent("com.mivorio.dev137436.app258891.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	/**
	 * Puts the bar and the elapsed text back to zero; used when playback stops or belongs to
	 * another track.
	 */
	private void resetPlaybackProgress() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private Handler handler = new Handler();
	/**
	 * Polls the service once a second while it plays, copying the position to the bar and elapsed
	 * text when the shown track is active. It reposts itself only while playing, so pausing ends
	 * the loop until syncWithAudioService posts it again, and a null seekBar after onStop also
	 * ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrackActive = (samePlaylist && (audioService.currentTrackIndex == trackIndex));
					if (isCurrentTrackActive) {
						int position = audioService.getPosition();
						// Zero or negative positions are shown as 0:00.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(FormatUtils.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * STOPPED and READY clear the status line, and any other state shows its label from getLabel.
	 */
	private void setStatusState(CacheItem.CacheState state) {

		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY)) ? "" : state.getLabel(this));
		}
	}

	/**
	 * Writes free text to the same status line; the next setStatusState call overwrites it.
	 */
	private void setStatusMessage(String message) {

		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Shows either play or pause, and points a tap on the buttons area at the matching action:
	 * pause while playing, play otherwise.
	 */
	private void updatePlaybackControls(boolean isPlaying) {

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Copies service state onto the seek bar and buttons. With a known duration and the shown
	 * track active, the bar's max, position and total come from the service, and polling starts if
	 * it is playing; otherwise the position is the cache's saved progress. Does nothing without a
	 * seek bar or a service.
	 */
	private void syncWithAudioService() {

		// Always refetched, because onStop clears the cached reference.
		seekBar = findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {

			boolean currentPlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrackActive = (currentPlaylist && (audioService.currentTrackIndex == trackIndex));

			if (audioService.hasDuration() && isCurrentTrackActive) {

				// Set the maximum value for the SeekBar
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int totalTime = audioService.getDuration();
				if (totalTime > 0) {
					setTotalTimeText(FormatUtils.formatTime(totalTime));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {

				// For an inactive track, saved progress is shown; a saved value of 0, or none,
				// shows 0:00.
				AudioItem activeItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if ((audioCacheService != null) && (activeItem != null)) {
					int position = audioCacheService.getProgress(activeItem.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					// Without the cache service or an item, the bar goes to zero but the time text
					// is left as it was.
					seekBar.setProgress(0);
				}
			}
			// Reattached on every sync, so user drags always reach seekBarChangeListener.
			seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

			boolean isPlaying = isCurrentTrackActive && audioService.isPlaying();

			updatePlaybackControls(isPlaying);
		}
	}

	/**
	 * Posts the blink task once after BlinkRunner's interval. The running flag prevents a second
	 * post while one is already active.
	 */
	private void startBlinking() {

		if (blinkRunner != null) {
			if (!blinkRunner.running) {
				blinkRunner.handler.postDelayed(blinkRunner.task, blinkRunner.interval);
				blinkRunner.running = true;
			}
		}
	}

	/**
	 * Needs currentTimeText to have been found. It removes pending blink ticks and forces the text
	 * visible.
	 */
	private void stopBlinking() {

		if ((blinkRunner != null) && (currentTimeText != null)) {
			blinkRunner.handler.removeCallbacks(blinkRunner.task);
			blinkRunner.running = false;
			currentTimeText.setVisibility(View.VISIBLE); // Don't leave it invisible
		}
	}

	// Toggles the current time text while playback is paused
	private BlinkRunner blinkRunner = new BlinkRunner(new Runnable() {
		// Each tick applies blinkVisible and then inverts it, so successive ticks alternate
		// between shown and hidden.
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * STREAM until onStart reads the preference.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * A value of -1 means no track is shown; showTrack sets it only to an index that has an item.
	 */
	private int trackIndex = -1;
	private boolean showShareOption = true;

	/**
	 * Shows the cache service's current status for uri, and does nothing while the service is
	 * unbound.
	 */
	private void updateCacheState(String uri) {

		if (audioCacheService != null) {
			setStatusState(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Only positive saved positions are applied, so a zero or missing value leaves the bar where
	 * it is.
	 */
	private void restoreSavedProgress(String uri) {

		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatTime(progress));
				}
			}
		}
	}

	/**
	 * Fills the episode views for index and records it as trackIndex. It then restores the cache
	 * status and saved position, sets the duration, updates the menus, and mirrors the service's
	 * playback state. An index with no item changes nothing.
	 */
	private void showTrack(int index) {

		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {

				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String dateText = "";
				// Parsed dates are shown relative to now, with minute resolution and abbreviated
				// units; an unparseable pubDate is shown as it is.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date date = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.pubDate;
					}
				}
				String artist = "";

				TextView tv = findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}

				tv = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shown one-based, so index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(trackText);
						tv.setVisibility(View.VISIBLE);
					}
				} else if (tv != null) {
					tv.setVisibility(View.GONE);
				}

				tv = findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (tv != null) {
						tv.setText(dateText);
						tv.setVisibility(View.VISIBLE);
					}
				} else if (tv != null) {
					tv.setVisibility(View.GONE);
				}

				tv = findViewById(R.id.description_text);
				if (tv != null) {
					if (description != null) {
						tv.setText(description);
					} else {
						tv.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				tv = findViewById(R.id.artist_text);
				// With artist set to the empty string above, this takes the else branch and hides
				// the heading, divider and text.
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(artist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Cache status and saved position are applied first; in the Playing state below,
				// syncWithAudioService then overrides them with live values.
				updateCacheState(item.uri);
				restoreSavedProgress(item.uri);

				// Set the duration
				if (item.durationSeconds > 0) {
					// For example, 90 seconds sets the max to 90000. A zero duration keeps the
					// previous max and total text.
					setTotalTimeText(FormatUtils.formatDuration(item.durationSeconds));
					if ((getSeekBar() != null)) {
						seekBar.setMax(item.durationSeconds * 1000);
					}
				}

				updateGotoTrackItem();
				updateDownloadMenuItems();

				// Mirrors the service state onto the status line and blink, with the same four
				// branches that AudioServiceReceiver uses for STATE_CHANGED.
				if (audioService != null) {
					updatePlaybackControls(audioService.isPlaying());
					PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Playing) {
						syncWithAudioService();
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						startBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetPlaybackProgress();
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if ((track != null) && track.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isDownloaded(track.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
			}
		}
	}

	/**
	 * Starts the shown track. Local or unsupported items play directly. Streamable downloadable
	 * items play from the cache when downloaded, stream in STREAM mode, or else download with
	 * autoplay. Items that match none of these branches do nothing.
	 */
	private void playByMode(PlayMode mode) {

		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {

			if (audioService != null) {

				// Skipped while unbound; onServiceConnected later reconciles the playlists after
				// startPlaybackService binds.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_PODCAST;
				audioService.setPlaybackEnabled(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {

				if (item.isLocal() || item.isUnsupported()) {

					Intent intent = new Intent("com.mivorio.dev137436.app258891.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev137436.app258891.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev137436.app258891.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
					// The current bar position becomes both the SEEK_TO extra and the saved
					// progress, so playback starts where the bar shows.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.mivorio.dev137436.app258891.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startPlaybackService(intent);

				} else if (!item.isStreamDisabled() && item.isDownloadable()) {

					if (audioCacheService != null) {

						if (audioCacheService.isDownloaded(item.uri)) {

							Intent intent = new Intent("com.mivorio.dev137436.app258891.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev137436.app258891.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev137436.app258891.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev137436.app258891.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// The label is STREAMING if the service is already streaming this
							// file, and PLAYING otherwise.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreamingActive()) {
								setStatusState(CacheItem.CacheState.STREAMING);
							} else {
								setStatusState(CacheItem.CacheState.PLAYING);
							}
							startPlaybackService(intent);

						} else if (mode == PlayMode.STREAM) {

							Intent intent = new Intent("com.mivorio.dev137436.app258891.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev137436.app258891.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev137436.app258891.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.mivorio.dev137436.app258891.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.uri, seekPosition);
							// The opposite choice: PLAYING if the service already plays this file
							// locally, and STREAMING otherwise.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlaybackActive()) {
								setStatusState(CacheItem.CacheState.PLAYING);
							} else {
								setStatusState(CacheItem.CacheState.STREAMING);
							}
							startPlaybackService(intent);

						} else if (canDownload(item.uri)) {
							// Download path: saves the position first, then queues a download
							// whose true third argument matches the autoplay case handled by
							// AudioCacheServiceReceiver.
							String uri = item.uri;
							if ((uri != null) && (uri.length() > 0)) {

								if (NetworkUtil.isStorageAvailable()) {
									audioCacheService.setProgress(item.uri, getSeekPosition());
									// A false return means the download did not start, and the
									// user is told with a toast.
									if (!audioCacheService.download(uri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Downloadable items are not played without the cache service, so the user
						// is told it cannot be reached.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Visible only when the service plays this playlist and its current index differs from the
	 * shown track. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean canShow = ((audioService != null) && (trackIndex != -1) && isPlaylistActive() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex)));
			if (visible != canShow) {
				gotoTrackItem.setVisible(canShow);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete visibility from the cache status. Items change
	 * only when their visibility differs, and one invalidate covers all changes; with no service
	 * or playlist, every visible item is hidden.
	 */
	private void updateDownloadMenuItems() {

		boolean menuChangeRequired = false;

		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemoteFile = (item != null) && item.isDownloadable() && !audioCacheService.isDownloaded(uri);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = isRemoteFile && canDownload(uri);
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					menuChangeRequired = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = isRemoteFile && (audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING);
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuChangeRequired = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentUri());
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					menuChangeRequired = true;
				}
			}
		} else {
			if (downloadItem != null  && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChangeRequired = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChangeRequired = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChangeRequired = true;
			}
		}

		if (menuChangeRequired) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Handles byte-level download progress, cancellation and errors, but only for the shown uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app258891.FileDownloader.broadcast.PROGRESS".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app258891.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app258891.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows done and total bytes, and the bar is
					// scaled through toProgressUnits and hides once progress reaches max. With a
					// total of 0, only the byte count is shown.
					if (totalBytes > 0) {
						setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = FormatUtils.toProgressUnits(progressBytes);
						int max = FormatUtils.toProgressUnits(totalBytes);

						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);	
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// Menu visibility is recomputed from the cache status on each progress event.
					updateDownloadMenuItems();
				}

			} else if ("com.mivorio.dev137436.app258891.FileDownloader.broadcast.CANCELLED".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					
					setStatusState(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);	
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
				
			} else if ("com.mivorio.dev137436.app258891.FileDownloader.broadcast.ERROR".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {

					// A non-empty message is shown inside error_message; otherwise the generic
					// ERROR label is shown.
					String message = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message,message));
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);	
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}

	/**
	 * Mirrors playback broadcasts from the audio service onto the screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev137436.app258891.broadcast.STATE_CHANGED".equals(action)) {

				String newState = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app258891.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app258891.extra.CURRENT_ITEM");

				// Applies only to podcast playback of this screen's track: the playlist's current
				// index must be the shown index, and the broadcast item must be that current item.
				// Anything else resets the controls to not playing.
				if (playerType == PLAYER_TYPE_PODCAST && (playlist != null) && (item != null) && (playlist.getCurrentIndex() == trackIndex) && item.isSameItem(playlist.getCurrentItem())) {
					
					PlaybackState state = PlaybackState.valueOf(newState);
					updatePlaybackControls(state == PlaybackState.Playing);
					
					if (state == PlaybackState.Playing) {

						syncWithAudioService();
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
						
					} else if (state == PlaybackState.Paused) {
						
						startBlinking();
						setStatusState(CacheItem.CacheState.PAUSED);
						
					} else if (state == PlaybackState.Stopped) {
						
						resetPlaybackProgress();
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
						
					} else if (state == PlaybackState.Preparing) {
						
						stopBlinking();
						
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if ((track != null) && track.isDownloadable() && ((audioCacheService == null) || !audioCacheService.isDownloaded(track.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					// Goto-track visibility is refreshed only when playback starts.
					if (PlaybackState.valueOf(newState) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					
					// Another track or player is active, so this screen shows a stopped state.
					resetPlaybackProgress();
					updatePlaybackControls(false);
					stopBlinking();
				}
			} else if ("com.mivorio.dev137436.app258891.broadcast.POSITION_CHANGED".equals(action)) {
				
				String file = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILE");
				// Seek broadcasts for the shown file update the bar and also store the position as
				// saved progress.
				if (isCurrentFile(file)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app258891.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(FormatUtils.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(file, seekPosition);
					}
				}
			} else if ("com.mivorio.dev137436.app258891.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// Now-playing text is not shown on this screen

			} else if ("com.mivorio.dev137436.app258891.broadcast.TRACK_CHANGED".equals(action)) {
				
				// The local trackIndex shadows the field, so the comparison names the field
				// explicitly. An index of -1, or one with no item, leaves the screen unchanged
				// through showTrack.
				int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app258891.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast4900_Episode.this.trackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev137436.app258891.broadcast.ERROR".equals(action)) {
				
				// The error label is shown only while the service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts; apart from LOADED, each one is acted on only for the shown
	 * uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// LOADED for this cache file means statuses are available, so the download items are
			// recomputed.
			if ("com.mivorio.dev137436.app258891.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILENAME");
				if ((filename != null) && filename.equals(CACHE_FILENAME)) {
					updateDownloadMenuItems();
				}
				
			} else if ("com.mivorio.dev137436.app258891.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {
					updateDownloadMenuItems();
				}
				
			} else if ("com.mivorio.dev137436.app258891.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app258891.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: hide the progress bar,
				// refresh the items, then either start playback or mark the file downloaded.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {	

					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);	
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenuItems();

					// Before playback starts, the service position is stored together with the new
					// status. A position of -1 means the service is not on this track, so only the
					// status is stored.
					if (intent.getBooleanExtra("com.mivorio.dev137436.app258891.extra.AUTOPLAY", false)) {

						// Playback of the cached file is started with the shown index through
						// startPlaybackService, which also binds when needed.
						Intent play = new Intent("com.mivorio.dev137436.app258891.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusState(CacheItem.CacheState.PLAYING);
						if ((audioCacheService != null) && (playlist != null)) {
							int audioPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
							if (audioPosition != -1) {
								audioCacheService.setProgressStatus(fromUri, audioPosition, CacheItem.CacheState.PLAYING);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
							}
						}

						play.putExtra("com.mivorio.dev137436.app258891.extra.TRACK_INDEX", Podcast4900_Episode.this.trackIndex);
						play.putExtra("com.mivorio.dev137436.app258891.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
						startPlaybackService(play);

					} else {
						// Without autoplay the status becomes DOWNLOADED, again keeping the live
						// position when the service is on this track.
						setStatusState(CacheItem.CacheState.DOWNLOADED);
						if ((audioCacheService != null) && (playlist != null)) {
							int audioPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
							if (audioPosition != -1) {
								audioCacheService.setProgressStatus(fromUri, audioPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}

			} else if ("com.mivorio.dev137436.app258891.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(getCurrentUri()))) {

					String cacheStatus = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.STATUS");
					if (cacheStatus != null) {

						// The STATUS extra is parsed as a CacheState name, and both the status
						// line and the menu items follow it.
						CacheState status = CacheState.valueOf(cacheStatus);
						setStatusState(status);

						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app258891.AudioCache.broadcast.DELETED".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {	

					// The deleted notice stays for 4.5 seconds. After that, the status line falls
					// back to PLAYING or PAUSED from the service, or else to the cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusState(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null) {
									setStatusState(audioCacheService.getStatus(getCurrentUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast4900_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}

			} else if ("com.mivorio.dev137436.app258891.AudioCache.broadcast.CANCELLED".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {	
					
					// Cancellation shows the CANCELLED label and lets the download entries
					// reappear through the menu update.
					setStatusState(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
				
			} else if ("com.mivorio.dev137436.app258891.AudioCache.broadcast.ERROR".equals(action)) {
				
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUri())) {

					// Same handling as FileDownloaderReceiver's error branch, but the progress bar
					// is left as it is.
					String message = intent.getStringExtra("com.mivorio.dev137436.app258891.extra.ERROR_MESSAGE");
					if ((message != null) && (message.length() > 0)) {
						setStatusMessage(context.getString(R.string.error_message,message));
					} else {
						setStatusState(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
		}
	}
}
