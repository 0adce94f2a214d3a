/*
 * Runs a radio playlist screen. It builds or loads a playlist, lists it in a RecyclerView and
 * drives playback through a bound AudioService by sending it play, pause, stop, next and previous
 * intents. Loading, expanding and saving the playlist go to Radio84291_PlaylistManager as service
 * intents, and the results come back as broadcasts to PlaylistManagerReceiver, which replaces the
 * shared playlist field and syncs it with the service. AudioServiceReceiver turns playback
 * broadcasts into button, title, time and blink updates. Context menu actions cover track info
 * dialogs, sharing and caching, and setting sounds through write-settings and storage permission
 * requests that carry pendingType and pendingIndex.
 */
package com.mivorio.dev137436.app382229;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio84291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, StatusCallbacks.StatusListener, StatusCallbacks.ErrorListener {
  private static boolean enabled = true;
  /**
   * Shared by all instances of the screen. isParentReachable asks it whether the parent screen can
   * be reached for the "material" key.
   */
  private static MivorioActivity.ParentHelper parentNavigation = new MivorioActivity.ParentHelper();
  private int toolbarColor;
  private String statusText;
  /**
   * Set from the binder in playbackConnection and cleared in onDestroy. Binding is asynchronous,
   * so nearly every playback path checks this for null before using it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and cleared in onStop, so a pass over the cache never outlives the started state.
   */
  private CacheRefreshTask cacheRefreshTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState, read
   * back in onCreate and reapplied by a posted scrollTo in onPrepareDialog. It is reset to 0
   * whenever fresh info is shown.
   */
  int trackInfoScrollY;
  /**
   * These strings hold the contents of the track info dialog (id 2). They are filled by
   * fillTrackInfo or the metadata callback and saved across recreation. A null or empty value
   * hides that section of the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoAlbumShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. onPrepareDialog for the progress dialog (id 3) reads
   * it to start the fetch. It is saved as "GettingTrackInfo" so a recreated activity knows a fetch
   * was in flight.
   */
  AudioItem pendingItem;
  /**
   * The running fetch: a TrackInfoFetcher, MetadataLoader or RemoteInfoTask. Cancelling the
   * progress dialog or destroying the activity cancels it.
   */
  BackgroundTask trackInfoTask;
  /**
   * Uri of the last stream whose info fetch ended with error -1 or -3. isNewHtml compares against
   * it, and a match shows the dialog without fetching again. It is written from a fetch callback,
   * hence volatile.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources describe a playlist that the playlist manager must expand,
   * rather than one built directly. It gates loading in onCreate, reloading in onRestart and
   * saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next point that has both a playlist and a service starts track 0 and clears the
   * flag. Those points are the service connection and refreshList.
   */
  private boolean autoStartPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when a refresh spinner was requested before the options menu created refreshItem.
   * onCreateOptionsMenu starts the spinner once the item exists.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It follows playlistExpandable and is saved
   * across recreation.
   */
  private boolean needRefresh;
  /**
   * True while the track info dialog is meant to be showing. Its OK button or a cancel clears it.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own playlist. When the service already holds an equal playlist, this field is
   * switched to the service's instance, so changes made through it then act on the object the
   * service plays.
   */
  private Playlist playlist;
  private CacheStore cacheStore;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Index into TrackNames for the fallback share text. The value -1 means not chosen yet, and
   * onCreate then fills in the default.
   */
  int trackNameIndex = -1;
  /**
   * Pending sound request. pendingType is 1 for ringtone, 2 for notification or 3 for alarm,
   * matching the context menu group ids and the storage permission request codes; pendingIndex is
   * the playlist position. Both are -1 when nothing is pending and are reset after each outcome.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  private PlaybackMode playMode = PlaybackMode.STREAM;
  private Toast toast = null;
  /**
   * Tint for the player icons and for the title and time text. applyColors replaces this default
   * with the toolbar theme's text color or the swatch color. accentColor starts equal to it and
   * then takes the theme accent.
   */
  private int controlColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  /**
   * serviceBound turns true in onServiceConnected; serviceBinding turns true at bindService and
   * stays set until onStop. onStart binds only when both are false, and onStop unbinds when either
   * is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These four flags decide which sound and share entries the context menu offers and whether the
   * matching actions run; all start false.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  /**
   * When true, the options menu shows share as an always-visible icon; otherwise the share item is
   * removed.
   */
  private boolean shareAction = false;
  /**
   * Phase of the blink cycle. The blink timer shows the time view when it is true and hides it
   * when false, then flips it.
   */
  private boolean blinkOn = false;
  /**
   * Created while the activity is constructed, so runnables posted to it run on that thread. Track
   * info results go through it before they touch any dialog.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate; -1 until it has been read.
   */
  private int rotation = -1;

  /**
   * Binding callback for AudioService. Once connected, it refreshes the UI and starts blinking if
   * this playlist is paused, then reconciles the two playlists. If the service holds an equal
   * non-empty playlist, the activity adopts the service's instance and points the adapter at it.
   * If the service's playlist is null or empty, the activity's playlist is handed to the service
   * instead.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // Paused playback of this playlist is shown by blinking the time display.
      if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null)
          blinkTimer.start();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When isSameAs holds, the service's instance replaces the local one, so both sides
          // share a single object from here on.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoAdvance(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service had no playlist or an empty one, so it takes this activity's playlist with
          // the same player type and auto-advance settings as playTrack uses.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoAdvance(false);
        }
        // An auto-start requested before the service was ready runs here, from track 0, and only
        // once.
        if (autoStartPending) {
          playTrack(0);
          autoStartPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Binding callback for AudioCacheService. On connect it switches the service to this screen's
   * own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchCache("Radio84291_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // On disconnect both the bound flag and cacheStore are cleared.
      cacheBound = false;
      cacheStore = null;
    }
  };

  // Toggles the visibility of the time display while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Ticks alternate the view: blinkOn true shows it and sets false; blinkOn false hides it and
      // sets true.
      if (timeView != null) {
        if (blinkOn)
          timeView.setVisibility(View.VISIBLE);
        else
          timeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Shows the service's playback position on the seek bar and time view, then posts itself again
   * after 1000 ms while the service reports playing. The display therefore ticks once a second and
   * stops by itself when playback stops. A position of -1 is shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.formatMillis(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // Without a seek bar only the time text is updated, and the time view's message queue
          // carries the repeat.
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTime(TimeFormat.formatMillis(position));
          } else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            timeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text for an item: the title, any of artist, album and genre in parentheses
   * separated by commas, then the uri if the item has a shareable one. With no title it falls back
   * to the uri alone. Example: title "Song", no artist, album "LP", genre "Jazz" gives "Song (LP,
   * Jazz)". The result is wrapped in the listening_to string, so a null item yields listening_to
   * with an empty argument, which callers test for.
   */
  private String formatNowPlaying(AudioItem item) {
    String result = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String genre = item.genre;
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveGenre = (genre != null && genre.length() > 0);
        // Parentheses appear only when at least one of the three extra fields is non-empty; a bare
        // title stays as it is.
        if (haveArtist || haveAlbum || haveGenre) {
          result = title + " (";
          if (haveArtist) {
            result = result + artist;
            if (haveAlbum)
              result = result + ", " + album;
            if (haveGenre)
              result = result + ", " + genre;
          } else if (haveAlbum) {
            result = result + album;
            if (haveGenre)
              result = result + ", " + genre;
          } else if (haveGenre) {
            result = result + genre;
          }
          result = result + ")";
        } else {
          result = title;
        }
        // Here result holds at least the title, so the uri is always added after a space.
        if (item.hasShareableUri()) {
          if (result.length() > 0)
            result = result + " ";
          result = result + item.uri;
        }
      } else {
        String src = item.uri;
        if (src != null && src.length() > 0)
          result = item.uri;
      }
    }
    return getString(R.string.listening_to, result);
  }

  /**
   * Records the request in pendingType and pendingIndex. If WRITE_EXTERNAL_STORAGE is granted, it
   * sets the sound at once; otherwise it requests the permission using the type itself (1, 2 or 3)
   * as request code. onRequestPermissionsResult uses that code to pick the sound type and reads
   * pendingIndex back. When a rationale is due, a confirm dialog comes first, and declining or
   * cancelling it clears the pending request.
   */
  private void saveAudioWithPermission(int type, int index) {
    pendingType = type;
    pendingIndex = index;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // OK requests the permission with pendingType as request code. Cancel, the only
                // other button, drops the pending request.
                switch (which) {
                  case (DialogInterface.BUTTON_POSITIVE):
                    ActivityCompat.requestPermissions(Radio84291.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
                    break;
                  default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // With permission already granted, the type maps to the RingtoneManager constant; any other
      // type does nothing. The pending pair is cleared either way.
      switch (type) {
        case (1):  // ringtone
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case (2):  // notification
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case (3):  // alarm
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing the maximum age in
   * milliseconds. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which triggers an expansion instead.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    final Intent intent = new Intent("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.action.LOAD", null, this, Radio84291_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", "Radio84291_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Called when a track info fetch finishes or fails. It clears the in-flight fetch state at once.
   * It then posts to the handler, which removes the progress dialog (3), fills the fields and
   * opens the info dialog (2). A null or empty result shows only the item's title and description.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the play order to the activity's playlist and to the service's playlist, which may be
   * a different object. It stores the order as PLAYLIST_MODE in shared preferences and toasts the
   * message if it is non-empty.
   */
  private void setPlayOrder(Playlist.PlayOrder order, String message) {
    if (playlist != null) {
      playlist.playOrder = order;
    }
    Playlist currentPlaylist;
    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    } else {
      currentPlaylist = null;
    }
    if (currentPlaylist != null) {
      currentPlaylist.playOrder = order;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app382229.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        // commit writes the preference synchronously before returning.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlayOrder, but the service gets the mode through setRepeatMode rather than
   * a playlist field. The mode is stored as REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app382229.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Fills the track info fields from stream status. With real info, the title gains the stream's
   * song title after a blank line, for example "Station", separator, separator, "Live song". The
   * stream section lists online or offline status, current and unique listeners, peak, maximum and
   * bitrate, one per line. Null, or the shared empty instance compared by reference, leaves only
   * the item title and an empty stream section. Artist, album and year are always cleared, so
   * their sections hide.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
    if (result != null && result != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + separator + separator + result.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoAlbumShoutcast = new StringBuilder()
          .append(result.status != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(result.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoAlbumShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Shows an OK/Cancel dialog whose two buttons go to the same click listener, so the listener
   * must tell them apart by the which argument. Back or an outside touch goes to the cancel
   * listener.
   */
  private void showConfirmDialog(String message,
                                 final DialogInterface.OnClickListener clickListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Shows exactly one of play and pause: pause only when the caller reports playing and the
   * service holds this screen's playlist, play otherwise. Both buttons are found lazily and cached
   * in their fields.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = (isPlaying && isPlaylistPlaying());
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True when the uri is non-null and differs from the last uri whose fetch failed; a null uri
   * never counts as new.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Used when the app may not write system settings. After confirmation it opens the system
   * write-settings screen for this package with request code 50. onActivityResult then resumes
   * saveAudioWithPermission with the stored pending pair if writing became allowed.
   */
  private void requestWriteSettingsThenSave(int type, int index) {
    pendingType = type;
    pendingIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case (DialogInterface.BUTTON_POSITIVE): {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev137436.app382229"));
                startActivityForResult(intent, 50);
                break;
              }
              default: {
                // cancel
                pendingType = -1;
                pendingIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
          }
        });
  }

  // Moves the service over to the given playlist, keeping the current track where possible.
  private void syncWithService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        Playlist.ensureLoaded();
        // When the service already plays this activity's own playlist object, no index matching is
        // needed; only the state copy below applies.
        if (!current.isSameObject((Object) playlist)) {
          // A service playlist with different content is left alone: the method returns without
          // giving the new playlist to the service.
          if (!current.isSameAs(newPlaylist)) {
            return;
          }
          // Keeps the service's current index while the item there is still the one the service
          // plays. Otherwise it looks up the service's current item in the new playlist, first by
          // item and then by uri, ending at -1 if neither matches. Example: the service is at
          // index 4 but its item now sits at index 2 of the new list, so index becomes 2.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's playback state, which saveListState later stores as
        // playerState.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Before Android M there is no runtime write-settings check, so it returns true; from M on it
   * asks Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * Reuses a single Toast, so each new message replaces the text of the existing toast. Null or
   * empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A text color of -1 means none was supplied, so the control color comes from the toolbar
   * theme's primary text color when that theme attribute resolves. The accent color is then read
   * from the same theme, defaulting to the control color. Only the control color is applied here:
   * SRC_IN tints the play, pause and stop icons while keeping their shapes, and it also colors the
   * title and time text.
   */
  private void applyColors(int toolbarTextColor) {
    if (toolbarTextColor == -1) {
      int resourceId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
      if (resourceId != 0) {
        controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainStyle(this, resourceId));
      }
    } else {
      controlColor = toolbarTextColor;
    }
    accentColor = controlColor;
    int resourceId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
    if (resourceId != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.obtainStyle(this, resourceId), controlColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(controlColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(controlColor);

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for ringtones only, that isWifiOnly() holds; each failure shows
   * a long toast. When all checks pass, SetRingtoneService receives the item, the playlist's asset
   * folder and the RingtoneManager type. Its outcome is broadcast to SetRingtoneReceiver.
   */
  private void setAsSound(int index, int type) {
    boolean isExternalStorageWriteable = false;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
      isExternalStorageWriteable = true;
    if (isExternalStorageWriteable) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else if (!isWifiOnly() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev137436.app382229.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev137436.app382229.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.mivorio.dev137436.app382229.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns true when no TelephonyManager is available or its phone type is anything but
   * PHONE_TYPE_NONE. It returns false only for PHONE_TYPE_NONE.
   */
  private boolean isWifiOnly() {
    boolean result;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) {
      result = true;
    } else {
      result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return result;
  }

  /**
   * Looks up the time view on first use and caches it; does nothing if the layout lacks the view.
   */
  private void setCurrentTime(String time) {
    if (timeView == null)
      timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setText(time);
    }
  }

  /**
   * Marks the index as current. If the adapter's playlist has an item there and the service is
   * bound, it hands the playlist to the service and sends a play intent carrying the track index.
   * If the service is not yet marked bound, the same intent is also used to bind it; otherwise the
   * UI updates at once.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    RecyclerView listView = this.recyclerView;
    PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
    AudioItem item;
    if (adapter != null)
      item = (adapter.playlist != null ? adapter.playlist.getItem(index) : null);
    else
      item = null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoAdvance(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing titleView makes updatePlaybackUi call setTrackTitle, since that method reloads
        // the title only when titleView is null.
        titleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Keeps the text in statusText, which is saved across recreation, then shows it in the lazily
   * found title view.
   */
  private void setTrackTitle(String value) {
    statusText = value;
    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setText(value);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int type) {
    String result;
    switch (type) {
      case (RingtoneManager.TYPE_RINGTONE): {
        result = getString(R.string.ringtone);
        break;
      }
      case (RingtoneManager.TYPE_NOTIFICATION): {
        result = getString(R.string.notification_sound);
        break;
      }
      case (RingtoneManager.TYPE_ALARM): {
        result = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return result;
  }

  private static String eventName() {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds a playlist without tracks that carries this screen's settings: automatic advance,
   * current play order and repeat off. It parks that playlist with the playlist manager and asks
   * the manager to expand it from the four track resource arrays and save the result. The finished
   * playlist arrives as PLAYLIST_EXPANDED; meanwhile the refresh spinner runs.
   */
  private void expandPlaylist() {
    final Intent expandIntent = new Intent("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio84291_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio84291/radio_playlist_382229_137436_84291";
    expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
    expander.playOrder = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.activityClassName = getClass().getName();
    Radio84291_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84291_track_files);
    expandIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84291_track_titles);
    expandIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84291_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84291_track_types);
    expandIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", "Radio84291_playlist.json");
    expandIntent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshProgress();
  }

  /**
   * Creates the adapter on the first call and afterwards swaps the playlist into the existing
   * adapter. It then scrolls to the position saved by saveListState, or 0 if none was saved.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (autoStartPending && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this reads "stopped, or paused on a different playlist": a
        // stopped service always qualifies. The pending flag is cleared either way.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
        autoStartPending = false;
      }
    }
  }

  /**
   * Takes the order from the activity's playlist, else from the service, else SEQUENTIAL.
   */
  private Playlist.PlayOrder getPlayOrder() {
    Playlist.PlayOrder order = null;
    if (order == null) {
      if (playlist != null) {
        order = playlist.playOrder;
      } else if (audioService != null) {
        order = audioService.getPlayOrder();
      } else {
        order = Playlist.PlayOrder.SEQUENTIAL;
      }
    }
    return order;
  }

  /**
   * Saves the first fully visible row, using 0 when no row is fully visible. With a playlist it
   * also saves the playlist's state name and current track index. All of this goes into the
   * activity's private preferences, where refreshList reads listIndex back.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds a playlist that isSameAs this activity's. Most
   * UI updates driven by the service depend on this check.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Swaps the refresh menu item for a progress view. If the menu does not exist yet, it records
   * the request so that onCreateOptionsMenu can start the spinner later.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Restores the refresh icon and drops any deferred spinner request.
   */
  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Refreshes the title, time and buttons from the service when it holds this playlist. The title
   * is reloaded only when titleView is null. While playing it posts progressUpdater after one
   * second, and that runnable then keeps itself going.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasCurrentTrack()) {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormat.formatMillis(position));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying() && timeView != null) {
          timeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Parks the current playlist with the playlist manager and asks it to write that playlist to the
   * playlist file; completion comes back as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.action.SAVE", null, this,
        Radio84291_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.FILENAME", "Radio84291_playlist.json");
    Radio84291_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
      eventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem entry = playlist.getItem(position);
      if (entry != null) {
        menu.setHeaderTitle(entry.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isWifiOnly()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio84291_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentNavigation.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 returns from the system write-settings screen. If writing is now allowed and a
    // request is pending, the flow resumes at the storage permission step; otherwise the pending
    // pair is dropped.
    if (requestCode == 50) {   // request code for the write settings request
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) {
          saveAudioWithPermission(pendingType, pendingIndex);
        }
      } else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // With no playlist, the play intent asks for index 0.
          int index = 0;
          if (playlist != null) {
            index = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev137436.app382229.extra.TRACK_INDEX", index);
          intent.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 3);
          startService(intent);
          eventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView listView = recyclerView;
          RecyclerView.Adapter adapter = listView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView listView = recyclerView;
          RecyclerView.Adapter adapter = listView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
        Playlist.PlayOrder order = getPlayOrder();
        if (order == Playlist.PlayOrder.SEQUENTIAL) {
          setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the cycle
        // starts from OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    final int position = item.getItemId();
    if (position != -1) {
      result = true;
      int groupId = item.getGroupId();
      switch (groupId) {
        case (1): {    // ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              saveAudioWithPermission(1, position);
            } else {
              requestWriteSettingsThenSave(1, position);
            }
          }
          break;
        }
        case (2): {   // notification sound
          if (notificationEnabled) {
            if (canWriteSettings()) {
              saveAudioWithPermission(2, position);
            } else {
              requestWriteSettingsThenSave(2, position);
            }
          }
          break;
        }
        case (3): {   // alarm sound
          if (alarmEnabled) {
            if (canWriteSettings()) {
              saveAudioWithPermission(3, position);
            } else {
              requestWriteSettingsThenSave(3, position);
            }
          }
          break;
        }
        case (4): {   // share
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem entry = playlist.getItem(position);
              if (entry != null) {
                String shareText = formatNowPlaying(entry);
                // A share text with nothing in listening_to falls back to the default track name.
                if (shareText.equals(getString(R.string.listening_to, "")))
                  shareText = getString(R.string.listening_to, TrackNames.getName(this, trackNameIndex));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        // Track info only records the item and opens progress dialog 3; onPrepareDialog for that
        // dialog starts the actual fetch.
        case (6): {   // track info
          if (playlist != null) {
            final AudioItem entry = playlist.getItem(position);
            if (entry != null) {
              boolean isLiveStream = entry.type.isLiveStream();
              pendingItem = entry;
              showDialog(3);
            }
          }
          break;
        }
        // Groups 11 and 12 both download items that are downloadable and not live. Group 11 passes
        // true as the last downloadFile argument and sets AUTOPLAY true on the intent; group 12
        // passes false in both places. With the cache service bound, the call goes to it directly;
        // otherwise a DOWNLOAD intent starts it.
        case (11): {   // download and play
          if (playlist != null) {
            final AudioItem entry = playlist.getItem(position);
            if (entry != null) {
              if (entry.isDownloadable()) {
                if (!entry.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(entry.uri, false, true);
                  } else {
                    // The cache service is not bound.
                    Intent intent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", entry.uri);
                    intent.putExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", true);
                    startService(intent);
                  }
                  eventName();
                  getActivityTitleForAnalytics();
                }
              }
            }
          }
          break;
        }
        case (12): {   // download in background
          if (playlist != null) {
            final AudioItem entry = playlist.getItem(position);
            if (entry != null) {
              if (entry.isDownloadable()) {
                if (!entry.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.downloadFile(entry.uri, false, false);
                  } else {
                    // The cache service is not bound.
                    Intent intent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", entry.uri);
                    intent.putExtra("com.mivorio.dev137436.app382229.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                }
              }
            }
          }
          break;
        }
        // Group 13 deletes the cached file only while the cache service is bound; group 19 below
        // also falls back to a DELETE intent.
        case (13): {    // delete file
          if (playlist != null && audioCacheService != null) {
            final AudioItem entry = playlist.getItem(position);
            if (entry != null) {
              audioCacheService.deleteCachedFile(entry.uri);
            }
          }
          break;
        }
        case (14): {    // play
          playTrack(position);
          eventName();
          getActivityTitleForAnalytics();
          break;
        }
        case (15): {    // play
          playTrack(position);
          eventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pause and stop act only on the row that is current in the playlist the service holds;
        // other rows are ignored.
        case (16): {    // pause
          if (audioService != null) {
            if (playlist != null) {
              boolean playing = playlist.isSameAs(audioService.getPlaylist());
              if (playing && playlist.isCurrent(position)) {
                audioService.playerType = 3;
                audioService.setAutoAdvance(false);
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        }
        case (17): {    // stop
          if (audioService != null) {
            if (playlist != null) {
              boolean playing = playlist.isSameAs(audioService.getPlaylist());
              if (playing && playlist.isCurrent(position)) {
                audioService.playerType = 3;
                audioService.setAutoAdvance(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
              }
            }
          }
          break;
        }
        // Group 18 rewinds. For the row the service is playing, the service seeks to 0 and, if the
        // cache service is bound, the cache's stored value for that uri is set to 0. For any other
        // row, only the cache value is reset, which needs the cache service. The list redraws only
        // when something changed.
        case (18): {    // reset the track's position
          if (audioService != null) {
            if (playlist != null) {
              boolean changed;
              boolean playing = playlist.isSameAs(audioService.getPlaylist());
              if (playing && playlist.isCurrent(position)) {
                audioService.playerType = 3;
                audioService.setAutoAdvance(false);
                audioService.seekTo(0);
                AudioCacheService service = audioCacheService;
                if (service != null) {
                  String path = playlist.getUri(position);
                  service.putInt(path, 0);
                }
                changed = true;
              } else if (audioCacheService != null) {
                AudioCacheService service = audioCacheService;
                String path = playlist.getUri(position);
                service.putInt(path, 0);
                changed = true;
              } else {
                changed = false;
              }
              if (changed) {
                RecyclerView listView = recyclerView;
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                  adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case (19): {    // delete cache entry
          if (playlist != null) {
            final AudioItem entry = playlist.getItem(position);
            if (entry != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(entry.uri);
              } else {
                // The cache service is not bound.
                Intent intent = new Intent("com.mivorio.dev137436.app382229.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app382229.extra.FROM_URI", entry.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default: {
          result = super.onContextItemSelected(item);
          break;
        }
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio84291_activity_title);

// Inflate the player controls and hook up their clicks.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated layout keeps its own root id, so findViewById(R.id.music_controls)
      // in onToolbarSwatchReady reaches whatever view carries that id after inflation.
      stub.setInflatedId(View.NO_ID);
      View child = stub.inflate();
      if (child == null) {
        stub.setVisibility(View.GONE);
      }
    }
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

// Set up basic recycler view.
    final RecyclerView tracks = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView = tracks;
    tracks.setHasFixedSize(true);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    this.layoutManager = layoutManager;
    tracks.setLayoutManager(layoutManager);

    // Only the first creation picks the default name index.
    if (trackNameIndex == -1) {
      trackNameIndex = TrackNames.getDefaultIndex(this);
    }

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // Track info must be restored when a fetch was in flight or the info dialog was open.
      restoringTrackInfo = (pendingItem != null || showingTrackInfo);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoAlbumShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      // Restoring the menu flags lets a spinner and refresh item survive recreation.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    // Any auto-start request is dropped on creation.
    autoStartPending = false;

// Load or build the playlist unless the playlist manager is already busy with it.
    if (!Radio84291_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable playlists come from the playlist manager. Others are built right here from the
      // four track resource arrays and shown at once.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio84291_track_types, R.array.Radio84291_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeMillis;
        // When track info is being restored, a max age of 0 is passed; otherwise 86400000 ms,
        // which is one day.
        if (!showingTrackInfo && !restoringTrackInfo)
          maxAgeMillis = 86400000L;
        else
          maxAgeMillis = 0L;
        loadPlaylist(maxAgeMillis);
        // The playlist manager receiver picks up the loaded playlist.
      } else {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio84291/radio_playlist_382229_137436_84291";
        final Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio84291_track_files, R.array.Radio84291_track_titles, R.array.Radio84291_track_descriptions, R.array.Radio84291_track_types);
        withTracks.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        withTracks.playOrder = getPlayOrder();
        withTracks.repeatMode = Playlist.RepeatMode.OFF;
        withTracks.activityClassName = this.getClass().getName();
        playlist = withTracks.build();
        refreshList();
      }
    } else {
      // While the manager is busy nothing new starts. On a fresh start the expandable flag is
      // still computed so the menu offers refresh, and a running expansion shows the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio84291_track_types, R.array.Radio84291_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio84291_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

// Volume keys control the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

// Load the ad into the content layout.
    final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, ad);

    // The rotation is taken from the default display of the window manager.
    final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 means no swatch color yet, so the colors come from the toolbar theme.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case 2: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        result = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case 3: {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancel the pending track info request.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        result = pd;
        break;
      }
    }
    if (result == null)
      result = super.onCreateDialog(id);
    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // shareAction decides whether share is promoted to an always-visible icon or removed from the
    // menu.
    if (shareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only when needRefresh is set. Keeping a reference lets the spinner
    // attach later, and a spinner requested before the menu existed starts now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    // Cancels any fetch and drops the service reference; unbinding already happened in onStop.
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    final int id = item.getItemId();
    if (id == R.id.share) {
      String musicName = "";
      if (audioService != null && audioService.hasCurrentTrack()) {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          musicName = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem entry = audioService.getCurrentItem();
        if (entry != null && entry.hasShareableUri()) {
          if (musicName.length() > 0)
            musicName = musicName + " ";
          musicName = musicName + entry.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        musicName = formatNowPlaying(playlist.getCurrentItem());
      }
      String shareText = "";
      if (musicName.length() == 0 || musicName.equals(getString(R.string.listening_to, "")))
        shareText = getString(R.string.listening_to, TrackNames.getName(this, trackNameIndex));
      else
        shareText = musicName;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    } else if (id == R.id.refresh) {
      // Refresh saves the scroll position first, so refreshList can restore it when the expanded
      // playlist arrives.
      saveListState();
      expandPlaylist();
      eventName();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (id == R.id.shuffle_mode_on) {
      setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (id == R.id.goto_current_track) {
      // This item only shows the no_current_track toast.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here stores the scroll row and playback position whenever the screen leaves the
    // foreground.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case (2): {
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                textView.setText(trackInfoTitle);
              else
                textView.setText(getString(R.string.track_has_no_title));
            }
            final View artistHead = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
              if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHead != null) artistHead.setVisibility(View.GONE);
              if (artistLine != null) artistLine.setVisibility(View.GONE);
              if (artistText != null) artistText.setVisibility(View.GONE);
            }
            final View albumHead = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
              if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHead != null) albumHead.setVisibility(View.GONE);
              if (albumLine != null) albumLine.setVisibility(View.GONE);
              if (albumText != null) albumText.setVisibility(View.GONE);
            }
            final View yearHead = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
              if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHead != null) yearHead.setVisibility(View.GONE);
              if (yearLine != null) yearLine.setVisibility(View.GONE);
              if (yearText != null) yearText.setVisibility(View.GONE);
            }
            final View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoAlbumShoutcast != null && trackInfoAlbumShoutcast.length() > 0) {
              if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
              if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoAlbumShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
              if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
              if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }
            final View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
              if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
              if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
              if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case (3): {
        // Dialog 3 starts the fetch for pendingItem. Live streams use TrackInfoFetcher on the uri,
        // unless the uri matches the last failure, in which case the empty result is shown at
        // once. Other items read metadata, from the asset file for assets and remotely otherwise.
        // With no pending item, an empty info dialog is shown along with a toast.
        final AudioItem entry = pendingItem;
        if (entry != null) {
          boolean isLiveStream = entry.type.isLiveStream();
          if (isLiveStream) {
            if (isNewHtml(entry.uri)) {
              pendingItem = entry;
              TrackInfoFetcher.PlaylistCallback callbacks = new TrackInfoFetcher.PlaylistCallback() {
                @Override
                public final void onInfoLoaded(ShoutcastInfo si) {
                  showTrackInfo(entry, si);
                }

                // Only these two error codes keep their url as the last bad one.
                @Override
                public final void onError(String s, int i) {
                  switch (i) {
                    default:
                      break;
                    case -3:
                    case -1:
                      lastBadHtml = s;
                      break;
                  }
                  showTrackInfo(entry, null);
                }
              };
              final TrackInfoFetcher task = new TrackInfoFetcher(callbacks);
              // The task is recorded before execute, so cancelling the progress dialog can cancel
              // it.
              trackInfoTask = task;
              task.execute(new String[]{entry.uri});
            } else {
              // The shared empty instance makes fillTrackInfo leave the stream section empty.
              showTrackInfo(entry, ShoutcastInfo.empty());
            }
          } else {
            pendingItem = entry;
            // A non-null metadata result fills artist, album and year directly and opens the info
            // dialog; null falls back to showTrackInfo with no stream info.
            final MetadataCallback callbacks = new MetadataCallback() {
              @Override
              public void onMetadataReady(TrackMetadata m) {
                if (m != null) {
                  removeDialog(3);
                  trackInfoTask = null;
                  pendingItem = null;
                  trackInfoTitle = entry.title;
                  trackInfoAlbum = m.album;
                  trackInfoArtist = m.artist;
                  trackInfoYear = m.year;
                  trackInfoAlbumShoutcast = "";
                  trackInfoDescription = entry.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                } else {
                  showTrackInfo(entry, null);
                }
              }
            };
            if (entry.isAsset()) {
              MetadataLoader task = new MetadataLoader(callbacks);
              trackInfoTask = task;
              try {
                String path = entry.uri;
                String folder = playlist.assetFolder;
                // Asset paths get the playlist's asset folder as a prefix when one is set: folder
                // "music" and uri "a.mp3" give "music/a.mp3".
                if (folder != null && !"".equals(folder))
                  path = folder + "/" + path;
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {
                // If the asset cannot be opened, the dialog still opens with the item's own title
                // and description.
                e.printStackTrace();
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      fillTrackInfo(entry, null);
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask task = new RemoteInfoTask(callbacks);
              trackInfoTask = task;
              task.execute(new String[]{entry.uri});
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
                Toast.makeText(Radio84291.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                trackInfoTitle = getString(R.string.no_track);
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoAlbumShoutcast = "";
                trackInfoDescription = "";
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            });
          }
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case (1): {    // Set ringtone
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }  // else permission denied, we'll silently stop the operation
        break;
      }
      case (2): {    // set notification sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }  // else permission denied, we'll silently stop the operation
        break;
      }
      case (3): {    // set alarm sound
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }  // else permission denied, we'll silently stop the operation
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.onActivityRestart();
      final PlaylistLoadStatus status = Radio84291_PlaylistManager.getStatus(this);
      if (status == PlaylistLoadStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistLoadStatus.SAVED) {
        loadPlaylist(86400000L);
        // The playlist manager receiver picks up the loaded playlist.
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // onPause resets this flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // pendingItem is written only when present, so a restore reads null otherwise.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoAlbumShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The play mode is reread from preferences on every start.
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent i = new Intent("com.mivorio.dev137436.app382229.audio.action.START", null, this, AudioService.class);
      i.putExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 3);
      this.bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter iplfilter = new IntentFilter("com.mivorio.dev137436.app382229.broadcast.STATE_CHANGED");
      iplfilter.addAction("com.mivorio.dev137436.app382229.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iplfilter.addAction("com.mivorio.dev137436.app382229.broadcast.POSITION_CHANGED");
      iplfilter.addAction("com.mivorio.dev137436.app382229.broadcast.TRACK_CHANGED");
      iplfilter.addAction("com.mivorio.dev137436.app382229.broadcast.ERROR");
      iplfilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        this.registerReceiver(audioServiceReceiver, iplfilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter iplfilter = new IntentFilter("com.mivorio.dev137436.app382229.SetRingtoneService.RINGTONE_SET");
      iplfilter.addAction("com.mivorio.dev137436.app382229.SetRingtoneService.ERROR");
      iplfilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        this.registerReceiver(ringtoneReceiver, iplfilter);
    }

    if (playlistReceiver == null) {
      IntentFilter iplfilter = new IntentFilter("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iplfilter.addAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iplfilter.addAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iplfilter.addAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iplfilter.addAction("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.ERROR");
      iplfilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, iplfilter);
    }

    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

// Save the playlist unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      if (!Radio84291_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    }

// Cancel the cache refresh task.
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

// Unbind the service, also while it is still connecting, and unregister the receivers.
    if (serviceBound || serviceBinding) {
      this.unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      this.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      this.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      this.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // With titleView null, the next updatePlaybackUi reloads the title from the service.
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarColor);
    }
    applyColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Its constructor and onReceive are empty; in this activity nothing creates or registers it.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies playback broadcasts to the UI, but only while the service plays this activity's
   * playlist. State changes set the buttons and the blink timer and redraw the list. Position
   * changes move the seek bar and time, now-playing text updates the title, and errors show their
   * message in the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("com.mivorio.dev137436.app382229.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.STATE");
          final int playerType = intent.getIntExtra("com.mivorio.dev137436.app382229.extra.PLAYER_TYPE", 0);
          // The state extra must name a PlaybackState constant; Enum.valueOf throws for a null or
          // unknown name.
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Paused starts blinking; Playing, Preparing and Stopped stop it and leave the time
            // visible.
            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkTimer != null)
                blinkTimer.start();
              break;
            }
            case Playing: {
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeView != null) {
                blinkTimer.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            // Preparing shows the pause button ahead of playback and resets the seek bar and time
            // to zero.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (blinkTimer != null && timeView != null) {
                blinkTimer.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            }
            case Stopped: {
              if (seekBar == null)
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if (blinkTimer != null && timeView != null) {
                blinkTimer.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              // Stopping clears any status message except the no_track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");        // clear the message if any
              break;
            }
          }
          RecyclerView listView = recyclerView;
          RecyclerView.Adapter adapter = listView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev137436.app382229.broadcast.POSITION_CHANGED".equals(action)) {
          SeekBar seekBar = Radio84291.this.seekBar;
          if (seekBar != null) {
            final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app382229.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            Radio84291.this.setCurrentTime(TimeFormat.formatMillis(seekPosition));
          } else {
            final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app382229.extra.SEEK_POSITION", 0);
            Radio84291.this.setCurrentTime(TimeFormat.formatMillis(seekPosition));
          }
        } else if ("com.mivorio.dev137436.app382229.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.NOW_PLAYING_TEXT");
          // Empty or missing text becomes no_track. While stopped, incoming text is blanked unless
          // the current status is null or already no_track.
          if (nowPlayingText != null && nowPlayingText.length() != 0) {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                nowPlayingText = "";        // clear the message if any
            }
          } else {
            nowPlayingText = getString(R.string.no_track);
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.mivorio.dev137436.app382229.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do for track changes.
        } else if ("com.mivorio.dev137436.app382229.broadcast.ERROR".equals(action)) {
          String error = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.ERROR_MESSAGE");
          if (error != null) {
            setTrackTitle(error);
          }
        }
      }
    }
  }

  /**
   * Registered for the ringtone service's success and error broadcasts; both branches are empty.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app382229.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev137436.app382229.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles playlist manager results. A loaded or expanded playlist replaces the activity's
   * playlist with repeat off and the current play order, is synced with the service and shown; a
   * loaded one is also saved back. A failed load triggers an expansion, and an expansion error
   * stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean attachToService;
      if ("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided against the old playlist before it is replaced: true when the service is bound
        // and holds either no playlist or one that isSameAs the old playlist. Example: the service
        // holds X and the old local playlist equals X, so the new one is attached; if the service
        // holds some other Y, it is not.
        attachToService = !(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // Read before the field changes, so the order comes from the old playlist when there was
        // one.
        final Playlist.PlayOrder playOrder = getPlayOrder();
        final Playlist loadedPlaylist = Radio84291_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          Radio84291.this.playlist = loadedPlaylist;
          Radio84291.this.playlist.repeatMode = repeatMode;
          Radio84291.this.playlist.playOrder = playOrder;
          // syncWithService may already hand the playlist to the service; the attach below repeats
          // it when the earlier test allowed it.
          syncWithService(Radio84291.this.playlist);
          refreshList();
          savePlaylist();
          // Attach it to the service unless the service holds another playlist.
          if (attachToService) {
            audioService.setPlaylist(Radio84291.this.playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // Blink the time display if playback is paused.
          if (audioService != null && Radio84291.this.isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      } else if ("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is rebuilt by expansion, which also saves the
        // result.
        expandPlaylist();
      } else if ("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        attachToService = !(audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.PlayOrder playOrder = getPlayOrder();
        final Playlist expandedPlaylist = Radio84291_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          Radio84291.this.playlist = expandedPlaylist;
          Radio84291.this.playlist.repeatMode = repeatMode;
          Radio84291.this.playlist.playOrder = playOrder;
          syncWithService(Radio84291.this.playlist);
          refreshList();
          // Attach it to the service unless the service holds another playlist.
          if (attachToService) {
            audioService.setPlaylist(Radio84291.this.playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshProgress();
      } else if ("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist is saved.
      } else if ("com.mivorio.dev137436.app382229.Radio84291.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusString = intent.getStringExtra("com.mivorio.dev137436.app382229.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status name that PlaylistLoadStatus lacks.
          // Only ERROR_EXPANDING is acted on.
          final PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
          }
        }
      }
    }

  }

  /**
   * Background pass over the playlist that brings cache entries in line with what is on disk and
   * what is playing. It clears the downloaded flag when the cached file is gone, starts queued
   * downloads when allowed, resets stale PLAYING or STREAMING entries to STOPPED, and records the
   * live state of the service's current item. Cancellation is checked before each item. The
   * returned flag tells onPostExecute whether to redraw.
   */
  final class CacheRefreshTask extends AsyncTask {
    /**
     * The activity whose playlist, services and list the task reads, including from the background
     * thread.
     */
    Radio84291 radio;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] objects) {
      boolean changed = false;
      if (radio.playlist != null && radio.audioCacheService != null) {
        boolean cacheAvailable = NetworkPolicy.isStorageAvailable();
        boolean downloadAllowed = NetworkPolicy.isAutoDownloadAllowed();
        if (radio.audioService != null) {
          boolean playing = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          AudioItem current;
          if (playing) {
            current = radio.audioService.getCurrentItem();
          } else {
            // When the service plays another playlist, an empty item stands in, so no entry counts
            // as now playing.
            current = AudioItem.empty();
          }
          int count = radio.playlist.size();
          if (count > 0) {
            int i = 0;
            while (i < count && !isCancelled()) {
              AudioItem entry = radio.playlist.getItem(i);
              if (entry != null) {
                final String url = entry.uri;
                boolean isNowPlaying = entry.isSameAs(current);
                final AudioCacheService cacheService = radio.audioCacheService;
                if (cacheService.contains(url)) {
                  // Clear the downloaded flag when the cached file is missing.
                  CacheItem cacheItem = cacheService.getItem(url);
                  boolean downloaded = cacheItem.downloaded;
                  if (downloaded) {
                    // A downloaded entry stays downloaded only if storage is available, the uri is
                    // non-empty and the file at the cached path from getText exists.
                    final boolean fileAvailable = cacheAvailable && cacheService != null && url != null && url.length() > 0 &&
                        new File(cacheService.getText(url)).exists();
                    if (!fileAvailable) {
                      cacheService.putBoolean(url, false);
                      changed = true;
                    }
                  }

                  // Download queued items in the background.
                  CacheItem.CacheStatus status = cacheItem.status;
                  // A download starts only for QUEUED entries, with auto-download allowed, when
                  // the item is downloadable and not a live stream.
                  if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                    if (entry.isDownloadable()) {
                      if (!entry.type.isLiveStream()) {
                        cacheService.downloadFile(entry.uri, false, false);
                      }
                    }
                  } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                    // Something is wrong!
                    if (!playing || !isNowPlaying) {
                      // Fix the state...
                      cacheService.putItem(url, CacheItem.CacheStatus.STOPPED);
                      changed = true;
                    }
                  }

                }

                // Publish the playing state of the current item.
                if (playing && isNowPlaying) {
                  // A playing item is marked STREAMING or PLAYING depending on whether the service
                  // streams, and a paused one is marked PAUSED; any other state writes nothing.
                  if (radio.audioService.isPlaying()) {
                    if (radio.audioService.isStreaming()) {
                      radio.audioCacheService.putItem(url, CacheItem.CacheStatus.STREAMING);
                      changed = true;
                    } else {
                      radio.audioCacheService.putItem(url, CacheItem.CacheStatus.PLAYING);
                      changed = true;
                    }
                  } else if (radio.audioService.isPaused()) {
                    radio.audioCacheService.putItem(url, CacheItem.CacheStatus.PAUSED);
                    changed = true;
                  }
                }

              }
              i += 1;
            }
          }
        } else {
          // Without a service only the downloaded flags are checked; playback states are left
          // untouched.
          int count = radio.playlist.size();
          if (count > 0) {
            int i = 0;
            while (i < count && !isCancelled()) {
              AudioItem entry = radio.playlist.getItem(i);
              if (entry != null) {
                final AudioCacheService cacheService = radio.audioCacheService;
                final String url = entry.uri;
                if (cacheService.contains(url)) {
                  // Clear the downloaded flag when the cached file is missing.
                  CacheItem cacheItem = cacheService.getItem(url);
                  boolean downloaded = cacheItem.downloaded;
                  if (downloaded) {
                    final boolean fileAvailable = cacheAvailable && cacheService != null && url != null && url.length() > 0 && new File(cacheService.getText(url)).exists();
                    if (!fileAvailable) {
                      cacheService.putBoolean(url, false);
                      changed = true;
                    }
                  }
                }
              }
              i += 1;
            }
          }
        }
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Redraws only when the task was not cancelled, something changed and the list exists.
      if (!isCancelled()) {
        if (changed && radio.recyclerView != null) {
          RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
