/*
 * Shows one fixed playlist of audio tracks and controls its playback through a bound audio
 * service, while a bound cache service tracks downloaded copies. onStart binds both services and
 * registers three local broadcast receivers. onStop saves the playlist when it can be expanded,
 * cancels the cache sync task, unbinds the services and unregisters the receivers. The playlist is
 * either built directly from resource arrays or loaded and expanded by a separate playlist manager
 * service, whose broadcasts replace the activity's playlist and hand it to the audio service.
 * Player broadcasts update the seek bar, time labels, title and play/pause buttons only while the
 * service is playing this screen's playlist. Context-menu actions cover ringtone, notification and
 * alarm sounds behind permission checks, sharing, downloads and track info dialogs filled by
 * background metadata tasks.
 */
package com.brameno.btskaraokealbum;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * One instance is the click listener for the control buttons and also the adapter's row-click and
 * context-menu listener. Row taps, long-press menus and the control strip therefore all end in the
 * same playTrack and service-intent code below.
 */
public class Audio434391 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Shared by all instances of this screen. In the shown code only its availability check is
	 * used, in isParentReachable.
	 */
	private static AndromoActivity.AnalyticsHelper analyticsHelper = new AndromoActivity.AnalyticsHelper();
	
	/** State of Track Info dialog. */
	boolean showingTrackInfo;

	/** Toolbar color. */
	private int toolbarColor;

	/** Identifies color theme */
	int themeColorIndex = -1;

	/** Currently playing track title */
	private String statusText;

	/**
	 * Audio service
	 */
	private AudioService audioService;
	
	/**
	 * Audio service broadcast receiver. Receives notifications from the
	 * audio service (AudioService class).
	 */
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Audio cache service
	 */
	private AudioCacheService audioCacheService;

	/** Audio cache service connection status */
	private boolean audioCacheBound;
	
	private AudioCacheApi cacheConnection;
	
	/**
	 * @return
	 * True if the track URL differs from the one that last failed.
	 */
	private boolean isNewTrack(String url)
	{
		// A null URL never counts as new. Any other URL counts as new unless it equals
		// lastBadHtml, the last live URL whose metadata fetch came back empty, and a null
		// lastBadHtml never matches. Example: lastBadHtml is "x" and url is "x", so the result is
		// false and onPrepareDialog shows the item's own info instead of fetching again.
		boolean newTrack = false;
		if (null != url)
		{
			if (!url.equals(lastBadHtml))
			{
				newTrack = true;
			}
		}
		return newTrack;
	}

	/**
	 * Brings the cache state of the playlist items in line with the files and the player.
	 */
	private TrackCacheTask cacheTask;
	/**
	 * Runs off the UI thread and reaches the activity only through the audio field, so audio must
	 * be assigned before execute(); cacheServiceConnection does both. doInBackground returns
	 * whether any cache entry was changed, and onPostExecute refreshes the list only in that case.
	 */
	final class TrackCacheTask extends AsyncTask<Object, Object, Boolean>
	{
		/**
		 * The owning activity. The task reads its playlist, both services and the list view
		 * through this reference.
		 */
		Audio434391 audio;

		@Override
		protected Boolean doInBackground(Object ... params)
		{
			// Becomes true whenever a cache entry's availability or status is written, so the UI
			// is redrawn only when something really moved.
			boolean changed = false;
			
			// Until both a playlist and the cache service exist there is nothing to reconcile, and
			// the task reports no change.
			if (audio.playlist!=null && audio.audioCacheService!=null)
			{
				// Both settings are read once into locals, so a settings change during the loop is
				// seen only by the next run of the task.
				boolean keepCache = CacheSettings.isKeepCache();
				boolean autoDownload = CacheSettings.isAutoDownload();
				// With the audio service bound, the loop also corrects playing and streaming
				// statuses against the service's current track. The else branch only reconciles
				// files with the cache entries.
				if (audio.audioService!=null)
				{
					// When the service is playing some other playlist, rows are compared against
					// the empty item instead of the service's track, and the current-track update
					// at the end of the loop is skipped for every row.
					boolean isPlaylistActive = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					AudioItem currentTrack = isPlaylistActive ? audio.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = audio.playlist.size();
					// isCancelled is checked before each row, so cancel(true) from onStop ends the
					// loop between items instead of after the whole list.
					for (int i=0; i<count && !isCancelled(); ++i)
					{
						AudioItem item = audio.playlist.getItem(i);
						if (item != null)
						{
							// The track URL is the key for every cache-service call below.
							String key = item.url;
							boolean isCurrentTrack = item.isSameItem(currentTrack);
							// Rows without a cache entry skip the file and status checks and go
							// straight to the current-track update.
							if (audio.audioCacheService.isLoaded(key))
							{
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(key);
								// An item marked available keeps that flag only when cached files
								// are kept and the file at its cache path still exists; otherwise
								// it is marked unavailable. With keepCache off, found stays false,
								// so every available item is cleared.
								if (cacheItem.available)
								{
									boolean found = false;
									if (keepCache)
									{
										// A non-empty filePath only gates the check. The file
										// actually tested is the one at getCachePath(key), not
										// filePath itself.
										if (null != audio.audioCacheService && null != cacheItem.filePath && cacheItem.filePath.length() > 0)
										{
											String path = audio.audioCacheService.getCachePath(key);
											File file = new File(path);
											found = file.exists();
										}
									}
									if (!found)
									{
										audio.audioCacheService.setItemAvailable(key, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A DOWNLOADED item not marked available is marked available
									// again when its file exists, or reset to NONE when it does
									// not. Both outcomes count as a change.
									boolean found = false;
									if (keepCache)
									{
										if (null != audio.audioCacheService && null != cacheItem.filePath && cacheItem.filePath.length() > 0)
										{
											String path = audio.audioCacheService.getCachePath(key);
											File file = new File(path);
											found = file.exists();
										}
									}
									if (found)
									{
										audio.audioCacheService.setItemAvailable(key, true);
									}
									else
									{
										audio.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
									}
									changed = true;
								}

								// A queued entry is downloaded only with auto-download on and only
								// for a downloadable, non-live track. Other queued entries are
								// left queued.
								CacheItem.Status status = cacheItem.status;
								if (autoDownload && status == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.kind.isLive())
									{
										audio.audioCacheService.download(item.url);
									}
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
								{
									// A PLAYING or STREAMING status left on a row the service is
									// no longer on, or on a playlist it is not playing, is reset
									// to STOPPED.
									if (!isPlaylistActive || !isCurrentTrack)
									{
										audio.audioCacheService.setItemStatus(key, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. In any other service state the row is
							// skipped without marking a change.
							if (isPlaylistActive && isCurrentTrack)
							{
								if (audio.audioService.isPlaying())
								{
									if (audio.audioService.isStreaming())
									{
										audio.audioCacheService.setItemStatus(key, CacheItem.Status.STREAMING);
									}
									else
									{
										audio.audioCacheService.setItemStatus(key, CacheItem.Status.PLAYING);
									}
								}
								else if (audio.audioService.isPaused())
								{
									audio.audioCacheService.setItemStatus(key, CacheItem.Status.PAUSED);
								}
								else
								{
									// continue jumps past changed = true, so an idle current track
									// does not by itself force a list refresh.
									continue;
								}
								changed = true;
							}
	
						}
					}
				}
				else
				{
					// Without the audio service only availability and DOWNLOADED entries are
					// reconciled. Queued downloads and playing statuses are left alone, since
					// there is no current track to compare against.
					int count = audio.playlist.size();
					for (int i=0; i<count && !isCancelled(); ++i)
					{
						AudioItem item = audio.playlist.getItem(i);
						if (item != null)
						{
							String key = item.url;
							if (audio.audioCacheService.isLoaded(key))
							{
									CacheItem cacheItem = audio.audioCacheService.getCacheItem(key);
									boolean available = cacheItem.available;
									CacheItem.Status status = cacheItem.status;
									if (available)
									{
										boolean found = false;
										if (keepCache)
										{
												if (null != audio.audioCacheService && null != cacheItem.filePath && cacheItem.filePath.length() > 0)
												{
													String path = audio.audioCacheService.getCachePath(key);
													File file = new File(path);
													found = file.exists();
												}
										}
										if (found)
										{
											// An available entry whose file still exists needs no
											// update, so the loop moves to the next row.
											continue;
										}
										audio.audioCacheService.setItemAvailable(key, false);
										changed = true;
									}
									else if (status == CacheItem.Status.DOWNLOADED)
									{
										boolean found = false;
										if (keepCache)
										{
											if (null != audio.audioCacheService && null != cacheItem.filePath && cacheItem.filePath.length() > 0)
											{
												String path = audio.audioCacheService.getCachePath(key);
												File file = new File(path);
												found = file.exists();
											}
										}
										if (found)
										{
											audio.audioCacheService.setItemAvailable(key, true);
										}
										else
										{
											audio.audioCacheService.setItemStatus(key, CacheItem.Status.NONE);
										}
										changed = true;
									}
								}
						}
					}
				}
			}
			
			// The boxed result is handed to onPostExecute on the UI thread.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task does not touch the adapter, so a run stopped in onStop makes no
			// view changes.
			if (!isCancelled())
			{
				if (changed)
				{
					// notifyDataSetChanged rebinds the visible rows, so each reads its cache
					// status again.
					if (audio.playlistView!=null)
					{
						RecyclerView.Adapter adapter = audio.playlistView.getAdapter();
						if (adapter!=null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

	}
	
	/**
	 * Play/pause buttons
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Both start as the same translucent white and are replaced by applyThemeColors. The light
	 * color is used for active controls and the dark one for inactive shuffle and repeat
	 * indicators.
	 */
	private int lightIconColor = 0xdfffffff;
	private int darkIconColor = 0xdfffffff;
	
	private void applyThemeColors(int primaryColor)
	{
		// -1 means no color was supplied. The icon color is then derived from the toolbar theme
		// attribute, and if that attribute is absent lightIconColor keeps its previous value. Any
		// other value is used as the icon color directly.
		if (primaryColor == -1)
		{
			int toolbarTheme = ThemeColors.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeColors.getIconColor(ThemeColors.getThemeColor(this, toolbarTheme));
				lightIconColor = primaryColor;
			}
		}
		else
		{
			lightIconColor = primaryColor;
		}
		// The dark color defaults to the light one and is only changed when the toolbar theme
		// attribute is set.
		darkIconColor = lightIconColor;
		
		int toolbarTheme = ThemeColors.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			int darkPrimaryColor = ThemeColors.getThemeColor(this, toolbarTheme);
			darkIconColor = ThemeColors.getDarkIconColor(darkPrimaryColor, lightIconColor);
		}

		// Play button
		ImageView imageView = (ImageView)findViewById(R.id.play);
		// Each view is looked up by id and skipped when absent, since the control strip comes from
		// a ViewStub that onCreate hides if inflation returns nothing.
		if (imageView != null)
		{
			imageView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Track Title
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView)
		{
			textView.setTextColor(lightIconColor);
		}
		
		// Time
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView)
		{
			textView.setTextColor(lightIconColor);
		}

		// Back arrow
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Forward arrow
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(lightIconColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle indicator
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		// The indicators get the dark color here. updateShuffleIcon and updateRepeatIcon later
		// switch them to the light color when their mode is active.
		if (null != imageView)
		{
			imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView)
		{
			imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView)
		{
			textView.setTextColor(lightIconColor);
		}

	}
	
	/**
	 * True after AudioService has been notified
	 * that it is bound to this activity.
	 */
	private boolean serviceBound = false;

	/**
	 * True after this activity requests binding
	 * to the AudioService.
	 */
	private boolean serviceBinding = false;
	
   /**
    * Audio service connection
    */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries the service through a get() call. Later steps still null-check
            // audioService before using it.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            // Set only here. onStart checks it, together with serviceBinding, before binding
            // again.
            serviceBound = true;
            updatePlayerControls();
            // When the service is already paused on this playlist, the time indicator stops
            // blinking as the Paused broadcast would have done.
            if (audioService!=null && isPlayingPlaylist() && audioService.getState()==AudioService.PlaybackState.Paused)
            {
                if (blinkTimer!=null)
                {
                    blinkTimer.stop();
                }
            }

            if (playlist!=null && audioService!=null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without auto-starting. A service holding an
                // equivalent playlist keeps its own copy, and the activity and adapter switch to
                // that object so both share one current index. A service on a different playlist
                // is left untouched.
                if (servicePlaylist==null || servicePlaylist.size()==0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Same as local playlist; take over the service's copy
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter!=null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent takes priority over the generic
                // auto-start request. Both are cleared once used, so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0)
                {
                    // Play track indicated in extra data
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Auto-start playback
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed from the stored preferences once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };
    
	/**
	 * Audio Cache service connection
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
	  @Override
	  public void onServiceConnected(ComponentName name, IBinder binder)
	  {
	      audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
	      audioCacheBound = true;
	      // The two cache-file calls run before the sync task is started, so the task reads the
	      // entries after both have been applied.
	      audioCacheService.changeCurrentFile("audio_cache.dat");
	      audioCacheService.mergeCacheFile("Audio434391_cache.dat");
	      // A new task is created on each connection because an AsyncTask instance can be executed
	      // only once. The field lets onStop cancel it.
	      cacheTask = new TrackCacheTask();
	      cacheTask.audio = Audio434391.this;
	      cacheTask.execute();
	  }
	
	  @Override
	  public void onServiceDisconnected(ComponentName name)
	  {
	      audioCacheBound = false;
	      cacheConnection = null;
	  }
	};
	
	/**
	 * Broadcast receiver for notifications from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Broadcast receiver listens for notifications from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every player broadcast is ignored while the service plays another playlist, so
			// another screen's playback never changes these controls.
			if (!isPlayingPlaylist())
			{
				return;
			}
			
			if ("com.brameno.btskaraokealbum.broadcast.STATE_CHANGED".equals(action))
			{
				// Update state from broadcast data
	            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.brameno.btskaraokealbum.extra.STATE"));
	            intent.getIntExtra("com.brameno.btskaraokealbum.extra.PLAYER_TYPE", 0);
	            switch (state)
	            {
	            // Playing refreshes every control from the service, shows the pause button and
	            // starts the time blink.
	            case Playing:
	                updatePlayerControls();
	                updatePlayButtons(true);
	                startBlinking();
	                break;
	            case Stopped:
	            	// The seek bar is looked up again because onStop drops the cached reference.
	            	if (seekBar==null)
	            	{
	            		seekBar = (SeekBar)findViewById(R.id.seekbar);
	            	}
	            	if (seekBar!=null)
	            	{
	           			seekBar.setProgress(0);
	            	}
           			setCurrentTimeText("0:00");
	                updatePlayButtons(false);
	                startBlinking();
	        		// The title is blanked only while it shows a track, so the no-track text is
	        		// kept.
	        		if (statusText!=null && !statusText.equals(getString(R.string.no_track)))
	        		{
					    setTrackTitle("");
			        }
	                break;
	            case Paused:
	                updatePlayButtons(false);
	                // Paused only stops the timer, so the time label keeps the visibility the last
	                // tick left it with.
	                if (blinkTimer!=null)
	                {
	                	blinkTimer.stop();
	                }
	            	break;
	            case Preparing:
	            	// Preparing shows the new track's title from the service and zeroes progress
	            	// before playback begins.
	            	if (audioService!=null)
	            	{
	            		setTrackTitle(audioService.getCurrentTitle());
	            	}
	                updatePlayButtons(true);
	                startBlinking();
	           		if (seekBar!=null)
	           		{
	           			seekBar.setProgress(0);
	           		}
           			setCurrentTimeText("0:00");
	                break;
	            default:
	            	break;
	            }
	    		// Every state change redraws the list so the rows follow the player's state.
	    		RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brameno.btskaraokealbum.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until updatePlayerControls has found the seek bar
				// again after a stop.
				if (seekBar!=null)
				{
					// A missing position extra reads as 0, which resets the bar and shows the zero
					// time.
					int position = intent.getIntExtra("com.brameno.btskaraokealbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
			        setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.brameno.btskaraokealbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.brameno.btskaraokealbum.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. While the service is stopped and a
				// track title is showing, any new text blanks the title instead. Example: state
				// Stopped, title "Song", new text "Other" gives an empty title.
				if (null==nowPlayingText || nowPlayingText.length()==0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService!=null &&
					audioService.getState()==AudioService.PlaybackState.Stopped &&
					statusText!=null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.brameno.btskaraokealbum.broadcast.TRACK_CHANGED".equals(action)
				&& "com.brameno.btskaraokealbum.broadcast.ERROR".equals(action))
			{
				// Only ERROR actions reach this branch; TRACK_CHANGED is registered in onStart but
				// leads to no update. A null message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.brameno.btskaraokealbum.extra.ERROR_MESSAGE");
				if (null != errorMessage)
				{
	        		setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Time indicator state
	 */
	private boolean blinkOn = false;
	
	/**
	 * Time indicator blink timer
	 */
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			// Ticks before setCurrentTimeText has found the label do nothing, the flag flip
			// included.
			if (currentTimeView != null)
			{
				// Each tick shows the label when blinkOn is set and hides it otherwise, then flips
				// the flag, so visibility alternates from tick to tick.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Starts blinking the time indicator
	 */
	private void startBlinking()
	{
		// Blinking starts only once the time label is known, and the label is made visible at once
		// so each blink cycle starts from a shown label.
		if (null != blinkTimer && null != currentTimeView)
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread and may touch views and show dialogs.
	 */
	private final Handler handler = new Handler();

	private TextView currentTimeView;
	private void setCurrentTimeText(String timeString)
	{
		// The label is looked up lazily and cached; calls before the layout holds it do nothing.
		if (null==currentTimeView)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null!=currentTimeView)
		{
			currentTimeView.setText(timeString);
		}
	}
    
	private TextView totalTimeView;
	private void setTotalTimeText(String timeString)
	{
		if (null==totalTimeView)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null!=totalTimeView)
		{
			totalTimeView.setText(timeString);
		}
	}
    
	private void setTrackTitle(String trackTitle)
	{
		// statusText is set even when the view is missing. The receivers compare against this last
		// requested title, and onSaveInstanceState saves it.
		statusText = trackTitle;
		if (null==trackTitleView)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (null!=trackTitleView)
		{
			trackTitleView.setText(trackTitle);
		}
	}
    
	/**
	 * Playlist
	 */
	private Playlist playlist;
	
	/**
	 * RecyclerView
	 */
	protected RecyclerView playlistView;
	
	/**
	 * Layout manager keeps track of last view displayed.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * If the intent that launches us contains a request
	 * to autoplay a track, this is the index of that track.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Request to autostart playback.
	 */
	private boolean autoPlayPending;

	/**
	 * True if the playlist is built from resource tracks and kept by the playlist manager.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Latest known display rotation
	 */
	private int displayRotation = -1;

	/**
	 * Set when the refresh indicator should be started once the menu item exists.
	 */
	private boolean refreshSpinning;

	/**
	 * True if this activity can refresh its dynamic data
	 */
	private boolean refreshVisible;

	/**
	 * Set in onCreateOptionsMenu; null before the menu exists or when refresh is hidden.
	 * startRefreshSpinner records a request in refreshSpinning while it is null.
	 */
	private MenuItem refreshItem;

	/**
	 * Receives notifications from the PlaylistManager service.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Broadcast receiver listens for notifications from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's current playlist with the stored repeat
			// and shuffle modes. LOADED also saves it and refreshes the controls; EXPANDED instead
			// stops the refresh spinner.
			if ("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: the service is given the new list
				// only if it has none, or holds the list this screen is about to replace.
				boolean shouldTransferPlaylistToService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio434391_PlaylistManager.getCurrentPlaylist();
				// A null playlist from the manager leaves the screen and the service as they were.
				if (null != savedPlaylist)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Runs after playlist points at the new list, so the service's current track
					// is carried into it before the list is redrawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving writes the list, with the merged modes, back through the manager.
					savePlaylist();
					if (shouldTransferPlaylistToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					if (audioService!=null && isPlayingPlaylist() && audioService.getState()==AudioService.PlaybackState.Paused)
					{
						if (blinkTimer!=null)
						{
							blinkTimer.stop();
						}
					}
				}
			}
			else if ("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be used, so a new one is built from the resources.
				expandPlaylist();
			}
			else if ("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean shouldTransferPlaylistToService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio434391_PlaylistManager.getCurrentPlaylist();
				if (null != savedPlaylist)
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (shouldTransferPlaylistToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not the manager had a playlist.
				stopRefreshSpinner();
			}
			else if (!"com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusVal = intent.getStringExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.STATUS");
				if (null!=statusVal)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes anything, by stopping the spinner; loading and
					// saving errors fall through with no effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							return;
						default:
							return;
					}
				}
			}
		}
		
	}

	/** Hands a loaded playlist to the service, keeping the track the service is on. */
	private void syncServicePlaylist(Playlist savedPlaylist)
	{
		// Without a service list the new playlist is handed over as is. Otherwise the current
		// index is carried over: copied when the service list equals the new one, or, when it is
		// only the same playlist, found from the service's current item. A service list that is
		// neither returns early and the service keeps its own.
		if (audioService != null && savedPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				// When called from the receiver, playlist already refers to savedPlaylist, so this
				// compares the service list with the new one.
				if (!serviceList.isEqualTo(playlist))
				{
					if (!serviceList.isSameAs(savedPlaylist))
					{
						return;
					}
					// The service list's own index is used only if its item matches the service's
					// current item. Otherwise the item is searched in the new list, first as an
					// item, then by URL. Example: service list on index 3, whose item is the
					// current item, gives index 3.
					int index = serviceList.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = savedPlaylist.indexOf(audioItem);
							if (index == -1)
							{
								index = savedPlaylist.indexOf(audioItem.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or beyond the new list leaves the new list's own index
					// unchanged.
					if (savedPlaylist.isValidIndex(index))
					{
						savedPlaylist.setCurrentIndex(index);
					}
				}
				else
				{
					// An equal list, such as a re-expansion, takes the service's place in it.
					savedPlaylist.setCurrentIndex(serviceList.getCurrentIndex());
				}
				// The new list records the service's playback state, which savePosition later
				// stores.
				savedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(savedPlaylist);
			// startIndex is zeroed as at the other playlist handoffs in this class.
			audioService.startIndex = 0;
		}
	}

	/** Starts an expansion process running in the background */
	private void expandPlaylist()
	{
		// The manager is first given a playlist built from the folder and modes alone, without the
		// resource arrays. The EXPAND request itself carries the resource array ids and the file
		// name, and the result comes back as PLAYLIST_EXPANDED or an ERROR status.
		Intent intent = new Intent("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio434391_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio434391/playlist_859943_731979_434391";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio434391_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio434391_track_files);
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio434391_track_titles);
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio434391_track_descriptions);
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio434391_track_types);
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.FILENAME", "Audio434391_playlist.json");
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshSpinner();
	}
	
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.action.LOAD",
				null, this, Audio434391_PlaylistManager.class);
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.FILENAME", "Audio434391_playlist.json");
		// onCreate passes 0 while a track info dialog is being restored and one day otherwise;
		// onRestart passes one day.
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/** Saves the playlist */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.action.SAVE",
			null, this, Audio434391_PlaylistManager.class);
		intent.putExtra("com.brameno.btskaraokealbum.PlaylistManager.extra.FILENAME", "Audio434391_playlist.json");
		// The manager saves the playlist it currently holds, so this screen's list is stored there
		// just before the request.
		Audio434391_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Updates the playlist */
	private void refreshList()
	{
		if (null == playlistView) return;

		// The adapter is created on first use and afterwards only given the current playlist.
		if (null == playlistView.getAdapter())
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio434391));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the first fully visible row saved by savePosition, or row 0 when nothing
			// was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist!=null && audioService!=null)
		{
			// An auto-play index is played only when the service needs a reload or is paused on
			// another playlist, so a track already playing is not restarted. The index is cleared
			// either way.
			if (autoPlayTrack >= 0)
			{
				boolean current = playlist.isSameAs(audioService.getPlaylist());
				// Start when playback is complete, or when paused on another playlist
				if (audioService.needsReload() || audioService.isPaused() && !current)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play request there is nothing left to do, and autoPlayPending is
				// not touched.
				if (!autoPlayPending)
				{
					return;
				}
				boolean current = playlist.isSameAs(audioService.getPlaylist());
				// Start when playback is complete, or when paused on another playlist
				if (audioService.needsReload() || audioService.isPaused() && !current)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Custom preferences
	private SharedPreferences getModePreferences()
	{
		// A named preferences file shared by every screen that opens it, unlike getPreferences,
		// which is private to one activity. The repeat and shuffle modes live here.
		return getSharedPreferences("com.brameno.btskaraokealbum.AudioActivity", Context.MODE_PRIVATE);
	}
	
	// Repeat mode setting
	private Playlist.RepeatMode getRepeatMode()
	{
		// When preferences exist, the stored name or OFF is always used. The playlist and service
		// fallbacks run only if getModePreferences returned null. valueOf throws on a stored name
		// that is no longer a RepeatMode constant.
		Playlist.RepeatMode returnMode = null;
		SharedPreferences preferences = getModePreferences();
		if (null != preferences)
		{
			String preferred = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			returnMode = Playlist.RepeatMode.valueOf(preferred);
		}
		
		if (returnMode==null)
		{
			if (playlist != null)
			{
				returnMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				returnMode = audioService.getRepeatMode();
			}
			else
			{
				returnMode = Playlist.RepeatMode.OFF;
			}
		}
		return returnMode;
	}
	
	// Shuffle mode setting
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same lookup as getRepeatMode under PLAYLIST_MODE: with preferences present, the stored
		// name or SEQUENTIAL is used, and valueOf throws on an unknown name.
		Playlist.ShuffleMode returnMode = null;
		SharedPreferences preferences = getModePreferences();
		if (null != preferences)
		{
			String preferred = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			returnMode = Playlist.ShuffleMode.valueOf(preferred);
		}
		
		if (returnMode==null)
		{
			if (playlist != null)
			{
				returnMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				returnMode = audioService.getPlaylistMode();
			}
			else
			{
				returnMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return returnMode;
	}
	
	/** Saves current position and list mode */
	private void savePosition()
	{
		if (null != layoutManager)
		{
			// The first fully visible row is stored, or 0 when no row is fully visible, such as a
			// row taller than the list.
			int completelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			int lastPosition = 0;
			if (completelyVisiblePos != RecyclerView.NO_POSITION)
			{
				lastPosition = completelyVisiblePos;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", lastPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each menu entry's group id selects the action in onContextItemSelected, and its item id
		// carries the row position. 6 is track info; 1 to 3 are ringtone, notification and alarm,
		// and double as permission request codes; 4 is share.
		if (playlist==null || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item!=null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs a device with a phone radio, per canSetRingtone.
		if (ringtoneEnabled && canSetRingtone())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio434391_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return analyticsHelper.isAvailable(Audio434391.this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * @return the parent activity class names
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen, the pending request resumes if the permission
		// is now held and a request is pending. If the permission is still missing, the pending
		// fields are cleared.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_ID)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed(); 
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService!=null)
			{
				// Play always hands this screen's playlist to the service and starts from its
				// current index, or from 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.brameno.btskaraokealbum.extra.TRACK_INDEX", (playlist!=null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.brameno.btskaraokealbum.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService!=null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService!=null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service is on this playlist, the service moves to the previous track.
			// Otherwise only the local index moves and the list redraws; nothing plays.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (null != playlist)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Same split as prev: the service skips ahead, or only the local index advances with a
			// manual reason.
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist!=null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode current = getShuffleMode();
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (current == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode current = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
			// mode.
			switch (current)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// Item ids carry the row position set in onCreateContextMenu, so -1 marks an item that did
		// not come from that menu.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Track info
			if (null != playlist)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (null != audioItem)
				{
					audioItem.kind.isLive();
					pendingTrack = audioItem;
					// Shows the progress dialog, id 3; onPrepareDialog then starts the metadata
					// task for pendingTrack.
					showDialog(3);
				}
			}
			return true;
		}
		
		Intent intent = null;
		switch (groupId)
		{
		case 1:
			if (ringtoneEnabled)
			{
				// Groups 1 to 3 need write-settings access first. Without it the request waits in
				// the pending fields until onActivityResult resumes it.
				if (canWriteSettings())
				{
					requestRingtonePermission(1, position);
				}
				else
				{
					requestWriteSettingsPermission(1, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(2, position);
				}
				else
				{
					requestWriteSettingsPermission(2, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(3, position);
				}
				else
				{
					requestWriteSettingsPermission(3, position);
				}
				return true;
			}
			break;
		case 4:
			if (shareEnabled)
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String shareText = getListeningText(audioItem);
						// getListeningText already wraps its text in the listening string, so the
						// app-name fallback only applies if that yields nothing.
						if (0 == shareText.length())
						{
							shareText = getString(R.string.listening_to, AppThemes.getDisplayName(this, themeColorIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist!=null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem!=null && audioItem.isDownloadable() && !audioItem.kind.isLive())
				{
					// A fresh request code per use keeps this PLAY pending intent from matching an
					// earlier one. Extras are not compared when pending intents are matched, so
					// with flag 0 an older token would keep its old track index.
					int requestCode = RequestCodeGenerator.nextId();
					
					String autoStartTitle = audioItem.title;
					Intent playIntent = new Intent("com.brameno.btskaraokealbum.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.brameno.btskaraokealbum.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.brameno.btskaraokealbum.extra.PLAYER_TYPE", 0);
					if (playlist != null)
					{
						playIntent.putExtra("com.brameno.btskaraokealbum.extra.PLAYLIST_ID", playlist.playlistId);
					}

					playIntent.putExtra("com.brameno.btskaraokealbum.extra.PLAYLIST_MANAGER_PREFIX", Audio434391_PlaylistManager.getActionPrefix());
					if (null != autoStartTitle && !autoStartTitle.isEmpty())
					{
						playIntent.putExtra("com.brameno.btskaraokealbum.extra.TITLE", autoStartTitle);
					}

					Intent loadIntent = Audio434391_PlaylistManager.createLoadIntent(this, "Audio434391_playlist.json");
					int loadIntentRequestCode = RequestCodeGenerator.nextId();
					PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentRequestCode, loadIntent, 0);
					playIntent.putExtra("com.brameno.btskaraokealbum.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (null != autoplayIntent)
					{
						// Without a bound cache service the download is requested through a
						// DOWNLOAD intent; otherwise the service is called directly.
						if (null == audioCacheService)
						{
							intent = new Intent("com.brameno.btskaraokealbum.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY", true);
							intent.putExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(audioItem.url, false, true, autoplayIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// When no pending intent could be made, the menu selection is still consumed
					// after the toast.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case 12:
			// Download
			if (playlist!=null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem!=null && audioItem.isDownloadable() && !audioItem.kind.isLive())
				{
					// Same routing as download-and-play, but no play request is attached.
					if (null == audioCacheService)
					{
						intent = new Intent("com.brameno.btskaraokealbum.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.brameno.btskaraokealbum.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						audioCacheService.download(audioItem.url);
					}
					return true;
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the selection falls through to
			// the final return.
			if (playlist!=null && audioCacheService!=null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem!=null)
				{
					audioCacheService.cancelDownload(audioItem.url);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			// Both groups play the row.
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause
			if (audioService!=null && playlist!=null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 17:
			// Stop
			if (audioService!=null && playlist!=null
				&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		case 18:
			// Stop and rewind
			if (audioService!=null && playlist!=null)
			{
				boolean needUpdate = false;
				// The playing row is rewound through the service and its saved progress reset. Any
				// other row only has its saved progress reset in the cache. The list redraws when
				// either happened.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getKey(position), 0);
					}
					needUpdate = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.updateProgress(playlist.getKey(position), 0);
					needUpdate = true;
				}
				if (needUpdate)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case 19:
			// Remove from cache
			if (playlist!=null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem!=null)
				{
					// Without a bound cache service the delete goes through a DELETE intent;
					// otherwise the service deletes the file directly.
					if (audioCacheService==null)
					{
						intent = new Intent("com.brameno.btskaraokealbum.AudioCache.action.DELETE",
								null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.brameno.btskaraokealbum.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
					else
					{
						audioCacheService.deleteFile(audioItem.url);
					}
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Groups that break, including those whose feature flag is off, still report the item as
		// handled.
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog ids: 2 is track info and 3 is the wait dialog while metadata loads.
		// onPrepareDialog fills them in on each showDialog call.
		switch (id)
		{
		case 2:
			// Track info
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				Dialog dlg = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Both ways of dismissing clear showingTrackInfo, so onPrepareDialog
							// stops filling fields and saved state no longer records the dialog as
							// shown.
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
					}).create();
				return dlg;
			}
		case 3:
			// Shows waiting dialog while getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the metadata task and removes the dialog so it is
						// rebuilt on the next request. With no task running, cancelling leaves the
						// fields untouched.
						if (metaTask != null)
						{
							metaTask.cancel(true);
							metaTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
   public void onCreate(Bundle savedInstanceState)
   {
		super.onCreate(savedInstanceState);
       
       // Every receiver in this class is registered and unregistered through this local manager.
       broadcastManager = LocalBroadcastManager.getInstance(this);

       setToolbarTitle(R.string.Audio434391_activity_title);
		
       ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
       if (stub!=null)
       {
           // View.NO_ID leaves the inflated root with the id from its own layout.
           stub.setLayoutResource(R.layout.music_controls);
           stub.setInflatedId(View.NO_ID);

           View inflated = stub.inflate();
           if (inflated==null)
           {
               stub.setVisibility(View.GONE);
           }
       }

       // Buttons found here are cached for updatePlayButtons. Play, pause, prev, next, shuffle and
       // repeat all route to onClick.
       if (playButton == null)
       {
           playButton = (ImageButton)findViewById(R.id.play);
       }
       if (playButton!=null)
       {
           playButton.setOnClickListener(this);
       }

       if (pauseButton == null)
       {
           pauseButton = (ImageButton)findViewById(R.id.pause);
       }
       if (pauseButton!=null)
       {
           pauseButton.setOnClickListener(this);
       }

       ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
       if (imageButton!=null)
       {
           imageButton.setOnClickListener(this);
       }

       imageButton = (ImageButton)findViewById(R.id.next);
       if (imageButton!=null)
       {
           imageButton.setOnClickListener(this);
       }
       
       imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
       if (imageButton!=null)
       {
           imageButton.setOnClickListener(this);
       }

       imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
       if (imageButton!=null)
       {
           imageButton.setOnClickListener(this);
       }
       
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColorIndex == -1)
		{
			themeColorIndex = AppThemes.getThemeIndex(Audio434391.this);
		}

		boolean showingInfo;
		// Restores dialog and title state. A pending metadata request counts as showing info, so
		// the playlist is loaded with no age limit below.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			// These keys match the ones written in onSaveInstanceState and must be changed
			// together.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText!=null)
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the intent asks for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		
		// While the manager is busy, no new load starts. The refresh action is decided from the
		// resources only on a fresh start, the spinner resumes if an expansion is running, and the
		// result arrives later through PlaylistManagerReceiver.
		if (Audio434391_PlaylistManager.isSavingOrExpanding(this))
		{
			if (null == savedInstanceState)
			{
				playlistExpandable = Playlist.hasResourceTracks(this,
						R.array.Audio434391_track_types,
						R.array.Audio434391_track_files);
				refreshVisible = playlistExpandable;
			}
			if (Audio434391_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.hasResourceTracks(this,
					R.array.Audio434391_track_types,
					R.array.Audio434391_track_files);
			// Resource-track playlists are loaded through the manager. Others are built
			// synchronously from the resource arrays and shown at once.
			if (playlistExpandable)
			{
				refreshVisible = true;
				boolean immediate = showingTrackInfo || showingInfo;
				loadPlaylist(immediate ? 0 : TimeUnit.DAYS.toMillis(1));
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio434391/playlist_859943_731979_434391";
				builder = builder.withResources(Audio434391.this, R.array.Audio434391_track_files, R.array.Audio434391_track_titles, R.array.Audio434391_track_descriptions, R.array.Audio434391_track_types);
				
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// The hardware volume keys change music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AndromoAdManager.initialize(Audio434391.this, contentLinearLayout);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 makes the icon color come from the toolbar theme until onToolbarSwatchReady supplies
		// one.
		applyThemeColors(-1);
   }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AndromoAdManager.initialize(Audio434391.this, contentLinearLayout);
	}
	
	private StreamType streamType = StreamType.STREAM;
	MetadataTask metaTask;
	private boolean paused;
	private Toast toast = null;
	
	@Override
	protected void onDestroy()
	{
		// Both metadata listeners compare against metaTask, so nulling it here also makes a late
		// callback drop its result.
		if (metaTask != null)
		{
			metaTask.cancel(true);
			metaTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible)
		{
			// The share item is always shown as an action with its icon when sharing is visible,
			// and removed otherwise.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshVisible)
		{
			// refreshItem is captured only when refresh is visible. A spin requested before the
			// menu existed starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		if (id == R.id.goto_current_track)
		{
			// Only shows a toast; it does not scroll the list.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.refresh)
		{
			// The scroll row is saved before re-expanding so refreshList can restore it when the
			// new list arrives.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist!=null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist!=null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist!=null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
		}
		else if (id == R.id.share)
		{
			String shareText = "";
			// Prefers the service's current title and, if shareable, its URL; then the local
			// current item; then the app's display name.
			if (audioService!=null && audioService.hasTrack())
			{
				String nowPlayingText = audioService.getCurrentTitle();
				if (nowPlayingText!=null && nowPlayingText.length()>0 && !nowPlayingText.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem!=null && audioItem.isShareable())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += audioItem.url;
				}
			}
			else if (playlist!=null && playlist.getCurrentIndex()!=-1)
			{
				shareText = getListeningText(playlist.getCurrentItem());
			}
			if (0 == shareText.length())
			{
				shareText = getString(R.string.listening_to, AppThemes.getDisplayName(Audio434391.this, themeColorIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false so the superclass also sees the shuffle items.
			handled = false;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
		}
		else if (id == R.id.stop)
		{
			if (audioService!=null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		}
		else
		{
			handled = false;
		}
			
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();
		paused = false;
	}
	
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrack;
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Set track info fields appropriately
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView trackInfoSubview = null;
				
				trackInfoSubview = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoSubview != null)
				{
					trackInfoSubview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View trackInfoSubview1 = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoSubview2 = trackInfoView.findViewById(R.id.artist_line);
				trackInfoSubview = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.VISIBLE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.VISIBLE); }
					if (trackInfoSubview != null)
					{
						trackInfoSubview.setText(trackInfoArtist);
						trackInfoSubview.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.GONE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.GONE); }
					if (trackInfoSubview != null) { trackInfoSubview.setVisibility(View.GONE); }
				}

				trackInfoSubview1 = trackInfoView.findViewById(R.id.album_heading);
				trackInfoSubview2 = trackInfoView.findViewById(R.id.album_line);
				trackInfoSubview = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.VISIBLE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.VISIBLE); }
					if (trackInfoSubview != null)
					{
						trackInfoSubview.setText(trackInfoAlbum);
						trackInfoSubview.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.GONE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.GONE); }
					if (trackInfoSubview != null) { trackInfoSubview.setVisibility(View.GONE); }
				}
				
				trackInfoSubview1 = trackInfoView.findViewById(R.id.year_heading);
				trackInfoSubview2 = trackInfoView.findViewById(R.id.year_line);
				trackInfoSubview = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.VISIBLE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.VISIBLE); }
					if (trackInfoSubview != null)
					{
						trackInfoSubview.setText(trackInfoYear);
						trackInfoSubview.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.GONE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.GONE); }
					if (trackInfoSubview != null) { trackInfoSubview.setVisibility(View.GONE); }
				}

				trackInfoSubview1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackInfoSubview2 = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoSubview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.VISIBLE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.VISIBLE); }
					if (trackInfoSubview != null)
					{
						trackInfoSubview.setText(trackInfoShoutcast);
						trackInfoSubview.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.GONE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.GONE); }
					if (trackInfoSubview != null) { trackInfoSubview.setVisibility(View.GONE); }
				}

				trackInfoSubview1 = trackInfoView.findViewById(R.id.description_heading);
				trackInfoSubview2 = trackInfoView.findViewById(R.id.description_line);
				trackInfoSubview = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.VISIBLE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.VISIBLE); }
					if (trackInfoSubview != null)
					{
						trackInfoSubview.setText(trackInfoDescription);
						trackInfoSubview.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Posting defers scrollTo until after the dialog is laid out, when the
							// scroll view has content height to scroll into.
							scroll.post(new Runnable()
							{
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
					if (trackInfoSubview1 != null) { trackInfoSubview1.setVisibility(View.GONE); }
					if (trackInfoSubview2 != null) { trackInfoSubview2.setVisibility(View.GONE); }
					if (trackInfoSubview != null) { trackInfoSubview.setVisibility(View.GONE); }
				}
			}
		}
		else if (id == 3)
		{
			// Picks a metadata source: live tracks fetch by URL unless that URL failed before,
			// assets read the packaged file, and other tracks read the stream URL. Each listener
			// reaches showTrackInfo only while its task is still metaTask.
			AudioItem item = pendingTrack;
			if (item!=null)
			{
				if (item.kind.isLive())
				{
					if (isNewTrack(item.url))
					{
						pendingTrack = item;
						OnMetadataListener metadataListener = new OnMetadataListener(item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
						metaTask = fetchTask;
						fetchTask.execute(item.url);
					}
					else
					{
						// A live URL that failed last time shows the item's own info at once, with
						// empty metadata.
						showTrackInfo(item, MetadataInfo.empty());
					}
				}
				else
				{
					pendingTrack = item;
					OnAssetMetadataListener assetMetadataListener = new OnAssetMetadataListener(item);
					if (item.isAsset())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(assetMetadataListener);
						metaTask = assetTask;
						try
						{
							String url = item.url;
							// Asset paths are relative to the playlist folder. An empty folder
							// means the asset root, as does a request restored before the playlist.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								url = folder + "/" + url;
							}
							// An asset that cannot be opened falls back to a dialog built from the
							// item's title and description.
							AssetFileDescriptor descriptor = getAssets().openFd(url);
							assetTask.execute(descriptor);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							metaTask = null;
							pendingTrack = null;
							if (handler!=null)
							{
								final AudioItem finalItem = item;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										String noInfo = getString(R.string.error_no_info_available_for_this_track);
										String message = finalItem.title;
										// Example: title "Song" and no description gives "Song",
										// two newlines and the no-info text; an empty title gives
										// the no-info text alone.
										if (message==null || message.length()==0)
										{
											message = noInfo;
										}
										else if (finalItem.description==null || finalItem.description.length()==0)
										{
											message += "\n\n" + noInfo;
										}
										else
										{
											message += "\n\n" + finalItem.description;
										}
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = finalItem.description;
										trackInfoTitle = message;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						StreamMetadataTask streamTask = new StreamMetadataTask(assetMetadataListener);
						metaTask = streamTask;
						streamTask.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending track only a toast is posted; no task starts.
				if (handler!=null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showToast(getString(R.string.error_no_info_available_for_this_track));
						}
					});
				}
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String stateString)
	{
		// The mode is applied to the service, the local playlist and the icon, then persisted so
		// getRepeatMode returns it. A null or empty stateString shows no toast.
		if (audioService!=null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (null != playlist)
		{
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences preferences = getModePreferences();
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (null != stateString && stateString.length() > 0)
		{
			showToast(stateString);
		}
	}

	private void showToast(String message)
	{
		// One Toast is reused, so quick mode changes replace its text instead of queuing several
		// toasts.
		if (message != null && message.length() > 0)
		{
			if (null == toast)
			{
				toast = Toast.makeText(Audio434391.this, "", Toast.LENGTH_SHORT);
			}

			if (null != toast)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String stateString)
	{
		// The local playlist is reshuffled when shuffle turns on.
		if (null != playlist)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist playingPlaylist = null;
		if (null != audioService)
		{
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist!=null)
		{
			playingPlaylist.shuffleMode = shuffleMode;
			// The service's playlist is reshuffled only when it does not match the local one, so a
			// shared list is not shuffled twice.
			boolean differentPlaylists = playlist==null || !playingPlaylist.matches(playlist);
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && differentPlaylists)
			{
				playingPlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getModePreferences();
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (null != stateString && stateString.length() > 0)
		{
			showToast(stateString);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the stored modes each time the menu is about to
		// show.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem!=null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu!=null)
			{
				MenuItem status = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (status != null)
				{
					status.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem!=null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu!=null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					itemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemID = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				MenuItem status = repeatModeSubMenu.findItem(itemID);
				if (status!=null)
				{
					status.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each request code maps to its ringtone type, matching the labels in getTypeLabel. An
        // empty array means the request was cancelled. The pending codes are cleared after every
        // result.
        switch (requestCode)
        {
            case RINGTONE_PERMISSION_REQUEST_ID:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST_ID:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST_ID:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

	/** Check for expand result */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to the screen picks up work the manager finished meanwhile: EXPANDED starts a
		// new expansion and SAVED reloads with a one-day limit.
		if (playlistExpandable)
		{
			AndromoAdManager.clobberPlaylistManager();
			PlaylistStatus status = Audio434391_PlaylistManager.getStatus(Audio434391.this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

   @Override
   protected void onResume()
   {
       super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
   }

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		// The scroll offset is read from the live dialog only while it shows; otherwise none is
		// saved and onCreate restores 0.
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// Saved so a restored screen still skips the fetch for a live URL that failed.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshVisible);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getStreamType(Audio434391.this);

		// serviceBinding blocks a second bind while the first connection is pending; serviceBound
		// becomes true only in onServiceConnected.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.brameno.btskaraokealbum.audio.action.START",
				null, this, AudioService.class);
			serviceIntent.putExtra("com.brameno.btskaraokealbum.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent("com.brameno.btskaraokealbum.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		// Receivers are registered once per start. onStop unregisters and nulls them, so the next
		// start registers fresh ones.
		if (audioReceiver==null)
		{
			IntentFilter filter = new IntentFilter("com.brameno.btskaraokealbum.broadcast.STATE_CHANGED");
			filter.addAction("com.brameno.btskaraokealbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.brameno.btskaraokealbum.broadcast.POSITION_CHANGED");
			filter.addAction("com.brameno.btskaraokealbum.broadcast.TRACK_CHANGED");
			filter.addAction("com.brameno.btskaraokealbum.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameno.btskaraokealbum.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.brameno.btskaraokealbum.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver!=null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.brameno.btskaraokealbum.Audio434391.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver!=null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Controls refresh now and again once the audio service connects.
		updatePlayerControls();
	}

	private void requestRingtonePermission(int requestCode, int position)
	{
        // requestCode is the context-menu group (1, 2 or 3) and doubles as the permission request
        // code. position is the playlist row. Both wait in the pending fields until a result
        // arrives.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Storage permission is asked for first; granting or refusing it lands in
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(Audio434391.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio434391.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio434391.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio434391.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // The permission is already held, so the sound is set at once and the pending request
            // is cleared.
            switch (requestCode)
            {
                case RINGTONE_PERMISSION_REQUEST_ID:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
                case NOTIFICATION_PERMISSION_REQUEST_ID:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case ALARM_PERMISSION_REQUEST_ID:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
                default:
                break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 the write-settings permission is granted at install, so it always counts
		// as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int position)
	{
        // Opens the system write-settings screen for this package. The result returns through
        // onActivityResult under request id 50, which resumes the pending request.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.brameno.btskaraokealbum"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

	/**
	 * -1 means no pending request; the two fields are always set and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
    /**
     * The ids 1 to 3 equal the context-menu group ids, so a group id passes straight through as
     * the request code.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_ID = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_ID = 2;
    private static final int ALARM_PERMISSION_REQUEST_ID = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;
    
	// Features
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/** Show an AlertDialog with explanation for permissions */
	private void showPermissionDialog(String explainerText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(Audio434391.this).setMessage(explainerText)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
	}

	/**
	 * Saves the playlist if needed, unbinds the service and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is loading or expanding.
		if (playlistExpandable && !Audio434391_PlaylistManager.isLoadingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			// cancel(true) stops the sync loop at its next isCancelled check and keeps
			// onPostExecute from touching the list.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound || serviceBinding)
		{
			// Unbinding also covers a bind still pending, since serviceBinding is set as soon as
			// bindService is called.
			unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
		}
		unbindService(cacheServiceConnection);

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so the next lookup finds them again after the screen returns.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int primaryColor)
	{
		// -1 means no swatch color, and the control strip keeps its background.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != playControls)
			{
				playControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private boolean canSetRingtone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as capable; only a device reporting no phone type is
		// refused.
		return null==tm || tm.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service's playlist is the same as this screen's, which gates every
		// player broadcast and the seek bar.
		return audioService!=null && playlist!=null && playlist.isSameAs(audioService.getPlaylist());
	}

	private String getTypeLabel(int ringtoneType)
	{
		int labelResId;
		// Accepts only the ringtone, notification and alarm types; anything else throws.
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM: labelResId = R.string.alarm_sound; break;
		case RingtoneManager.TYPE_NOTIFICATION: labelResId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_RINGTONE: labelResId = R.string.ringtone; break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(labelResId);
	}
	
	private String getListeningText(AudioItem audioItem)
	{
		String retVal = "";
		
		if (null != audioItem)
		{
			// Example: title "Song", artist "A", album "B" gives "Song (A, B)", then a space and
			// the URL when shareable. An empty title gives the URL alone.
			String text = audioItem.title;
			if (null != text && text.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				final boolean HasArtist = artist != null && artist.length() > 0;
				final boolean HasAlbum = album != null && album.length() > 0;
				final boolean HasYear = year != null && year.length() > 0;
				
				if (HasArtist || HasAlbum || HasYear)
				{
					text += " (";
					
					if (HasArtist)
					{
						text += artist;
						
						if (HasAlbum)
						{
							text += ", " + album;
						}
						if (HasYear)
						{
							text += ", " + year;
						}
					}
					else if (HasAlbum)
					{
						text += album;
						
						if (HasYear)
						{
							text += ", " + year;
						}
					}
					else if (HasYear)
					{
						text += year;
					}
					
					text += ")";
				}
				
				retVal = text;
				
				if (audioItem.isShareable())
				{
					if (retVal.length() > 0)
					{
						retVal += " ";
					}
					retVal += audioItem.url;
				}
			}
			else
			{
				String url = audioItem.url;
				if (null != url && url.length() > 0)
				{
					retVal = audioItem.url;
				}
			}
		}
		
		// Wrapped even when empty, so a null item still yields the listening string with an empty
		// argument.
		retVal = getString(R.string.listening_to, retVal);
		
		return retVal;
	}
	
	private void startRefreshSpinner()
	{
		// Expands the action view when the menu item exists; otherwise records the request so
		// onCreateOptionsMenu starts it.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clears any deferred request too, so a later menu creation does not start the spinner.
		refreshSpinning = false;		
	}
	
	/**
	 * URL of the last live track whose metadata fetch returned nothing. volatile makes each write
	 * visible across threads.
	 */
	volatile String lastBadHtml;
	
	/** Broadcast receiver for SetRingtoneService */
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.brameno.btskaraokealbum.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.brameno.btskaraokealbum.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private void setRingtone(int position, int ringtoneType)
	{
		// Requires mounted external storage. Live streams are refused, and only the ringtone type
		// needs a phone radio.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			
			if (null != playlist)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if (null != item)
				{
					if (item.kind.isLive())
					{
						// Live streams cannot be used as ringtones
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.brameno.btskaraokealbum.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.brameno.btskaraokealbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.brameno.btskaraokealbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	void showTrackInfo(final AudioItem item, final MetadataInfo metadata)
	{
		// Clears the task and pending track first, then posts to the main thread to swap the wait
		// dialog for the info dialog.
		metaTask = null;
		pendingTrack = null;
		
		Handler h = handler;
		if (h!=null)
		{
			h.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
				
					String description;
					// Compared by identity with MetadataInfo.empty(), so a separate but equal
					// empty object takes the else branch.
					if (metadata == null || metadata == MetadataInfo.empty())
					{
						trackInfoTitle = item.title;
						description = "";
					}
					else
					{
						String nl = System.getProperty("line.separator");
						
						if (metadata.getDescription().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + metadata.getDescription();
						}
						else
						{
							trackInfoTitle = item.title;
						}
					
						// Filled metadata puts its status, listener counts and bitrate, one per
						// line, into the stream-status field, and adds any description after the
						// title.
						description = getString(metadata.online!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
						description += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.totalListeners) + nl;
						description += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
						description += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
						description += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
		
					showingTrackInfo = true;
					
					showDialog(2);
					isNewTrack(item.url);
				}
			});
		}
	}

	private void updatePlayButtons(boolean playing)
	{
		// Exactly one of play and pause is visible: pause only while this screen's playlist is the
		// one playing.
		boolean activePlaying = playing && isPlayingPlaylist();
		
		// Play
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton!=null)
		{
			if (activePlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Pause
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton!=null)
		{
			if (activePlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updatePlayerControls()
	{
		// The seek bar is looked up on each call; it is then either bound to the service's current
		// track or every control is reset to the no-track state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar!=null)
		{
			if (audioService!=null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					// The bar's max and progress use the service's duration and position values
					// directly, so seekTo receives values in the same unit.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no track title is shown, so a
					// title from a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getCurrentTitle());
					}
					
					int position = audioService.getPosition();
					String currentTimeText;
					if (position!=-1)
					{
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);

					int time = audioService.getDuration();
					setTotalTimeText(time!=-1 ? TimeFormatter.format(time) : "0:00");

					if (audioService.isPlaying())
					{
						// Starts the once-per-second progress loop, which progressUpdater keeps
						// going while the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener replaces the old one on each call. Drags seek the service only
				// while this playlist plays, but the time label follows the drag either way.
				SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService!=null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							String progressText = TimeFormatter.format(progress);
			        		setCurrentTimeText(progressText);
						}
					}
				};
                seekBar.setOnSeekBarChangeListener(seekBarListener);
                
				updatePlayButtons(audioService.isPlaying());
				
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
        		setTotalTimeText("0:00");
        		setTrackTitle(getString(R.string.no_track));
        		startBlinking();
        		RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable()
	{
		// Posted on the seek bar at one-second intervals; it stops rescheduling once the service
		// stops playing or the bar is gone.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar!=null)
				{
					int position = audioService.getPosition();
					if (position!=-1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Repeat if still playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private SeekBar seekBar;

	private TextView trackTitleView;
	
	private void playTrack(int index)
	{
		if (null != playlist)
		{
			// Sets the local index first, then hands the whole playlist and the index to the
			// service. Nothing is sent when the service is not connected or the adapter has no
			// item at that index.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter!=null) ? (AudioItem)adapter.getItem(index) : null;
		if (item!=null && audioService!=null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.brameno.btskaraokealbum.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updatePlayerControls take the service's title
			// for the new track.
			trackTitleView = null;
			// Before the first connection the PLAY intent is also used to bind, and the controls
			// refresh in onServiceConnected.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode newShuffleMode)
	{
		// Active modes use the light color and inactive ones the dark color, matching
		// applyThemeColors.
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != imageButton)
		{
			int applyColor;
			switch (newShuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					applyColor = darkIconColor;
					break;
				case SHUFFLE:
					applyColor = lightIconColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(applyColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != imageView)
		{
			int applyColor;
			switch (newRepeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					applyColor = darkIconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					applyColor = lightIconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeColors.getAttributeColor(this, R.attr.colorPrimary));
					applyColor = lightIconColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(darkIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(applyColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
   /**
    * Metadata listener for live streams.
    */
	protected class OnMetadataListener implements MetadataTask.OnMetadataListener
	{
		/** Track for which metadata is fetched */
		private AudioItem item;

		OnMetadataListener(AudioItem item)
		{
			this.item = item;
		}
	
		/** Called when metadata is done being fetched */
		public void onMetadata(MetadataTask task, MetadataInfo metadata)
		{
			// Results from a task that is no longer metaTask, because it was cancelled or
			// replaced, are dropped.
			if (metaTask == task)
			{
				if (metadata == null)
				{
					// A failed fetch records its URL so isNewTrack refuses to fetch it again, and
					// the dialog still opens with the item's own info.
					metadata = MetadataInfo.empty();
					if (lastBadHtml == null || !lastBadHtml.equals(task.url))
					{
						lastBadHtml = task.url;
					}
				}
				showTrackInfo(item, metadata);
			}
		}
	}

	/**
	 * Metadata listener for asset and stream tracks.
	 */
	protected class OnAssetMetadataListener implements MetadataTask.OnMetadataListener
	{
		private AudioItem item;

		public OnAssetMetadataListener(AudioItem item)
		{
			super();
			this.item = item;
		}

		public void onMetadata(MetadataTask task, MetadataInfo metadata)
		{
			// Unlike the live listener, a failed result is not recorded, so the next request for
			// this track fetches again.
			if (metaTask == task)
			{
				if (metadata == null)
				{
					metadata = MetadataInfo.empty();
				}
				showTrackInfo(item, metadata);
			}
		}
	}
}
