package com.BrideFen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.BrideFen.Playlist.PlaylistBuilder;
import com.BrideFen.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService runs off the UI thread and loads, expands and saves
 * playlists. Only one of these actions (LOAD, EXPAND and SAVE) is carried
 * out at a time. A CANCEL action stops the running action and the service.
 * <p>
 * Results are reported through broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR), and the
 * current status is kept in shared preferences so that other components can
 * query it through the static status methods.
 * </p>
 */
public class Radio127997_PlaylistManager extends IntentService
{
	/* Instance properties */
	/** 
	 * The loader used by the current or most recent load or save
	 * operation, or null if none has been started. 
	 */
	private volatile PlaylistLoader loader;
	/** 
	 * The builder used by the current or most recent expand operation,
	 * or null if none has been started.
	 */
	private volatile PlaylistBuilder expander; 
	/**
	 * This is used to keep track of whether a request to cancel has been
	 * received. It is set in onStartCommand and read while intents are
	 * being handled.
	 */
	private volatile boolean cancelled;
	/**
	 * The current status of this manager's actions
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* Class properties */
	/** Whenever this service loads or expands a playlist, it stores it here
	 * so that it can be accessed readily 
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * For internal use only.
	 *   
	 * Sets the static 'currentPlaylist' property of this class. 
	 * 
	 * 
	 * @param playlist - playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * Returns the static 'currentPlaylist' property of this class.
	 * 
	 * @return the most recently loaded or expanded playlist, or null
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	
	/**
	 * The name given to the superclass names the worker thread on which every LOAD, EXPAND and
	 * SAVE intent is handled, one at a time.
	 */
	public Radio127997_PlaylistManager() { super("Radio127997_PlaylistManager"); }
	
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    

    /**
     * Runs on the main thread and may overlap a load, build or save still running in
     * onHandleIntent on the worker thread. It only flags or cancels those helpers and does not
     * wait for them. Because the ifs have no braces, the SAVING test guards only the loader
     * statement.
     */
    @Override
    public void onDestroy() 
    {
    	/* 
    	 * Cancel the loader and playlistBuilder if a call is made to
    	 * shutdown this service and if these objects might still have 
    	 * been doing something. 
    	 */
    	
    	/* A save in progress is not cancelled */
    	if (status != PlaylistStatus.SAVING)
    		if(loader != null && (loader.isLoading() || loader.isSaving()))
    			loader.cancelReason
    			= PlaylistLoader.CancelReason.CANCELLED;
    	// This statement is outside the SAVING test, so a pending or running builder is cancelled
    	// whatever the stored status is.
    	if(expander != null && (expander.isStarted() || expander.isRunning())) 
    		expander.cancel();

    	/* Make a call to the superclass onDestroy to finish cleanup. */
        super.onDestroy();
    }
    
    
    /**
     * CANCEL is handled here on the main thread rather than in onHandleIntent. The superclass
     * queues intents one at a time, so a CANCEL handled there would only run after the current job
     * had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {    	
    	if (intent != null)
    	{
    		final String action = intent.getAction();
        
            if("com.BrideFen.Radio127997.PlaylistManager.action.CANCEL".equals(action)) 
            {
            	/* We'll interpret this as saying try to stop what you're doing now. */
            	this.cancelled = true;
            	// Only the cancel reason is set. loadPlaylist and the LOAD branch then see it
            	// through isCancelled(). A loader created by savePlaylist is flagged the same way.
            	if(loader != null)
            		loader.cancelReason
            		= PlaylistLoader.CancelReason.CANCELLED;
            	if(expander != null)
            		expander.cancel();
            	
        		// Stopping the service quits the superclass's queue, so intents still waiting
        		// behind the current job are not handled. The job already running carries on until
        		// it checks the flags.
        		this.stopSelf();
            }
    	}

    	// The CANCEL intent is still passed to the superclass and queued; onHandleIntent treats it
    	// as a no-op.
    	return super.onStartCommand(intent, flags, startId);
    }
    

    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null)
    	{
            final String action = intent.getAction();
            
            if("com.BrideFen.Radio127997.PlaylistManager.action.LOAD".equals(action)) 
            {
            	/*
            	 * Load playlist data from a file and broadcast the
            	 * result to any interested receivers. 
            	 */
            	
            	/*
            	 * Update the status to indicate that loading is under way.
            	 */
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	/* Get the file, age threshold properties from the intent */
            	final String filename
            	= intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
            	
            	// Defaults to 86400000 ms (24 h) when the extra is absent. A value of 0 or less
            	// turns the age check in loadPlaylist off.
            	final long maxAgeMilliseconds
            	= intent.getLongExtra
            	  (
            		"com.BrideFen.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            		86400000L
            	  ); 
            	
            	/* A playlist filename is required. */
            	if(filename == null || "".equals(filename))
            	{
            		// The status is stored before broadcastError, which copies the current status
            		// into the broadcast; the reverse order would report LOADING.
            		this.setStatus
            		(
            			PlaylistStatus.ERROR_LOADING
            		);

            		/* Publish a broadcast */
            		this.broadcastError(filename, null);
            	} else {
	            	/* 
	            	 * Attempt to load the data from the file. The result is
	            	 * discarded if a request to cancel was received during
	            	 * loading.
	            	 */
            		final Playlist loadedPlaylist
            		= this.loadPlaylist
            		  (
            			filename, 
            			maxAgeMilliseconds
            		  ); 

                	// A load counts as cancelled by the CANCEL flag, by the loader's cancel
                	// reason, or by a cancelled expander left from an earlier EXPAND in this
                	// instance. The check runs after loading, so a playlist that did load is still
                	// discarded.
                	if (cancelled || this.loader != null && this.loader.isCancelled() 
                		|| (expander != null && expander.isCancelled())
                	) {
                		this.setStatus
                		(
                			PlaylistStatus.CANCELLED_LOADING
                		);

                		/* Publish a broadcast */
                		this.broadcastError(filename, null);
	            	} else if(loadedPlaylist != null) {
	            		if(loadedPlaylist != null)
	            		{
	            			// On success the stored status stays FRESH, as set by loadPlaylist; no
	            			// separate loaded status is written.
	            			final Intent broadcastIntent 
	            			= new Intent();
	            			
	            			broadcastIntent.setAction
	            			(
	            				"com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_LOADED"
	            			);
	            			broadcastIntent.addCategory
	            			(
	            				Intent.CATEGORY_DEFAULT
	            			);
	            			
	            			// The static playlist is replaced before the broadcast, so a receiver
	            			// calling getCurrentPlaylist already gets the new one.
	            			this.setCurrentPlaylist
	            			(
	            				loadedPlaylist
	            			);
	                	
	            			broadcastIntent.putExtra
	            			(
	            				"com.BrideFen.PlaylistManager.extra.FILENAME", 
	            				filename
	            			);
	            		
	            			sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	            		/* Publish a broadcast */
	                	final Intent broadcastIntent 
	                	= new Intent();
	                	
	                	broadcastIntent.setAction
	                	(
	                		"com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
	                	);
	                	broadcastIntent.addCategory
	                	(
	                		Intent.CATEGORY_DEFAULT
	                	);
	                	// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is FRESH if
	                	// getPlaylist returned null.
	                	broadcastIntent.putExtra
	                	(
	                		"com.BrideFen.PlaylistManager.extra.STATUS", 
	                		this.status.name()
	                	);
	                	broadcastIntent.putExtra
	                	(
	                		"com.BrideFen.PlaylistManager.extra.FILENAME", 
	                		filename
	                	);
	                	
	        			sendBroadcast(broadcastIntent);
	            	}         	
            	}
            } else if("com.BrideFen.Radio127997.PlaylistManager.action.EXPAND".equals(action)) {
            	/*
            	 * Update the status to indicate that the builder is running.
            	 */
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	/* 
            	 * Use the builder object to expand the loaded playlist.
            	 */

                /* Get the preloaded Playlist object. */
                final Playlist playlist
                = currentPlaylist;
                
                /* 
                 * Safety check: Continue only if a playlist has been
                 * loaded.    
                 */
                if(playlist != null)
                {
                	// Read once, so the result broadcasts carry the source playlist's ID even when
                	// building fails.
                	final String playlistId
                	= playlist.getId();
                	
                    /* Get the resource IDs of needed string arrays. */
	                int filesResId
	                = intent.getIntExtra
	                  (
	                	"com.BrideFen.PlaylistManager.extra.FILES_RES_ID",
	                	0 
	                  );
	                // Like filesResId above, each ID is 0 when its extra is missing.
	                // Resources.getStringArray rejects 0 with Resources.NotFoundException.
	                int titlesResId
	                = intent.getIntExtra
	                  (
	                	"com.BrideFen.PlaylistManager.extra.TITLES_RES_ID", 
	                	0
	                  );
	                int descriptionsResId
	                = intent.getIntExtra
	                  (
	                	"com.BrideFen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	                	0
	                  );
	                int trackTypesResId
	                = intent.getIntExtra
	                  (
	                	"com.BrideFen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
	                  );                
	                final String filenameAfterExpanding
	                = intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
	                // The same FILENAME extra names the save target. An empty name turns saving
	                // off here. A null name with SAVE_AFTER_EXPANDING true still reaches
	                // savePlaylist, which ends with ERROR_SAVING.
	                final boolean saveAfterExpanding
	                = "".equals(filenameAfterExpanding)
	                  ? false
	                  : intent.getBooleanExtra
		                (
		                	"com.BrideFen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
		                	false
		                );
	                
                	/* 
                	 * Variable used to determine whether we successfully
                	 * finished trying to expand the original playlist. 
                	 */
                	Playlist expandedPlaylist
                	= null;

	                
                	/* 
                	 * Do not try to expand the data if a request to cancel
                	 * was received.
                	 */
                	if (cancelled)
                	{
                		/* Indicate that we were cancelled */
                		this.setStatus
                		(
                			PlaylistStatus.CANCELLED_EXPANDING
                		);
                		/* Publish a broadcast */
                		this.broadcastError(null, playlist.getId());
                		return;
                	} else {
                    	/* Get the resources object used to resolve the string arrays. */
    	                final Resources resources
    	                = this.getResources();
    	                
	                	if(resources != null)
	                	{
	                		/* 
	                		 * Keep a reference to the builder so that it
	                		 * can be cancelled while it is running. 
	                		 */
			                this.expander
			                = new PlaylistBuilder
				              (
				            	playlist.getId(),
				            	playlist.getName()
				              );                                        
	
			    			if(this.expander != null)
			    			{
			                    /* Resolve the resource IDs to string arrays. */
			    			    final String[] files
			                    = resources.getStringArray(filesResId);
			    			    final String[] titles
			                    = resources.getStringArray(titlesResId);
			    			    final String[] descriptions
			                    = resources.getStringArray(descriptionsResId);
			    			    final String[] trackTypes
			                    = resources.getStringArray(trackTypesResId);											
			    			    
			    				/* 
			    				 * Pass the playlist's data and the track
			    				 * arrays to the builder and build the
			    				 * expanded playlist. 
			    				 */
			    				expandedPlaylist
			    				= this.expander.setTracks
			    				  (
			    				    playlist.getTracks()
			    				  )
			    				  .setProfiles
	    						  (
	    						    playlist.getProfiles()
	    						  )
	    						  .setCategory
	    		                  (
	    		                	playlist.getCategory()
	    		                  )
	    		                  .setAds
	    		                  (
	    		                	playlist.getAds()
	    		                  )
	    		                  .addTracks 
				                  (
				                    files,
				                    titles,
				                    descriptions,
				                    trackTypes
				                  )
				                  .build();
			    				
		                    }
	                	}
                	}
                	
                	/* 
                	 * Send a broadcast to indicate what happened.
                	 */
                	if(this.expander != null && this.expander.isCancelled())
                	{
                		// A cancelled builder takes precedence over a returned playlist. The
                		// result is discarded and currentPlaylist keeps the unexpanded playlist.
                		this.setStatus
                		(
                				PlaylistStatus.CANCELLED_EXPANDING
                		);
                		/* Publish a broadcast */
                		this.broadcastError(null, playlistId);
                	} else if (expandedPlaylist != null) {
                		// EXPANDED is stored before the broadcast. If a save follows, the status
                		// then moves on to SAVING and then SAVED or ERROR_SAVING.
                		this.setStatus
                		(
                			PlaylistStatus.EXPANDED
                		);
                		if(expandedPlaylist != null)
                		{
                			final Intent broadcastIntent 
                			= new Intent();
                			
                			broadcastIntent.setAction
                			(
                				"com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                			);
                			broadcastIntent.addCategory
                			(
                				Intent.CATEGORY_DEFAULT
                			);
                			
                			// Replacing currentPlaylist before broadcasting means receivers, and
                			// any later SAVE, see the expanded playlist.
                			this.setCurrentPlaylist
        		            (
			                    expandedPlaylist
		                    );
                    		
                			broadcastIntent.putExtra
                			(
                				"com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", 
                				expandedPlaylist.getId()
                			);
                		
                			sendBroadcast(broadcastIntent);
                		}
                		
                		// The save runs inside this job, so nothing queued behind it starts until
                		// it ends. Its result broadcast always follows PLAYLIST_EXPANDED.
                		if(saveAfterExpanding)
                		{
                			this.savePlaylist
                			(
                				expandedPlaylist,
                				filenameAfterExpanding
                			);
                		}               		
                	} else {
                		/* Indicate that we encountered an error expanding */
                		this.setStatus
                		(
                			PlaylistStatus.ERROR_EXPANDING
                		);
                		/* Publish a broadcast */
                		this.broadcastError(null, playlistId);
                	}
                } else {
                	// Reached when nothing has been loaded or expanded in this class yet, or when
                	// the playlist was set to null. The error broadcast then carries neither
                	// filename nor ID.
                	this.setStatus
                	(
                		PlaylistStatus.ERROR_EXPANDING
                	);
                	/* Publish a broadcast */
                	this.broadcastError(null, null);
                }
            } else if("com.BrideFen.Radio127997.PlaylistManager.action.SAVE".equals(action)) {
       		   /*
            	 * Update the status to indicate that saving is under way.
            	 */
            	this.setStatus(PlaylistStatus.SAVING);
            	
            	/* Get the filename from the intent */
            	final String filename
            	= intent.getStringExtra("com.BrideFen.PlaylistManager.extra.FILENAME");
            	
            	
                // Saves whatever the last LOAD or EXPAND, or setCurrentPlaylist, left here. A null
                // playlist or a null or empty filename ends with ERROR_SAVING.
                final Playlist playlist
                = currentPlaylist;                
                /* 
                 * Save the current playlist if it exists 
                 */
                savePlaylist
                (
                	playlist,
                	filename
                );   
       		} else if("com.BrideFen.Radio127997.PlaylistManager.action.CANCEL".equals(action)) {
            	/* Nothing to do here; cancelling is handled in onStartCommand. */
            }
    	}
    	    }
    

    /**
     * Loads playlist data from local storage, checking the age of the
     * stored data against the given maximum age.  
     * 
     * @param filename - name of the playlist file to load
     * @param maxAgeMilliseconds - maximum age in milliseconds of the 
     *                             playlist that should be allowed; no
     *                             limit applies if not greater than 0
     */
    private Playlist loadPlaylist
    (
    	final String filename,
		final long maxAgeMilliseconds
    )
    {
     	/* Returns the loaded playlist data in memory. */
     	Playlist playlist
     	= null;
     	// Returns null for every outcome except fresh data. The reason is kept only in the stored
     	// status or in the loader's cancelled or failed state.
     	final PlaylistLoader newLoader
     	= new PlaylistLoader();
     	
     	if(newLoader != null)
     	{
     		
         	/* 
         	 * Throws FileNotFoundException if the file does not exist. 
         	 */
        	try
        	{
        		// The loader is published before load() starts, so a CANCEL arriving on the main
        		// thread can set its cancel reason mid-load.
        		this.loader
    			= newLoader;        		
             	// The clock is read before loading, so the time spent reading the file is not
             	// added to the age.
             	final long currentTimeMilliseconds
            	= System.currentTimeMillis();
				newLoader.load
				(
					this, 
					filename
				);
				
 				/*
         		 * Discard the result if loading was cancelled or failed.
         		 */
            	if (!newLoader.isCancelled() && !newLoader.hasFailed())
            	{
	        		/* 
	           		 * Use the timestamp of the stored data to determine
	           		 * whether it is still fresh. 
	           		 */
	        		final long referenceTimeMilliseconds
	        		= newLoader.timestamp;
	
	        		// Example: with the default limit of 86400000 ms, data stamped 90000000 ms
	        		// before the clock reading is STALE. Data stamped 3600000 ms before it is
	        		// FRESH.
	        		final long ageMilliseconds
	        		= currentTimeMilliseconds
	        		  - referenceTimeMilliseconds;
	
	        		// A negative age, meaning a timestamp later than the clock reading, also
	        		// counts as stale, unless the limit is 0 or less.
	        		if
	        		(
	        			maxAgeMilliseconds > 0
	        			&& 
	        			(
	        				ageMilliseconds < 0
	        				||
	        				ageMilliseconds > maxAgeMilliseconds
	        			)
	        		)
	        		{
	        			/* The stored data is stale. */
	            		this.setStatus
	            		(
	            			PlaylistStatus.STALE
	            		);
	        		} else { 
	        			/* Else, the stored data is current. */
	        			playlist
	        			= newLoader.getPlaylist
	        			  (
	        			    this
	        			  );
	            		// FRESH is stored even if getPlaylist returns null; the caller then
	            		// sends PLAYLIST_NOT_LOADED carrying FRESH.
	            		this.setStatus
	            		(
	            			PlaylistStatus.FRESH
	            		);
	        		}
            	} else if (newLoader.hasFailed()) {
            		this.setStatus
            		(
            			PlaylistStatus.ERROR_LOADING
            		);
            	}
        	} catch (FileNotFoundException fileNotFoundException) {
        		// FileNotFoundException is a subclass of IOException, so this catch must come
        		// first; Java rejects the reverse order as unreachable.
        		this.setStatus
        		(
        			PlaylistStatus.NOT_FOUND
        		);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				this.setStatus
				(
					PlaylistStatus.ERROR_LOADING
				);
			}
     	}
     	
     	return playlist;
     }
    
    
    /**
     * Write the current playlist data to local storage
     * 
     * @param playlist - playlist to save
     * @param filename - name of the file being saved
     */
    private void savePlaylist
    (
		final Playlist playlist,
		final String filename
    )
    {
    	/* 
    	 * Save the playlist if it exists 
    	 */
        if(playlist != null && filename != null && !"".equals(filename))
        {
			/*
			 * Update the status so that clients can see that we are saving.
			 */
			this.setStatus
			(
				PlaylistStatus.SAVING
			);
        	
        	// The loader wraps the playlist to be written. It is published in this.loader so a
        	// CANCEL can flag it. onDestroy leaves it alone while the status is SAVING.
        	final PlaylistLoader newLoader
        	= new PlaylistLoader
        	  (
        		playlist
        	  );

        	if(newLoader != null)
        	{
        		this.loader
        		= newLoader;      		
	        	try
	    		{
	        		// Returning normally from save() is treated as success and leads to SAVED and
	        		// a PLAYLIST_SAVED broadcast naming the file.
	        		newLoader.save
	        		(
	        			this, 
	        			filename
	        		);
	
	        		/*
	    			 * Update the status so that clients can see that we saved.
	    			 */
	    			this.setStatus
	    			(
	    				PlaylistStatus.SAVED
	    			);
	        		
	    			/* Publish a broadcast */
	            	final Intent broadcastIntent 
	            	= new Intent();
	            	
	            	broadcastIntent.setAction
	            	(
	            		"com.BrideFen.Radio127997.PlaylistManager.broadcast.PLAYLIST_SAVED"
	            	);
	            	broadcastIntent.addCategory
	            	(
	            		Intent.CATEGORY_DEFAULT
	            	);
	            	broadcastIntent.putExtra
	            	(
	            		"com.BrideFen.PlaylistManager.extra.FILENAME", 
	            		filename
	            	);
            		
            		sendBroadcast(broadcastIntent);
	    		} catch (IOException ioException) {
	    			ioException.printStackTrace();        			
	    			this.setStatus
	    			(
	    				PlaylistStatus.ERROR_SAVING
	    			);
	        		/* Publish a broadcast */
	        		this.broadcastError(filename, null);
	    		}
        	}
        } else {
			// A null playlist, a null filename or an empty filename all end here. A null filename
			// is left out of the error broadcast.
			this.setStatus
			(
				PlaylistStatus.ERROR_SAVING
			);
    		/* Publish a broadcast */
    		this.broadcastError(filename, null);
        }
    }	  

    /**
     * Sets the status of this service in local storage so that checks
     * from other threads can be made.
     * 
     * @param newStatus - new status to set
     */
    private void setStatus
    (
    	PlaylistStatus newStatus
    )
    {
        // The field is written first because broadcastError and the PLAYLIST_NOT_LOADED extra read
        // this.status, not the stored value.
        this.status = newStatus;

        final SharedPreferences managerSettings
        = this.getSharedPreferences
    	  (
    	    "com.BrideFen.Radio127997.PlaylistManager", 
    	    Context.MODE_PRIVATE
    	  );            
    	if(managerSettings != null)
    	{
    		final SharedPreferences.Editor editor
    		= managerSettings.edit();
    		if(editor != null)
    		{
    			editor.putString
    			(
    				"STATUS", 
    				newStatus.name()
    			);
    			// commit() writes synchronously, so getStatus in another component sees the new
    			// value once this returns. All callers run on the worker thread.
    			editor.commit();
    		}
    	}
    }
    

    /**
     * Returns the status last stored in shared preferences by this service,
     * or UNKNOWN if none has been stored.
     * 
     * @param context - ContextWrapper reference that can access shared
     *                  preferences
     * @return the stored status
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result
    	= PlaylistStatus.UNKNOWN;
    	
        // The preferences file is named after this class, so each manager class keeps its own
        // STATUS entry. It survives the service and shows the last value written.
        final SharedPreferences managerSettings
        = context.getSharedPreferences
    	  (
    	    "com.BrideFen.Radio127997.PlaylistManager", 
    	    Context.MODE_PRIVATE
    	  );            
    	if(managerSettings != null)
    	{
    		// valueOf throws IllegalArgumentException if STATUS holds a name that is not a
    		// PlaylistStatus constant.
    		if(managerSettings.contains("STATUS"))
    			result
    			= PlaylistStatus.valueOf
    			  (
    			    managerSettings.getString
    			    (
    			      "STATUS",
    			      PlaylistStatus.UNKNOWN.name()
    			    )
    			  );
    	}
    	
    	return result;
    }
    
    
    /**
     * Indicates whether the stored status is EXPANDING.
     * 
     * @param context - ContextWrapper reference that can access shared
     *                  preferences
     * @return true if this service is currently expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	final PlaylistStatus status
    	= getStatus(context);
    	
    	return status == PlaylistStatus.EXPANDING;
    }

    
    /**
     * Indicates whether the stored status is LOADING or EXPANDING.
     * 
     * @param context - ContextWrapper reference that can access shared
     *                  preferences
     * @return true if this service is currently loading or expanding, 
     *         false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	final PlaylistStatus status
    	= getStatus(context);
    	
    	// These checks read only the stored status. If the process ends while LOADING or EXPANDING
    	// is stored, they keep returning true until a new status is written.
    	return status == PlaylistStatus.LOADING
    		   ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Indicates whether the stored status is SAVING or EXPANDING.
     * 
     * @param context - ContextWrapper reference that can access shared
     *                  preferences
     * @return true if this service is currently expanding or saving, 
     *         false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	final PlaylistStatus status
    	= getStatus(context);
    	
    	return status == PlaylistStatus.SAVING
    		   ||
    		   status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Broadcasts an error together with the current status.
     * 
     * @param filename - filename of the job that failed, if one is present
     * @param playlistId - ID of playlist relevant to the job, if one is
     *                     present
     */
    private void broadcastError(String filename, String playlistId)
    {
        /* Publish an error broadcast */
    	final Intent broadcastIntent 
    	= new Intent();
    	
    	broadcastIntent.setAction
    	(
    		"com.BrideFen.Radio127997.PlaylistManager.broadcast.ERROR"
    	);
    	broadcastIntent.addCategory
    	(
    		Intent.CATEGORY_DEFAULT
    	);
    	// The status extra is always present and copied from this.status, so callers set the final
    	// status first.
    	broadcastIntent.putExtra
    	(
    		"com.BrideFen.PlaylistManager.extra.STATUS", 
    		this.status.name()
    	);
    	// Missing values are left out rather than put as null, so receivers find no FILENAME or
    	// PLAYLIST_ID key in that case.
    	if(filename != null)
        	broadcastIntent.putExtra
        	(
        		"com.BrideFen.PlaylistManager.extra.FILENAME", 
        		filename
        	);
    	if(playlistId != null)
        	broadcastIntent.putExtra
        	(
        		"com.BrideFen.PlaylistManager.extra.PLAYLIST_ID", 
        		playlistId
        	);
		sendBroadcast(broadcastIntent);
    }
}
