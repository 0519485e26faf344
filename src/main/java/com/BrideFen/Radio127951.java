/*
 * Shows a radio playlist as a scrolling list and lets the user play, pause, stop and browse its
 * tracks through a bound AudioService. The playlist is either built at once from resource arrays
 * or, when those arrays mark it expandable, loaded, expanded and saved by the
 * Radio127951_PlaylistManager service, which replies with broadcasts. Three receivers registered
 * in onStart and dropped in onStop bring playback, ringtone and playlist events back to the
 * screen. The fields playlist and audioService are shared by nearly every method, and most actions
 * first check that the service is playing this same playlist. Track info is fetched in the
 * background behind a progress dialog, then shown in a second dialog whose contents survive
 * rotation through the saved instance state.
 */
package com.BrideFen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BrideFen.AudioService.PlaybackState;
import com.BrideFen.CacheItem.CacheState;
import com.BrideFen.Playlist.AdvanceMode;
import com.BrideFen.Playlist.AdvanceReason;
import com.BrideFen.Playlist.RepeatMode;
import com.BrideFen.Playlist.ShuffleMode;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * List screen for one radio playlist; it is also the click listener for the transport buttons,
 * which onClick tells apart by view id.
 */
public class Radio127951 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean enableLogging = true;
	private static ActionBarHelper.ThemeResolver actionBarHelper = new ActionBarHelper.ThemeResolver();
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, filled by the metadata callbacks in onPrepareDialog,
	 * written out in onSaveInstanceState and read back in onCreate so the dialog can be rebuilt
	 * after a restart.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while the getting-info dialog is up, and a
	 * restored non-null value tells onCreate that this dialog was showing.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * True when the resource arrays mark the playlist as expandable; the playlist then comes from
	 * the manager service's broadcasts rather than being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state; the first place to see both a playlist and a
	 * bound service may start track 0, then clears it so that happens once.
	 */
	private boolean needsInitialLoad;
	private boolean retainingConfig;
	/**
	 * List scroll state held between onRestoreInstanceState and onResume, where it is applied once
	 * and then set back to null.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it
	 * once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list row positions to get playlist indices, and subtracted when scrolling to the
	 * service's current track.
	 */
	private int listOffset;
	private Playlist playlist;
	private CacheSession loadTask;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageView albumArt;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * 0xffffffff marks that no color has been chosen yet; onCreate swaps it for the theme value
	 * from ActionBarHelper.
	 */
	int actionBarColor = 0xffffffff;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One reused Toast, so a new message replaces the text of the last one instead of waiting in a
	 * queue behind it.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart checks both so a bind still in flight is not requested twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * Flipped on every blinker tick to flash the time text while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to post dialog changes so they run after onPrepareDialog has
	 * returned.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The stub is filled with the radio controls layout, so the transport buttons and title
		// view below exist only after inflate.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout
			// and are not renamed to the stub's id.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			// If inflation gives no view, the empty slot is hidden instead of taking space.
			if (stubView == null)
				stub.setVisibility(View.GONE);
			else
			{
				TextView titleView = (TextView) stubView.findViewById(R.id.track_title);
				
				if (titleView != null)
				{
					// A color that ColorParser rejects is ignored, leaving the title with the
					// color from its layout.
					try
					{
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException iae)
					{
						// ignore
					}
				}
			}
		}

		// Each button is looked up only if not already held, and a missing button is simply
		// skipped.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Still holding the 0xffffffff marker means nothing has set a color, so the theme value is
		// taken.
		if (actionBarColor == 0xffffffff)
			actionBarColor = ActionBarHelper.getThemeId(this);
		
		ActionBar bar = getSupportActionBar();
		
		if (bar != null)
		{
			ActionBarHelper.setupActionBar(bar, false, actionBarHelper.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, bar, actionBarColor);
		}

		ListView listView = getListView();
		// Rows get a long-press menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(listView);

		boolean isDialogShowing = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			// A saved trackInfoItem means the getting-info dialog was up when the activity was
			// torn down.
			if (trackInfoItem != null)
				isDialogShowing = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// Puts the saved title back on screen at once, before the service is bound again.
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); 
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start may autoplay; a restore keeps whatever the service is doing.
		needsInitialLoad = savedInstanceState == null;

		// If the manager service is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made here.
		if (!Radio127951_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio127951_track_types, R.array.Radio127951_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A saved playlist file is reused if it is at most 86400000 ms, that is 24 hours,
				// old; restoring a track info dialog sets the limit to 0.
				long maxAgeMillis = 86400000L;
				
				if (showingTrackInfo || isDialogShowing)
					maxAgeMillis = 0L;
				
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Non-expandable case: the playlist is built at once from the four resource
				// arrays, with the stored shuffle order, repeat off and this class as owner, and
				// the list is filled without waiting.
				playlist = new Playlist.PlaylistBuilder(this)
							.setName("Radio127951/radio_playlist_510201_378700_127951")
							.loadFromResources(this, R.array.Radio127951_track_files, R.array.Radio127951_track_titles,
									 R.array.Radio127951_track_descriptions, R.array.Radio127951_track_types)
							.setAdvanceMode(AdvanceMode.AUTOMATIC)
							.setShuffleMode(getPlayOrder())
							.setRepeatMode(RepeatMode.OFF)
							.setOwner(getClass().getName())
							.build();

				populateList(listView);
			}
		}
		else
		{
			// While the manager is busy, only a fresh start re-reads expandability; a restore
			// keeps the flags read from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio127951_track_types, R.array.Radio127951_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion in progress shows the spinner; if the menu is not ready yet,
			// showProgress records the request for later.
			if (Radio127951_PlaylistManager.isExpanding(this))
				showProgress();
		}
		
		// Volume keys then change the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
		// Display rotation is recorded at creation time, or left at -1 when no display is
		// returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
			lastRotation = display.getRotation();
	}

    @Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		
		ActionBarHelper.refreshTheme(getSupportActionBar(), actionBarColor);

		// Play mode is re-read from preferences on every start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
		// serviceConnection.onServiceConnected, which sets serviceBound.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.BrideFen.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers live from onStart to onStop, so broadcasts reach this screen only while it is
		// visible; the null check keeps a receiver from being registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BrideFen.broadcast.STATE_CHANGED");
			filter.addAction("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.BrideFen.broadcast.POSITION_CHANGED");
			filter.addAction("com.BrideFen.broadcast.TRACK_CHANGED");
			filter.addAction("com.BrideFen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BrideFen.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.BrideFen.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.BrideFen.Radio127951.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// If the service is already bound this refreshes the controls now; otherwise
		// onServiceConnected will do it.
		updateNowPlaying();
	}
	
    @Override
	protected void onRestart()
	{
		super.onRestart();
		
		// After a stop, the manager's status decides what follows: EXPANDED runs the expansion
		// again, SAVED reloads the file with a 24 hour limit, any other status does nothing.
		if (playlistExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio127951_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

    @Override
	protected void onResume()
	{
		super.onResume();
		
		// The scroll state is applied once, after the adapter has rows, and then dropped so a
		// later resume does not jump back.
		if (listState != null)
		{
            getListView().onRestoreInstanceState(listState);
            listState = null;
		}
		
		ActivityTracker.onResume(this);
	}
	
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
    @Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		// The scroll position and playlist state are saved here, since the process may be killed
		// at any time after pause.
		savePosition();
		// Cleared on every pause; onRetainNonConfigurationInstance sets it again when a
		// configuration change follows.
		retainingConfig = false;
	}

    @Override
    protected void onUserLeaveHint()
    {
    	AudioService service = audioService;
    }
    
    @Override
	protected void onStop()
	{
		super.onStop();
		
		// Writes the playlist unless the manager is already saving or expanding it, so no second
		// request is queued on top of one in progress.
		if (playlistExpandable && !Radio127951_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		// The cache sync task is cancelled so it stops going through the playlist once the screen
		// is hidden.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both binding flags are cleared so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes setTrackTitle and the state receiver look them up again after
		// restart; hideProgress also cancels any pending spinner request.
		titleView = null;
		seekBar = null;
		hideProgress();
		
		ActivityTracker.onStop(this);
	}

    @Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;

		// A running info fetch is cancelled so its callback does not show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
    	
    	// The album art drawables are detached before the view reference is dropped.
    	if (albumArt != null)
    	{
    		albumArt.setImageDrawable(null);
    		albumArt.setBackgroundDrawable(null);
    		albumArt = null;
    	}
	}

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
        // The list state is kept in the field as well as the bundle, ready for onResume.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
    	if (trackInfoItem != null)
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);

    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	// The scroll offset of the info dialog is saved only while that dialog is up and its view
    	// exists; otherwise the last stored value is written.
    	if (showingTrackInfo && trackInfoView != null)
    	{
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		
    		if (scrollView != null)
    		{
    			trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);   
    		}
    	}    	
    	
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
    	super.onRestoreInstanceState(outState);
        listState = outState.getParcelable("listState");
    }
    
	private void expandPlaylist()
	{
		// Sends EXPAND to the manager with the resource array ids and file name; its result comes
		// back as PLAYLIST_EXPANDED in PlaylistManagerReceiver.
		Intent intent = new Intent("com.BrideFen.Radio127951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio127951_PlaylistManager.class);

		// An empty playlist with the same name, modes and owner is given to the manager as its
		// current playlist before the service is started, so the manager fills this instance.
		Playlist expanded = new Playlist.PlaylistBuilder(this)
									.setName("Radio127951/radio_playlist_510201_378700_127951")
									.setAdvanceMode(AdvanceMode.AUTOMATIC)
									.setShuffleMode(getPlayOrder())
									.setRepeatMode(RepeatMode.OFF)
									.setOwner(getClass().getName())
									.build();

		// If the builder returns nothing, a toast is shown and the list is filled from whatever
		// playlist is held.
		if (expanded != null)
		{
			Radio127951_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILES_RES_ID", R.array.Radio127951_track_files);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio127951_track_titles);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio127951_track_descriptions);
			intent.putExtra("com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio127951_track_types);			
			intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127951_playlist.json");
			intent.putExtra("com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
		}
	}

	private void populateList(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter; later calls only swap its playlist, keeping the
			// list view and its listeners.
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio127951));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// Restores the position written by savePosition; with nothing saved it starts at row 0
			// with no offset.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int savedIndex = prefs.getInt("listIndex", 0);
				int savedTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(savedIndex, savedTop);
			}

			// Initial autoplay needs the playlist and the service together, and runs at most once
			// per fresh start.
			if (needsInitialLoad && playlist != null && audioService != null) {						
				boolean isCurrentPlaylist = playlist.matches(audioService
						.getPlaylist());
				
				// Since && binds tighter than ||, track 0 plays when the service is stopped, or
				// when it is paused on a different playlist; paused on this playlist leaves it
				// paused.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
					playTrack(0);
				
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * Marks the index as current in the local playlist, then hands the whole playlist to the
	 * service and starts play at that index by intent.
	 */
	private void playTrack(int index) {		
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is read through the list adapter at the same index; a null item means nothing
		// is sent to the service.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.BrideFen.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes updateNowPlaying look it up again and write the new title.
			titleView = null;
			
			// Binding with the play intent also starts playback if the service was not bound; once
			// connected, the callback updates the screen.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Example: with listOffset 0, tapping row 3 plays playlist index 3; a negative result is
        // ignored.
        int targetIndex = listOffset + position;
    
        if (targetIndex >= 0)
            playTrack(targetIndex);
    	
        super.onListItemClick(l, v, position, id);
    }
	
	/**
	 * Applies the repeat mode to the service and the local playlist, stores its name under
	 * REPEAT_MODE for the repeat toggle in onClick, and toasts only a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.setRepeatMode(mode);

		SharedPreferences prefs;
		prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's own playlist, which may be
	 * a different object, and stores it under PLAYLIST_MODE for getPlayOrder.
	 */
	private void setPlayOrder(ShuffleMode mode, String toastMessage) {
		if (playlist != null)
			playlist.setShuffleMode(mode);

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (audioPlaylist != null)
			audioPlaylist.setShuffleMode(mode);

		SharedPreferences prefs;
		prefs = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The stored name wins, then the local playlist's mode, then the service's, then SEQUENTIAL; a
	 * stored name must match a ShuffleMode constant, as valueOf throws otherwise.
	 */
	private ShuffleMode getPlayOrder() {
		String stored = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		ShuffleMode mode = stored != null ? ShuffleMode.valueOf(stored) : null;

		if (mode == null) {
			if (playlist != null)
				mode = playlist.getShuffleMode();
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top; for example, row 12 scrolled
	 * 30 pixels up gives listIndex 12 and listTop -30, which populateList passes to
	 * setSelectionFromTop.
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					// Playback state and current index are stored too, if a playlist exists.
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action provider is set up only when shareMenuEnabled is on, which it is not by
        // default; otherwise the share item is removed from the menu.
        if (shareMenuEnabled)
        {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null)
			{
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                
                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
			}
        }
        else
        	menu.removeItem(R.id.share);
        
        // The default menu is added after the radio items, so its entries follow them.
        inflater.inflate(R.menu.default_options_menu, menu);

    	// The refresh item is kept only when a refresh is possible; a spinner asked for before the
    	// menu existed is shown now that the item is known.
    	if (needRefreshAction)
    	{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				showProgress();
    	}
    	else
    	{
    		refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
    	}

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean success = super.onPrepareOptionsMenu(menu);
		return success;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// value records whether this switch handled the item; if not, ActionBarHelper and then the
		// superclass get a chance.
		boolean value = false;
		int itemId = item.getItemId();
		
		switch (itemId)
		{
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				
				value = true;
				break;
			
	    	case R.id.refresh:
	    	{
				savePosition();
				expandPlaylist();
				value = true;
				break;
	    	}

			case R.id.share:
			{
				startActivity(buildShareIntent());
				value = true;
				break;
			}

			case R.id.shuffle_mode_on:
				// Shuffle items leave value false, so the selection still reaches ActionBarHelper
				// and the superclass after the mode is changed.
				setPlayOrder(ShuffleMode.SHUFFLE, null);
				value = false;
				break;

			case R.id.shuffle_mode_off:
				setPlayOrder(ShuffleMode.SEQUENTIAL, null);
				value = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					value = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					value = true;
				}

				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					value = true;
				}

				break;
				
			// Scrolls to the service's current track only when it is playing this playlist and the
			// index is valid; example: index 7 with offset 0 selects row 7, and any other case
			// shows the no-current-track toast.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService service = audioService;
					if (isPlaylistCurrent() && playlist.isValidIndex(service.getPlaylist().getCurrentIndex()))
					{
						getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
						value = true;
						break;
					}
				}
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				value = true;
				break;
		}

		if (value || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item))
			return true;
		
		return false;			
	}

	private boolean isPlaylistCurrent() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
        super.onCreateContextMenu(menu, v, menuInfo);
        // Menu item ids carry the row position and group ids carry the action;
        // onContextItemSelected adds listOffset back to find the track.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(pos))
        {
        	AudioItem item = playlist.getItem(pos);
        	
        	if (item != null)
        	{
				menu.setHeaderTitle(item.getTitle());
				// Group 6 opens track info; groups 1 to 4 below are ringtone, notification, alarm
				// and share, each shown only when its flag is on.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	}
        	else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a device with telephony, as reported by
			// isPhoneCapable.
			if (ringtoneEnabled && isPhoneCapable())
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
	}

    @Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean success = false;

		// An item id of -1 carries no row and goes straight to the superclass.
		if (item.getItemId() != -1)
		{
			int index = listOffset + item.getItemId();

			switch (item.getGroupId()) {
			// Each sound type checks its enable flag again before calling setRingtone.
			case 1:
				if (ringtoneEnabled)
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				
				break;
				
			case 2:
				if (notificationEnabled)
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				
				break;

			case 3:
				if (alarmEnabled)
					setRingtone(index, RingtoneManager.TYPE_ALARM);
				
				break;
				
			// Sharing builds a plain-text send intent from the chosen track; an empty text falls
			// back to the app title.
			case 4:
				// Share item
				if (shareEnabled)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						
						if (audioItem != null)
						{
							String shareText = buildShareText(audioItem);
							
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarColor));
							
					        intent = new Intent(Intent.ACTION_SEND);
					        intent.setType("text/plain");
					        intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();					
			        
			        if (intent != null)
			        	startActivity(intent);
				}
				
				break;
				
			// Only stores the item and shows the getting-info dialog; onPrepareDialog starts the
			// fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null)
					{
						audioItem.getSource().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACKINFO);
					}
				}
				
				break;
				
			// Group 11 downloads and autoplays, group 12 downloads only; live streams and items
			// that are not downloadable are skipped. A bound cache service is called directly,
			// otherwise a DOWNLOAD intent starts AudioCacheService.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
					{
						if (cacheService != null)
							cacheService.downloadFile(audioItem.getUri(), false, true);
						else
						{
							Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.BrideFen.extra.AUTOPLAY", true);
				
							this.startService(intent);
						}
					}
				}
				
				break;
				
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream())
					{
						if (cacheService != null)
							cacheService.downloadFile(audioItem.getUri(), false, false);
						else
						{
							Intent intent = new Intent("com.BrideFen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.BrideFen.extra.AUTOPLAY", false);
				
							this.startService(intent);
						}
					}
				}
				
				break;
				
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
						cacheService.cancelDownload(audioItem.getUri());
				}
				
				break;
				
			case 14:
				playTrack(index);
				break;
				
			case 15:
				playTrack(index);
				break;
				
			// Pause, like stop below, is sent only when the row is the current track of the
			// playlist the service is playing.
			case 16:
			{
				boolean doSetPlaylist = false;
				
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					doSetPlaylist = true;

				if (doSetPlaylist)
				{
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case 17:
			{
				boolean doSetPlaylist = false;
				
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					doSetPlaylist = true;

				if (doSetPlaylist)
				{
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
                    
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			// Resets playback progress: the service position is reset when the row is its current
			// track, and the cache entry's progress is set to 0; the list is redrawn if either was
			// done.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean doSetPlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if (doSetPlaylist)
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.resetPosition();
					}

					boolean changeSuccess = false;
					
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getTrackUri(index), 0);
						changeSuccess = true;
					}
					else if (doSetPlaylist)
						changeSuccess = true;

					if (changeSuccess)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			// Deletes the cached copy, through the bound cache service or through a DELETE intent
			// to AudioCacheService.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					
					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCachedFile(audioItem.getUri());
						else
						{
							Intent intent = new Intent("com.BrideFen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.BrideFen.extra.FROM_URI", audioItem.getUri());
				
							this.startService(intent);
						}
					}
				}
				
				break;

			default:
				return super.onContextItemSelected(item);
			}

			// Any matched group counts as handled, even if its checks let nothing happen.
			success = true;
		}

		if (!success)
			success = super.onContextItemSelected(item);

		return success;
	}

	/**
	 * Dialog ids passed to showDialog and removeDialog; 3 is the progress dialog while info loads,
	 * 2 the dialog that shows it.
	 */
	private static final int DIALOG_GETTING_TRACKINFO = 3;
	private static final int DIALOG_SHOWING_TRACKINFO = 2;
	
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog = null;
    	
    	switch (id)
    	{
    		// Id 0 is built by DialogFactory.
    		case 0:
    			dialog = DialogFactory.create(this);
    			break;

    		// The progress dialog only displays a message; onPrepareDialog starts the actual fetch
    		// each time it is shown.
    		case DIALOG_GETTING_TRACKINFO:
    		{
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			// Cancelling stops the fetch and calls removeDialog, which discards the cached
    			// dialog so the next showDialog builds it again.
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACKINFO);
						}
					}    				
    			});
    			break;
    		}
    		
    		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll position.
    		case DIALOG_SHOWING_TRACKINFO:
    		{
    			if (dialog == null)
    			{
		            LayoutInflater factory = LayoutInflater.from(this);
		            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
		            dialog = new AlertDialog.Builder(this)
		                .setTitle(R.string.track_info_dialog_title)
		                .setView(trackInfoView)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		                {
		                    @Override
		                    public void onClick(DialogInterface dialog, int whichButton)
		                    {
		                        // OK and cancel both clear showingTrackInfo, so a later restore
		                        // does not reopen the dialog.
		                        showingTrackInfo = false;
		                    }
		                })
		                .setOnCancelListener(new DialogInterface.OnCancelListener()
						{

							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false; 								
							}
		                })
		                .create();    				
    			}
    			
    			break;
    		}
    		
    		default:
    			return super.onCreateDialog(id);
    	}
    
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);

    	switch (id)
    	{
			// Picks the fetch for the stored item: asset files use AssetTrackInfoTask on a file
			// descriptor, other non-live items use RemoteTrackInfoTask on the URI, and live
			// streams use ShoutcastInfoTask. Each callback removes the progress dialog, fills the
			// trackInfo fields and shows the info dialog.
			case DIALOG_GETTING_TRACKINFO:
			{
				final AudioItem item = trackInfoItem;
				
				if (item != null)
				{
					if (!item.getSource().isLiveStream())
					{
						final AudioItem trackItem = item;
						trackInfoItem = item;
						
						if (item.isAsset())
						{
							AssetTrackInfoTask assetInfoTask;
							assetInfoTask = new AssetTrackInfoTask(new MetadataListener()
							{
								@Override
								public void onMetadata(TrackMetadata metadata)
								{
									removeDialog(DIALOG_GETTING_TRACKINFO);
									trackInfoItem = null;
									trackInfoTitle = trackItem.getTitle();
									
									// A null metadata result still shows the dialog, with artist,
									// album and year left empty.
									if (metadata != null)
									{
										trackInfoArtist = metadata.getArtist();
										trackInfoAlbum = metadata.getAlbum();
										trackInfoYear = metadata.getYear();
									}
									else
									{
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.getDescription();
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									trackInfoTask = null;
									showDialog(DIALOG_SHOWING_TRACKINFO);
								}								
							});
							
							// The task is stored before it runs so the cancel listener and
							// onDestroy can stop it.
							trackInfoTask = assetInfoTask;
				    		
				            try
				            {
				    			String fileName = item.getUri();
				    			String playlistFolder = playlist != null ? playlist.getFolder() : null;
				    			// Assets live under the playlist folder when one is set; for
				    			// example folder "music" and URI "a.mp3" open "music/a.mp3".
				    			if (playlistFolder != null && !"".equals(playlistFolder))
				    				fileName = playlistFolder + "/" + fileName;
				    			AssetFileDescriptor afd = getAssets().openFd(fileName);
			                    assetInfoTask.execute(afd);
				            }
				            catch (IOException ex)
				            {
								ex.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACKINFO);
											trackInfoItem = null;
											trackInfoTask = null;
											trackInfoTitle = trackItem.getTitle();
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = trackItem.getDescription();
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_SHOWING_TRACKINFO);
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask remoteInfoTask;
							remoteInfoTask = new RemoteTrackInfoTask(new MetadataListener()
							{
								@Override
								public void onMetadata(TrackMetadata metadata)
								{
									removeDialog(DIALOG_GETTING_TRACKINFO);
									trackInfoItem = null;
									trackInfoTitle = trackItem.getTitle();
									
									if (metadata != null)
									{
										trackInfoArtist = metadata.getArtist();
										trackInfoAlbum = metadata.getAlbum();
										trackInfoYear = metadata.getYear();
									}
									else
									{
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.getDescription();
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									trackInfoTask = null;
									showDialog(DIALOG_SHOWING_TRACKINFO);									
								}								
							});
							
							trackInfoTask = remoteInfoTask;
							
						    remoteInfoTask.execute(item.getUri());
						}
					}
					else
					{
						final AudioItem trackItem;
						trackItem = item;
						trackInfoItem = item;
						
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.LocalTrackInfoCallback()
						{
							@Override
							public void onResult(ShoutcastInfo info)
							{
								removeDialog(DIALOG_GETTING_TRACKINFO);								
								trackInfoItem = null;
								
								// ShoutcastInfo.empty() is compared by identity and stands for no
								// data, the same as null.
								if (info != null && info != ShoutcastInfo.empty())
								{
									String nl = System.getProperty("line.separator");
									
									// With a song title the dialog heading becomes the station
									// title, a blank line, then the song, built from the platform
									// line separator.
									if (info.getSongTitle().length() > 0)
										trackInfoTitle = trackItem.getTitle() + nl + nl + info.getSongTitle();
									else
										trackInfoTitle = trackItem.getTitle();									
									
									// A non-zero status gives the online label; the listener
									// counts and bitrate follow, one per line.
									trackInfoShoutcast = (info.getStatus() != 0 ? getString(R.string.metadata_status_online ) : getString(R.string.metadata_status_offline)) +  nl
														    + getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + nl
											      			+ getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + nl
											      			+ getString(R.string.metadata_max_listeners, info.getMaxListeners()) + nl
											      			+ getString(R.string.metadata_bitrate, info.getBitrate());
								}
								else
								{
									trackInfoTitle = trackItem.getTitle();
									trackInfoShoutcast = "";
								}									

								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = trackItem.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;								
								showDialog(DIALOG_SHOWING_TRACKINFO);
							}
						});
						
						trackInfoTask = shoutcastTask;
				    	
				    	shoutcastTask.execute(item.getUri());
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed and a toast shown,
					// both posted to run after this method returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACKINFO);
								Toast.makeText(Radio127951.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				
				break;
			}
			
			// Each of the five sections has a heading, a divider line and a text view; all three
			// are shown only when the value is non-empty, otherwise all three are GONE.
			case DIALOG_SHOWING_TRACKINFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleTextView != null)
					{
						// An empty or missing title is replaced by the no-title string, so the
						// heading is never blank.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}

					View subheading = trackInfoView.findViewById(R.id.artist_heading);
					View subline = trackInfoView.findViewById(R.id.artist_line);
					TextView subtitleTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (subheading != null)
							subheading.setVisibility(View.VISIBLE);
						
						if (subline != null)
							subline.setVisibility(View.VISIBLE);
						
						if (subtitleTextView != null)
						{
							subtitleTextView.setText(trackInfoArtist);
							subtitleTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subheading != null)
							subheading.setVisibility(View.GONE);
						
						if (subline != null)
							subline.setVisibility(View.GONE);
						
						if (subtitleTextView != null)
							subtitleTextView.setVisibility(View.GONE);
					}

					subheading = trackInfoView.findViewById(R.id.album_heading);
					subline = trackInfoView.findViewById(R.id.album_line);
					subtitleTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (subheading != null)
							subheading.setVisibility(View.VISIBLE);
						
						if (subline != null)
							subline.setVisibility(View.VISIBLE);
						
						if (subtitleTextView != null)
						{
							subtitleTextView.setText(trackInfoAlbum);
							subtitleTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subheading != null)
							subheading.setVisibility(View.GONE);
						
						if (subline != null)
							subline.setVisibility(View.GONE);
						
						if (subtitleTextView != null)
							subtitleTextView.setVisibility(View.GONE);
					}

					subheading = trackInfoView.findViewById(R.id.year_heading);
					subline = trackInfoView.findViewById(R.id.year_line);
					subtitleTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (subheading != null)
							subheading.setVisibility(View.VISIBLE);
						
						if (subline != null)
							subline.setVisibility(View.VISIBLE);
						
						if (subtitleTextView != null)
						{
							subtitleTextView.setText(trackInfoYear);
							subtitleTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subheading != null)
							subheading.setVisibility(View.GONE);
						
						if (subline != null)
							subline.setVisibility(View.GONE);
						
						if (subtitleTextView != null)
							subtitleTextView.setVisibility(View.GONE);
					}

					subheading = trackInfoView.findViewById(R.id.shoutcast_heading);
					subline = trackInfoView.findViewById(R.id.shoutcast_line);
					subtitleTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (subheading != null)
							subheading.setVisibility(View.VISIBLE);
						
						if (subline != null)
							subline.setVisibility(View.VISIBLE);
						
						if (subtitleTextView != null)
						{
							subtitleTextView.setText(trackInfoShoutcast);
							subtitleTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (subheading != null)
							subheading.setVisibility(View.GONE);
						
						if (subline != null)
							subline.setVisibility(View.GONE);
						
						if (subtitleTextView != null)
							subtitleTextView.setVisibility(View.GONE);
					}

					subheading = trackInfoView.findViewById(R.id.description_heading);
					subline = trackInfoView.findViewById(R.id.description_line);
					subtitleTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (subheading != null)
							subheading.setVisibility(View.VISIBLE);
						
						if (subline != null)
							subline.setVisibility(View.VISIBLE);
						
						if (subtitleTextView != null)
						{
							subtitleTextView.setText(trackInfoDescription);
							subtitleTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the content
							// height is known and the saved offset can be reached.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							
							if (scroll != null)
							{
								scroll.post(new Runnable() {  
								    @Override
									public void run()
								    {  
								        scroll.scrollTo(0, trackInfoScrollY);
								    }  
								});
							}
						}
					}
					else
					{
						if (subheading != null)
							subheading.setVisibility(View.GONE);
						
						if (subline != null)
							subline.setVisibility(View.GONE);
						
						if (subtitleTextView != null)
							subtitleTextView.setVisibility(View.GONE);
					}
				}				
				
				break;
			}			
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	
	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; if the manager is unavailable the device is
	 * treated as phone capable.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean capable = true;
		
		if (manager != null)
		{
			int type = manager.getPhoneType();
			
			if (type == TelephonyManager.PHONE_TYPE_NONE)
				capable = false;
		}
		
		return capable;
	}

	/**
	 * Needs mounted external storage, a valid index, a track that is not a live stream and, for
	 * ringtones, telephony; only then is SetRingtoneService started with the item, folder and
	 * type. Each failed check shows its own toast.
	 */
	private void setRingtone(int idx, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;
				
				if (item != null)
				{
					if (item.getSource().isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));				
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						// Should only set on phone when ringtone (no telephony
						// available on WiFi tablet)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent svc = new Intent(this, SetRingtoneService.class);
						svc.putExtra("com.BrideFen.SetRingtoneService.AUDIO_ITEM", item);		
						svc.putExtra("com.BrideFen.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						svc.putExtra("com.BrideFen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(svc);
					}					
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String name = ringtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, name);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String name;
		
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return name;
	}

	// Builds the share intent for the current track
	private Intent buildShareIntent()
	{
        // While the service is active the text is "listening to" with the now-playing title,
        // unless it is empty or the no-track string, plus the URI when shareable. Otherwise the
        // playlist's current item is used, and an empty text falls back to the app title.
        Intent intent;
		String shareText = "";
		
		if (audioService != null && audioService.isActive())
		{
			String audioTrackName = audioService.getNowPlayingText();
			
			if (audioTrackName != null && audioTrackName.length() > 0 && !audioTrackName.equals(getString(R.string.no_track)))
				shareText = getString(R.string.listening_to, audioTrackName);

			AudioItem audioItem = audioService.getCurrentItem();
			
			if (audioItem != null && audioItem.isUriShareable())
			{
				if (shareText.length() > 0)
					shareText += " ";

				shareText += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem audioItem = playlist.getCurrentItem();
			shareText = buildShareText(audioItem);
		}
		
		if (shareText.length() == 0)
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, actionBarColor));
		
        intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}
	
	/**
	 * Example: title "T" with album "A" and artist "B" gives "T (A, B)", and title "T" with only
	 * artist "B" gives "T (B)". A shareable URI is appended after a space, and the result is
	 * wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem audioItem)
	{
		String shareText = "";
		
		if (audioItem != null)
		{
			shareText = audioItem.getTitle();

			if (shareText != null && shareText.length() > 0)
			{
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				
				boolean albumPresent = album != null && album.length() > 0;
				boolean artistPresent = artist != null && artist.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;
				
				if (albumPresent || artistPresent || yearPresent)
				{
					shareText += " (";
					
					if (albumPresent)
					{
						shareText += album;
						
						if (artistPresent)
							shareText += ", " + artist;
						
						if (yearPresent)
							shareText += ", " + year;
					}
					else if (artistPresent)
					{
						shareText += artist;
						
						if (yearPresent)
							shareText += ", " + year;
					}
					else if (yearPresent)
						shareText += year;
					
					shareText += ")";
				}

				if (audioItem.isUriShareable())
				{
					if (shareText.length() > 0)
						shareText += " ";

					shareText += audioItem.getUri();
				}
			}
			else
			{
				// With no title the URI stands alone, or the text is empty when there is no URI
				// either.
				String uri = audioItem.getUri();
				
				if (uri != null && uri.length() > 0)
					shareText = audioItem.getUri();
				else
					shareText = "";
			}
		}
		
		return getString(R.string.listening_to, shareText);
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			// Play hands the local playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.BrideFen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.BrideFen.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go to the service when it is playing this playlist; otherwise
				// only the local current index moves and the rows are redrawn.
				if (isPlaylistCurrent())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlaylistCurrent())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// toggle play order
				ShuffleMode mode = getPlayOrder();

				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored order.
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					mode = ShuffleMode.SHUFFLE;
					setPlayOrder(mode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					mode = ShuffleMode.SEQUENTIAL;
					setPlayOrder(mode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// toggle repeat mode
				String storedRepeat = getSharedPreferences("com.BrideFen.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// stored mode or OFF.
				RepeatMode currentRepeat = storedRepeat != null ? RepeatMode.valueOf(storedRepeat) : RepeatMode.OFF;

				switch (currentRepeat)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}
	
	private void showProgress()
	{
		// If the refresh item exists it shows the spinner now; otherwise the request is kept in
		// startProgressWhenReady.
		if (refreshMenuItem != null)
		{
           refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		
		startProgressWhenReady = false;
	}
	
	private void updateNowPlaying()
	{
		String text;
		
		// Updates the title, time and buttons only when the service is playing this playlist;
		// otherwise the screen is left as it is.
		if (audioService != null && isPlaylistCurrent())
		{
			if (audioService.isActive())
			{			
				// The title is written only when titleView has been cleared, which playTrack and
				// onStop do to force a refresh.
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());					
					
				int position = audioService.getPosition();
				
				// A position of -1 shows 0:00.
				if (position != -1)
					text = TimeFormatter.format(position);
				else
					text = "0:00";
				
				setTimeText(text);
				
				// While playing, positionUpdater is scheduled after one second and keeps
				// rescheduling itself.
				if (audioService.isPlaying() && timeView != null)
					timeView.postDelayed(positionUpdater, 1000);
			}
			else
				setTimeText("0:00");
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Shows the pause button while the current playlist is playing, the play button otherwise
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing this playlist; in all other cases play is visible and
		// pause hidden.
		boolean showPause = playing && isPlaylistCurrent();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void stopBlinking()
	{
		// Stops the blinker and leaves the time text visible, since a tick may have hidden it.
		if (blinker != null && timeView != null)
		{
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Service broadcasts are ignored unless the service is playing this activity's
			// playlist.
			if (isPlaylistCurrent()) {
				if ("com.BrideFen.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.BrideFen.extra.STATE");
					intent.getIntExtra("com.BrideFen.extra.PLAYER_TYPE", 0);
					
					// The state extra must name a PlaybackState constant, as valueOf throws
					// otherwise.
					switch (PlaybackState.valueOf(state)) {
						case Preparing:
						{
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						}
	
						case Stopped:
							if (seekBar == null) 
								seekBar = (SeekBar) findViewById(R.id.seekbar);
	
							if (seekBar != null) 
								seekBar.setProgress(0);
							
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							
							// On stop the title is cleared, unless it already holds the no-track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							
							break;
	
						// If the radio is playing then update which song is
						// currently playing.
						case Playing:
							updateNowPlaying();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
	
						case Paused:
							updatePlayPauseButtons(false);
							
							// Paused starts the blinker; Preparing, Stopped and Playing stop it.
							if (blinker != null)
								blinker.start();
							break;

						default:
							break;
					}
					
					// Update the list.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					// The list is redrawn after any state change so rows can show the new state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.BrideFen.broadcast.POSITION_CHANGED".equals(action)) {

					// The seek bar moves only if it has been found; the time text is set either
					// way.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} 
					else
					{
						int offset = intent.getIntExtra("com.BrideFen.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(offset));
					}
				} 
				else if ("com.BrideFen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.BrideFen.extra.NOW_PLAYING_TEXT");
					
					// Empty text shows the no-track string; while stopped, any other title already
					// shown is blanked.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null)
					{
						PlaybackState state = audioService.getState();
						
						if (state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
					
					setTrackTitle(text);
				}
				else if (!"com.BrideFen.broadcast.TRACK_CHANGED".equals(action)
						&& "com.BrideFen.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.BrideFen.extra.ERROR_MESSAGE");
					
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder to reach the service object, which the rest of
			// the activity then calls directly.
			audioService = (AudioService) ((ServiceBinder) service).getService();
			
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlaylistCurrent()) {
				if (audioService.getState() == PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				final Playlist audioPlaylist = audioService.getPlaylist();

				// A service with no playlist is given this one but not told to play.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist); // square up the playlist
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(audioPlaylist))
				{
					// adopt the service's playlist
					playlist = audioPlaylist;
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					
					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				// Same initial-autoplay rule as in populateList; whichever sees both a playlist
				// and the service first clears needsInitialLoad.
				if (needsInitialLoad)
				{
					if (audioService.isStopped() || audioService.isPaused() && !isPlaylistCurrent())
						playTrack(0);
					needsInitialLoad = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect the cache service is pointed at this screen's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();			
			cacheBound = true;
			cacheService.selectFile("Radio127951_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			loadTask = null;
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio127951 radio;
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Radio127951 activity = radio;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!"com.BrideFen.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.BrideFen.SetRingtoneService.ERROR".equals(action);
		}
	}

	// Moves the new playlist onto the current track of the service's playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Gives the new playlist the service's current track and playback state, then hands it to
		// the service. If the service's playlist differs from the held one and also does not match
		// the new one, the method returns and the service keeps its playlist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			
			if (svcPlaylist != null)
			{
				Playlist.reset();
				
				if (!svcPlaylist.isEqualTo(playlist))
				{
					if (!svcPlaylist.matches(newPlaylist))
						return;
					
					int idx = svcPlaylist.getCurrentIndex();
					
					// When the service's index no longer points at its current item, the item is
					// searched for in the new playlist by identity and then by URI; example:
					// service index 4 while the item now sits at 6 gives 6.
					if (idx == -1 || !AudioItem.areSame(svcPlaylist.getItem(idx), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null)
						{
							idx = newPlaylist.indexOf(item);
							
							if (idx == -1)
								idx = newPlaylist.indexOfUri(item.getUri());
						}
						else
							idx = -1;
					}
					
					// An index that is not valid, such as -1, leaves the new playlist's current
					// index as it was.
					if (newPlaylist.isValidIndex(idx))
						newPlaylist.setCurrentIndex(idx);
				}
				
				newPlaylist.setState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// A loaded playlist replaces the held one with repeat off and the stored shuffle
			// order, is synced with the service, shown, and saved again.
			if ("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean audioServicePlaylistIsCurrent;
				
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					
					// Checked before the field is replaced, so it compares the service with the
					// previous playlist; a service with no playlist counts as current.
					audioServicePlaylistIsCurrent = svcPlaylist == null || svcPlaylist.matches(playlist);
				}
				else
					audioServicePlaylistIsCurrent = false;
			
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlayOrder();
				
        		Playlist currentPlaylist = Radio127951_PlaylistManager.getCurrentPlaylist();
        		
        		if (currentPlaylist != null)
        		{
        			playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					syncServicePlaylist(playlist);
					
					populateList(getListView());
					
					savePlaylist();
					
					if (audioServicePlaylistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}

					updateNowPlaying();
					
					if (audioService != null && isPlaylistCurrent() && audioService.getState() == PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
        		}
			}
			else if ("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no usable saved file, the playlist is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED but without saving; the spinner is hidden even when
				// the manager has no playlist.
				boolean audioServicePlaylistIsCurrent;
				
				if (audioService != null)
				{
					Playlist svcPlaylist = audioService.getPlaylist();
					
					audioServicePlaylistIsCurrent = svcPlaylist == null || svcPlaylist.matches(playlist);
				}
				else
					audioServicePlaylistIsCurrent = false;
				
				final RepeatMode repeatMode = RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlayOrder();
				
        		Playlist currentPlaylist = Radio127951_PlaylistManager.getCurrentPlaylist();
        		
        		if (currentPlaylist != null)
        		{
        			playlist = currentPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					
					syncServicePlaylist(playlist);
					
					populateList(getListView());
					
					if (audioServicePlaylistIsCurrent)
					{
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
					}
        		}

				hideProgress();
			}
			else if (!"com.BrideFen.Radio127951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.BrideFen.Radio127951.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
					{
						case ERROR_EXPANDING:
							hideProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to read the saved playlist file if it is no older than maxAgeMillis;
		// the replies are handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.BrideFen.Radio127951.PlaylistManager.action.LOAD", null, this, Radio127951_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127951_playlist.json");
		intent.putExtra("com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.BrideFen.Radio127951.PlaylistManager.action.SAVE", null, this, Radio127951_PlaylistManager.class);
		intent.putExtra("com.BrideFen.PlaylistManager.extra.FILENAME", "Radio127951_playlist.json");
		// The playlist is handed to the manager before the service starts, so the save request
		// writes this instance.
		Radio127951_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}
	
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible; it is started on pause and
	 * stopped by stopBlinking.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position once a second while playing, moves the seek bar if one is found,
	 * and sets the time text; it stops rescheduling as soon as playback stops.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				String timeText = null;
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						timeText = "0:00";
					}

					if (timeText != null)
						setTimeText(timeText);

					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
				} else {
					int position = audioService.getPosition();

					if (position != -1)
						timeText = TimeFormatter.format(position);
					else
						timeText = "0:00";

					if (timeText != null)
						setTimeText(timeText);

					if (audioService.isPlaying())
						timeView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The time view is looked up on first use, so a missing view only skips the update.
	 */
	private void setTimeText(String text) {
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);

		if (timeView != null) {
			timeView.setText(text);
		}
	}
	
	private void setTrackTitle(String text) {
		// statusText keeps the last title even without a view, so onSaveInstanceState can store
		// it.
		statusText = text;
		
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}	

	private boolean cachedFileExists(String uri)
	{
		// True only with a bound cache service, a non-empty URI and a file at the service's path
		// for it.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Background pass that brings cache entries in line with the playlist and playback state; it
	 * returns whether anything changed, and onPostExecute redraws the list in that case unless
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Radio127951 radio;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean doNotify;
			
			if (radio.playlist != null && radio.cacheService != null)
			{
				boolean removeMissing = CacheSettings.isCacheEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (radio.audioService != null)
				{
					boolean currentPlaylist = radio.playlist.matches(radio.audioService.getPlaylist());
					// Items of a playlist the service is not playing are compared with
					// AudioItem.empty(), so none of them counts as current.
					AudioItem currentItem = currentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					doNotify = false;
	
					// The loop checks isCancelled on every item so cancelling in onStop ends the
					// pass early.
					for (int ii = 0; ii < count && !isCancelled(); ii++)
					{
						AudioItem item = radio.playlist.getItem(ii);
						
						if (item != null)
						{
							String uri = item.getUri();
							boolean isCurrentItem = item.isSameAs(currentItem);
							
							if (radio.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.cacheService.getItem(uri);
	
								// A downloaded flag is cleared unless caching is enabled and the
								// file is still on disk.
								if (cacheItem.isDownloaded() && !(removeMissing && radio.cachedFileExists(uri)))
								{
									radio.cacheService.setDownloaded(uri, false);
									doNotify = true;
								}

								CacheState status = cacheItem.getState();
	
								// Queued entries are restarted only when auto-download is enabled
								// and the item is downloadable and not a live stream.
								if (resumeQueued && status == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.getSource().isLiveStream())
										radio.cacheService.downloadFile(item.getUri(), false, false);
								}
								else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!currentPlaylist || !isCurrentItem))
								{
									radio.cacheService.setStatus(uri, CacheState.STOPPED);
									doNotify = true;
								}
							}
	
							// The current item is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused.
							if (currentPlaylist && isCurrentItem)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										radio.cacheService.setStatus(uri, CacheState.STREAMING);
										doNotify = true;
									}
									else
									{
										radio.cacheService.setStatus(uri, CacheState.PLAYING);
										doNotify = true;
									}
								}
								else if (radio.audioService.isPaused())
								{
									radio.cacheService.setStatus(uri, CacheState.PAUSED);
									doNotify = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the downloaded flags are checked.
					int count = radio.playlist.size();
					doNotify = false;

					for (int ii = 0; ii < count && !isCancelled(); ii++)
					{
						AudioItem item = radio.playlist.getItem(ii);
						
						if (item != null)
						{
							String uri = item.getUri();
							
							if (radio.cacheService.hasItem(uri) && radio.cacheService.getItem(uri).isDownloaded()
									&& !(removeMissing && radio.cachedFileExists(uri)))
							{
								radio.cacheService.setDownloaded(uri, false);
								doNotify = true;
							}
						}
					}					
				}
			}
			else
			{
				if (radio.playlist != null)
				{
					AudioCacheService service = radio.cacheService;
				}

				doNotify = false;
			}
			
			return new Boolean(doNotify);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean value = (Boolean) result;  
			
			// The list is redrawn only if the pass changed something and was not cancelled.
			if (!isCancelled() && value.booleanValue())
			{
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected final void onCancelled()
		{
			
		}
	}
}
