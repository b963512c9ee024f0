/*
 * Runs the radio stream player as an Android service driven by action intents: sendCommand sends
 * an action that onStartCommand hands to the start, pause, stop, volume, notification or
 * cast-handoff handlers. Starting builds a local ExoPlayer for the stream, or loads the stream on
 * the Cast device when MainActivity holds a remote player. Player events go to the static
 * updateStatus, which rewrites the foreground notification, sends a local broadcast named after
 * the status and stores it in the shared static status. A static handler runnable starts
 * GetSongIntentService every 15 seconds, and its "songsUpdated" broadcast refreshes lock-screen
 * metadata and the notification. onCreate sets up the wifi lock, remote control client and
 * receivers that the handlers then use.
 */
package com.dradaro.electroswingrevolution;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaro.electroswingrevolution.bean.Song;
import com.dradaro.electroswingrevolution.random.AudioFocusHelper;
import com.dradaro.electroswingrevolution.random.MediaButtonHelper;
import com.dradaro.electroswingrevolution.random.MusicFocusable;
import com.dradaro.electroswingrevolution.random.MusicIntentReceiver;
import com.dradaro.electroswingrevolution.random.RemoteControlClientCompat;
import com.dradaro.electroswingrevolution.random.RemoteControlHelper;
import com.dradaro.electroswingrevolution.task.GetSongIntentService;
import com.dradaro.electroswingrevolution.util.LoggerExoPlayerListener;
import com.dradaro.electroswingrevolution.util.NotificationUtil;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;

/**
 * Implements OnPreparedListener for framework MediaPlayer callbacks and MusicFocusable so focus
 * changes arrive through onGainedAudioFocus and onLostAudioFocus; the status strings used are
 * "stopped", "buffering", "playing", "paused" and "prepared".
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MusicFocusable {

    //Action records
    public static String ACTION_START_MUSIC = "StartMusic";
    /**
     * Action strings that onStartCommand compares with equals; an unknown action, a null intent or
     * a null action does nothing.
     */
    public static String ACTION_PAUSE_MUSIC = "PauseMusic";
    public static String ACTION_STOP_MUSIC_AND_KILL_SERVICE = "StopMusic";
    public static String ACTION_VOLUME_UP = "VolumeUp";
    public static String ACTION_VOLUME_DOWN = "VolumeDown";
    public static String ACTION_START_NOTIFICATION = "StartNotification";
    public static String ACTION_MOVE_TO_CAST = "MoveToCast";

    /**
     * Shared by the local ExoPlayer source and the Cast MediaInfo, so both paths play the same
     * stream.
     */
    private static final String MUSIC_STREAM_URL = "https://streamer.radio.co/s2c3cc784b/listen";
    /**
     * Context from onCreate or the last updateStatus call, kept so the static polling runnable can
     * start GetSongIntentService.
     */
    private static Context lastStatusContext;

    //Status
    public static String status = "stopped";

    /**
     * Static so the notification, focus and cast code can read the state without a service
     * instance; it starts as "stopped" and changes through setStatus, which updateStatus calls as
     * its last step.
     */
    public static String getStatus() {
        return status;
    }

    public static void setStatus(String status) {
        MusicService.status = status;
    }

    /**
     * Static so updateStatus and clearNotification work without a service instance; onCreate sets
     * it, and updateStatus fills it lazily if it is still null.
     */
    public static NotificationManager notificationManager;
    public static Notification notification;

    //Local Player
    WifiManager.WifiLock wifiLock = null;
    AudioManager audioManager = null;
    AudioFocusHelper audioFocusHelper = null;
    private final IBinder serviceBinder = new LocalBinder();
    /**
     * Lock-screen and media-button client registered in onCreate; inicialitzarRemote and the
     * start, pause and stop paths write playback state and metadata to it.
     */
    RemoteControlClientCompat remoteControlClientCompat;
    Bitmap albumArt;
    ComponentName mediaButtonReceiverComponent;
    /**
     * Tracks the last reported focus state; tryToGetAudioFocus asks the helper again only when
     * this is not Focused.
     */
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }
    /**
     * Starts without focus, so the first startMusic makes a focus request.
     */
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Local player; null before the first local start and after each pause, and every method that
     * touches it checks for null first.
     */
    private SimpleExoPlayer mp;
    private LoadControl loadControl;
    private DefaultBandwidthMeter bandwidthMeter;

    /**
     * startService creates the service if it is not running, so onCreate has finished before
     * onStartCommand handles the action.
     */
    public static void sendCommand(Context context, String action) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        Log.i("SERVICE", "onCreate");

        // Full wifi lock keeps the radio on for streaming with the screen off; startMusic and
        // startNotificationUpdates acquire it and pauseMusic releases it.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // Each start acquires it and one pause releases it
        wifiLock.setReferenceCounted(false);

        //Useful global variables
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives the polling runnable a context even before any updateStatus call has stored one.
        lastStatusContext = this;

        //Listens for phone call state changes to adjust the music volume
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(new ChangeVolumePhoneStateListener(this), PhoneStateListener.LISTEN_CALL_STATE);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Passes this as the MusicFocusable, so focus changes come back to onGainedAudioFocus and
        // onLostAudioFocus below.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        // Decoded once here and reused as lock-screen artwork on every inicialitzarRemote call.
        this.albumArt = BitmapFactory.decodeResource(this.getResources(), R.drawable.wall);

        mediaButtonReceiverComponent = new ComponentName(getPackageName(), MusicIntentReceiver.class.getName());

        // The same component is registered for media buttons and used as the target of the
        // PendingIntent below, so hardware buttons and lock-screen controls both reach
        // MusicIntentReceiver.
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mediaButtonReceiverComponent);
        // build the PendingIntent for the remote control client
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiverComponent);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, mediaButtonIntent, 0);

        remoteControlClientCompat = new RemoteControlClientCompat(mediaPendingIntent);
        RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClientCompat);
        // Only play, play/pause and pause keys are offered; the client advertises no skip or stop
        // controls.
        remoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

        //LocalBroadcast so that we can receive notifications of the songs-update
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("songsUpdated"));

    }

    /**
     * Registered in onCreate and unregistered in onDestroy; each song update refreshes lock-screen
     * metadata and reposts the notification with the current status under the same id, replacing
     * it.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("BROADCASTEDSONGS", intent.getAction());
            if (intent.getAction().equals("songsUpdated")) {
                inicialitzarRemote();
                notificationManager.notify(NotificationUtil.KEY_NOTIFICACION, NotificationUtil.createNotification(context, getStatus()));
            }

        }
    };

    /**
     * Puts the service in the foreground with a "buffering" notification, starts song polling and
     * takes the wifi lock, like startMusic, but builds no player and requests no focus.
     */
    private void startNotificationUpdates() {
        Log.i("FLOW", "startNotificationUpdates()");
        inicialitzarRemote();

        notification = NotificationUtil.createNotification(this, "buffering");
        // updateStatus later notifies with this same id, so status changes replace this foreground
        // notification rather than adding another.
        startForeground(NotificationUtil.KEY_NOTIFICACION, notification);

        //Polls the current songs every 15 seconds
        handler.post(getSongTaskRunnable);

        wifiLock.acquire();
    }

    /**
     * Requests focus, shows the buffering notification and starts polling first, then picks the
     * player: a null MainActivity.activeRemoteMediaPlayer means local ExoPlayer playback,
     * otherwise the stream is loaded on the Cast device. On the local path the status is not set
     * here but comes from the player's state callbacks.
     */
    private void startMusic() {
        Log.i("FLOW", "startMusic()");

        tryToGetAudioFocus();
        inicialitzarRemote();

        notification = NotificationUtil.createNotification(this, "buffering");
        startForeground(NotificationUtil.KEY_NOTIFICACION, notification);

        //Polls the current songs every 15 seconds
        handler.post(getSongTaskRunnable);

        wifiLock.acquire();

        //Depending on the current player (local or remote) the way of initializing will change
        if (MainActivity.activeRemoteMediaPlayer == null) {//local MediaPLayer seems to be active
            try {
                //create new player from URL
                ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                // "ExampleAgent" is the user-agent string sent on the stream's HTTP requests.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),  "ExampleAgent");
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getApplicationContext());

                loadControl = new DefaultLoadControl();

                // The release thread copies the current mp when it is constructed, so the
                // assignment on the next line cannot change which player it releases.
                if (mp != null) {
                    new ReleaseMediaPlayerThread().start();
                }

                mp = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(new DefaultTrackSelector(adaptiveTrackSelectionFactory)).setLoadControl(loadControl).build();
                // ReleaseMediaPlayerThread releases the player off its thread: warn, as 2.11 did, rather than throw.
                mp.setThrowsWhenUsingWrongThread(false);
                bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();


                // This is the MediaSource representing the media to be played:
                ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(Uri.parse(MUSIC_STREAM_URL));

                // Prepare the player with the source.
                mp.prepare(audioSource);

                // configure the player
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.CONTENT_TYPE_MUSIC)
                        .build();
                // Passing false for handleAudioFocus keeps ExoPlayer from managing focus itself;
                // AudioFocusHelper and the focus callbacks below do that.
                mp.setAudioAttributes(audioAttributes, false);

                // player state monitoring
                mp.addListener(new LoggerExoPlayerListener() {

                    // Any playback error sets the shared status to "stopped", which also updates
                    // the notification and broadcasts "stopped".
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        super.onPlayerError(error);
                        // a bad thing happened
                        MusicService.updateStatus(MusicService.this, "stopped");
                    }

                    // this is called when the player state changes
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        super.onPlayerStateChanged(playWhenReady, playbackState);

                        // STATE_READY maps to "playing" and STATE_BUFFERING to "buffering";
                        // STATE_IDLE and STATE_ENDED leave the status as it was.
                        if(playbackState == Player.STATE_READY){
                            MusicService.updateStatus(MusicService.this, "playing");
                        } else if(playbackState == Player.STATE_BUFFERING){
                            MusicService.updateStatus(MusicService.this, "buffering");
                        }
                    }
                });

                // With playWhenReady true, playback begins once enough is buffered, which produces
                // STATE_READY and so the "playing" status.
                mp.setPlayWhenReady(true);

                // The lock-screen client shows playing as soon as the player is set up, before the
                // stream is actually ready.
                if(remoteControlClientCompat != null){
                    remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }

            } catch (Exception e){
                // Exceptions here are only logged; the foreground "buffering" notification posted
                // above stays up.
                Log.e("MEDIAPLAYER", "Error while initializating ExoPlayer", e);
            }
        } else {//remote MediaPlayer

            // Cast receiver metadata: a music track with one artwork image and a fixed artist
            // name.
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            mediaMetadata.addImage(new WebImage(Uri.parse(
                    "https://images.example/xtra/chromecast/electroswingrevolution-chromecast.jpg")));
            mediaMetadata.putString(MediaMetadata.KEY_ARTIST, "Electro Swing Revolution");
            // The stream URL serves as the content id; the type is audio/mpeg with a buffered
            // stream type.
            MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(MUSIC_STREAM_URL);
            mediaInfoBuilder.setMetadata(mediaMetadata);
            mediaInfoBuilder.setContentType("audio/mpeg");
            mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);

            try {
                // When the client is not connected nothing is loaded and the status is left
                // unchanged.
                if (MainActivity.apiClient.isConnected()) {
                    // The third argument true makes the Cast device start playing once the load
                    // completes.
                    MainActivity.activeRemoteMediaPlayer.load(MainActivity.apiClient, mediaInfoBuilder.build(), true)
                            .setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
                                @Override
                                public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
                                    // Success is only logged; the status stays at the "buffering"
                                    // set below.
                                    if (result.getStatus().isSuccess()) {
                                        Log.d("CAST", "Media loaded successfully");
                                    } else {
                                        MusicService.updateStatus(MusicService.this, "stopped");
                                    }
                                }
                            });

                    // The status becomes "buffering" as soon as the load is requested. A failed load
                    // reports "stopped" through the result callback.
                    MusicService.updateStatus(this, "buffering");
                }
            } catch (IllegalStateException e) {
                Log.e("CAST", "Problem occurred with media during loading", e);
            } catch (Exception e) {
                Log.e("CAST", "Problem opening media during loading", e);
            }

        }
    }

    /**
     * pauseMusic releases the player and wifi lock and sets "paused", then the foreground state
     * and notifications are removed, the client is marked stopped and stopSelf leads to onDestroy.
     * The shared status ends as "paused", since nothing here sets "stopped".
     */
    private void stopMusicAndStopService() {
        Log.i("FLOW", "stopMusicAndStopService()");

        pauseMusic();

        // pauseMusic has just reposted a "paused" notification through updateStatus, so
        // clearNotification is needed after removing the foreground state.
        stopForeground(true);
        clearNotification();

        if (remoteControlClientCompat != null) {
            remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        stopRemoteMediaPlayer();

        this.stopSelf();
    }

    /**
     * stopForeground(false) drops foreground priority but keeps the notification; updateStatus
     * below then replaces it with the "paused" one under the same id.
     */
    private void pauseMusic() {
        Log.i("FLOW", "pauseMusic()");

        stopForeground(false);
        //Checking if the local player is alive or active

        if (mp != null) {
            // Release happens on another thread, which keeps its own reference, so a start that
            // follows gets a new player that the release leaves alone.
            new ReleaseMediaPlayerThread().start();
            // Null here tells the volume methods, onLostAudioFocus and the next startMusic that no
            // local player exists.
            mp = null;
        }

        //Broadcast to say that we are no more playing
        updateStatus(this, "paused");

        // A failure while releasing the lock is logged so the rest of the pause still runs.
        try {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception e) {
            Log.e("LOCK", "release()", e);
        }

        if (remoteControlClientCompat != null) {
            remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }

        //Also stop the remote (Cast) player
        stopRemoteMediaPlayer();
    }

    /**
     * Pauses then stops the Cast player only when one exists and the API client is connected;
     * exceptions are logged so callers carry on.
     */
    private void stopRemoteMediaPlayer() {
        try {
            if (MainActivity.activeRemoteMediaPlayer != null) {
                if (MainActivity.apiClient != null && MainActivity.apiClient.isConnected()) {
                    MainActivity.activeRemoteMediaPlayer.pause(MainActivity.apiClient);
                    MainActivity.activeRemoteMediaPlayer.stop(MainActivity.apiClient);
                }
            }
        } catch (Exception e) {
            Log.e("REMOTEPLAYER", "ERROR", e);
        }
    }

    /**
     * Lowers the volume
     */
    public void setVolumeDown(boolean inPhoneCall) {
        // inPhoneCall gives 20% volume, which onLostAudioFocus also uses for ducking; otherwise
        // the player is muted. The player keeps running in both cases.
        if (mp != null) {
            if (inPhoneCall) {
                mp.setVolume(0.20f);
            } else {
                mp.setVolume(0.0f);
            }
        }
    }

    /**
     * Raises the volume
     */
    public void setVolumeUp() {
        // Restores full volume, undoing either setVolumeDown level.
        if (mp != null) {
            mp.setVolume(1f);
        }
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int startMode, int startId) {
        Log.i("SERVICE", "onStartCommand");
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_STOP_MUSIC_AND_KILL_SERVICE)) {
                    stopMusicAndStopService();
                } else if (action.equals(ACTION_START_MUSIC)) {
                    startMusic();
                } else if (action.equals(ACTION_PAUSE_MUSIC)) {
                    pauseMusic();
                } else if (action.equals(ACTION_MOVE_TO_CAST)) {
                    // pauseMusic has already set the status to "paused", so
                    // saveStatusBeforeMovingToCast must have run before this action;
                    // markAsBufferingIfItWasPlaying reads the saved value.
                    pauseMusic();
                    markAsBufferingIfItWasPlaying();
                } else if (action.equals(ACTION_VOLUME_DOWN)) {
                    setVolumeDown(false);
                } else if (action.equals(ACTION_VOLUME_UP)) {
                    setVolumeUp();
                } else if (action.equals(ACTION_START_NOTIFICATION)) {
                    startNotificationUpdates();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the song receiver, clears notifications and removes every pending post of the
     * polling runnable from the static handler, ending the 15-second chain.
     */
    @Override
    public void onDestroy() {
        Log.i("SERVICE", "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        clearNotification();
        handler.removeCallbacks(getSongTaskRunnable);
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * Static so player callbacks and other components can call it with any context. The context is
     * kept for the polling runnable, the notification is built from the status parameter rather
     * than getStatus, and setStatus runs last.
     */
    public static void updateStatus(Context context, String status) {
        MusicService.lastStatusContext = context;

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The same id is passed to startForeground, so this replaces the foreground notification
        // instead of adding a second one.
        notificationManager.notify(NotificationUtil.KEY_NOTIFICACION, NotificationUtil.createNotification(context, status));

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        // The intent's action is the status string itself, for example "paused", so listeners
        // filter on the status they care about.
        broadcaster.sendBroadcast(new Intent(status));

        setStatus(status);
    }

    /**
     * Needs notificationManager to be set already, by onCreate or a prior updateStatus; the static
     * notification reference is reset too.
     */
    public static void clearNotification() {
        notificationManager.cancel(NotificationUtil.KEY_NOTIFICACION);
        // cancelAll removes every notification this app has posted, not only KEY_NOTIFICACION.
        notificationManager.cancelAll();
        notification = null;
    }

    /**
     * Bound clients call getService for direct calls such as setVolumeDown and setVolumeUp.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Framework MediaPlayer callback whose parameter mp shadows the ExoPlayer field. If the status
     * is "buffering" it marks "playing" and starts playback; otherwise it reports "prepared"
     * without starting.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (getStatus().equals("buffering")) {
            updateStatus(this, "playing");
            mp.start();
        } else {
            updateStatus(this, "prepared");
        }
    }

    /**
     * The field initializer captures mp when the thread object is created, before the caller
     * reassigns or nulls the field, and release then runs off the caller's thread.
     */
    class ReleaseMediaPlayerThread extends Thread {
        private final SimpleExoPlayer player = mp;

        @Override
        public void run() {
            player.release();
        }
    }

    /**
     * If the status is "playing", startMusic builds a fresh player and releases the old one;
     * setVolumeUp runs afterwards so a ducked player returns to 1.0.
     */
    @Override
    public void onGainedAudioFocus() {
        audioFocus = AudioFocus.Focused;
        if (getStatus().equals("playing")) {
            startMusic();
        }
        setVolumeUp();
    }

    /**
     * Without ducking, only a local player that is playing is paused. pauseMusic then sets
     * "paused", so a later onGainedAudioFocus does not restart playback. With ducking, the volume
     * drops to 0.20 through setVolumeDown(true).
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        if (!canDuck) {//can't duck, so pause
            if (mp != null && mp.isPlaying()) {
                pauseMusic();
            }
        } else {
            setVolumeDown(true);
        }
    }

    /**
     * Does nothing until GetSongIntentService has a song list. For "buffering" or "playing" it
     * marks the client playing and, when at least one song exists, writes that song's artist under
     * three keys, its title and the album art. Other statuses are only logged.
     */
    private void inicialitzarRemote() {
        if (GetSongIntentService.getSongs() != null) {

            if (getStatus().equals("buffering") || getStatus().equals("playing")) {
                remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                if(GetSongIntentService.getSongs().size() > 0) {

                    // The first entry of the list is treated as the current song.
                    Song currentSong = GetSongIntentService.getSongs().get(0);

                    remoteControlClientCompat.editMetadata(false)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, currentSong.artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, currentSong.artist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.title)
                            .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, this.albumArt)
                            .apply();
                }
                Log.i("REMOTE", "playing!");
            } else if (getStatus().equals("stopped")) {
                Log.i("REMOTE", "stopped");
            } else if (getStatus().equals("paused")) {
                Log.i("REMOTE", "paused");
            }

        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that initializes this class, and the
     * polling runnable runs on that thread.
     */
    private static Handler handler = new Handler();
    /**
     * Runs every 15000 ms once posted: it starts GetSongIntentService and then reposts itself, so
     * the chain only ends when onDestroy removes the callbacks. It uses lastStatusContext, which
     * onCreate and updateStatus set.
     */
    private static Runnable getSongTaskRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(lastStatusContext, GetSongIntentService.class);
            lastStatusContext.startService(intent);
            handler.postDelayed(this, 15000);
        }
    };


    /* Focus */

    void tryToGetAudioFocus() {
        // A refused request leaves audioFocus unchanged, and startMusic goes on either way.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Written by saveStatusBeforeMovingToCast and read by markAsBufferingIfItWasPlaying; null
     * until the first save.
     */
    public static String statusBeforeMovingToCast;

    public static void saveStatusBeforeMovingToCast() {
        statusBeforeMovingToCast = getStatus();
    }

    /**
     * Example: the status is "playing", then it is saved, then ACTION_MOVE_TO_CAST makes
     * pauseMusic set "paused", and this method changes it to "buffering". If the saved value was
     * "paused", the status stays "paused".
     */
    private void markAsBufferingIfItWasPlaying(){
        if(statusBeforeMovingToCast.equals("playing")){
            MusicService.updateStatus(MusicService.this, "buffering");
        }
    }
}
