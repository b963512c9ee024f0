/*
 * Drives the radio screen. It starts the song-fetching and music services, turns their local
 * broadcasts into radio animations and a two-slot now-playing display, and maps touch, D-pad and
 * volume keys to commands. Playback status is always read from MusicService.getStatus() and sent
 * back as MusicService commands; the screen keeps only the lastAnimation and lastSongTitle guards.
 * The Cast route callback is built in onStart and removed in onStop. When a route is picked, it
 * builds a GoogleApiClient held in a static field, which dispatchKeyEvent then uses to step the
 * remote volume. The broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dradaro.electroswingrevolution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.dradaro.electroswingrevolution.bean.Song;
import com.dradaro.electroswingrevolution.cast.CastConnectionCallbacks;
import com.dradaro.electroswingrevolution.cast.CastConnectionFailedListener;
import com.dradaro.electroswingrevolution.cast.CastListener;
import com.dradaro.electroswingrevolution.task.GetSongIntentService;
import com.dradaro.electroswingrevolution.util.AndroidPackagesUtil;
import com.dradaro.electroswingrevolution.util.AndroidTVUtils;
import com.dradaro.electroswingrevolution.util.InAppRatingManager;
import com.dradaro.electroswingrevolution.util.SpotifyListener;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;

public class MainActivity extends AppCompatActivity {

    private RelativeLayout actualDrawer;
    private DrawerLayout drawerLayout;
    /**
     * Key in the default preferences. When it is absent it reads as true, so the drawer opens on
     * the first launch and the flag is then stored as false.
     */
    private static final String PREF_FIRST_TIME = "firstTime";
    private static final String ANIMATION_BOUNCING = "Bouncing";
    private static final String ANIMATION_BUFFERING = "Buffering";
    /**
     * Step added to or taken from the Cast volume per key press, on the 0.0 to 1.0 scale. For
     * example, 0.95 rises to min(1.05, 1.0) = 1.0.
     */
    private static final double VOLUME_INCREMENT = .1;
    /**
     * Name of the radio animation now running, or empty after stopRadioAnimation. It stops
     * repeated broadcasts from restarting the same animation.
     */
    private String lastAnimation = "";
    /**
     * Title last placed in a now-playing slot. A songsUpdated event with the same first title
     * leaves both slots untouched.
     */
    private String lastSongTitle = "";
    private ImageView radio = null;

    private ListView llista = null;

    /**
     * Two now-playing slots that alternate: the hidden one gets the new song and fades in while
     * the other fades out.
     */
    private View song1 = null;
    private TextView title1 = null;
    private TextView artist1 = null;

    private View song2 = null;
    private TextView title2 = null;
    private TextView artist2 = null;

    private View spotify1 = null;
    private View spotify2 = null;

    private Animation fadeIn = null;
    private Animation fadeOut = null;

    private View loadingLayout = null;
    private View loadingIcon = null;

    public static final String CAST_APP_ID = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;
    MediaRouter mediaRouter;
    MediaRouteSelector mediaRouteSelector;
    MediaRouter.Callback mediaRouterCallback;

    /**
     * Static, so they outlive this activity instance. The volume keys act on the Cast device only
     * while both are set and the client reports connected.
     */
    public static RemoteMediaPlayer activeRemoteMediaPlayer;
    public static GoogleApiClient apiClient;

    private MediaRouteButton castButton = null;

    /**
     * One receiver serves all five actions registered in onCreate and passes the intent's action
     * string straight to updateScreen.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("BROADCASTEDSTATUS", intent.getAction());
            updateScreen(intent.getAction());
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        // Setup Cast
        mediaRouter = MediaRouter.getInstance(getApplicationContext());
        mediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(CAST_APP_ID))
                .build();
        castButton = findViewById(R.id.cast);

        // Show the Spotify links only if Spotify is installed
        if (!AndroidPackagesUtil.isPackageInstalled("com.spotify.music", this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            // INVISIBLE keeps the links' space in the layout. The links also stay hidden below
            // Gingerbread, even with Spotify installed.
            findViewById(R.id.spotify1).setVisibility(View.INVISIBLE);
            findViewById(R.id.spotify2).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.spotify1).setVisibility(View.VISIBLE);
            findViewById(R.id.spotify2).setVisibility(View.VISIBLE);
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        actualDrawer = findViewById(R.id.actualDrawer);

        findViewById(R.id.linkelectroswing).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both drawer links open a URL taken from a string resource in whatever app
                // handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_real_electroswing)));
                startActivity(i);
            }
        });

        findViewById(R.id.linkfewlaps).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_real_dradaro)));
                startActivity(i);
            }
        });

        radio = this.findViewById(R.id.radio);
        radio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startOrStopMusic();
                // The tap is reported to InAppRatingManager after the play or pause command has
                // been sent.
                InAppRatingManager.onRadioClicked(MainActivity.this);
            }
        });

        if (!AndroidTVUtils.isAndroidTV(this)) { // Ignore drawer logic if at AndroidTV
            // On Android TV the first-run flag is never read or cleared.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean firstTime = settings.getBoolean(PREF_FIRST_TIME, true);
            // Open drawer if it's the first time that the user executes the app
            if (firstTime) {
                drawerLayout.openDrawer(actualDrawer);
                // The flag is cleared right after the drawer opens, so only the first launch shows
                // it open.
                settings.edit().putBoolean(PREF_FIRST_TIME, false).apply();
            }
        }

        // Five filters share one receiver, and the single unregisterReceiver call in onDestroy
        // removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("buffering"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("playing"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("paused"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("stopped"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("songsUpdated"));

        // Animate song info
        llista = findViewById(R.id.llista);

        song1 = findViewById(R.id.song1);
        title1 = findViewById(R.id.title1);
        artist1 = findViewById(R.id.artist1);
        spotify1 = findViewById(R.id.spotify1);

        song2 = findViewById(R.id.song2);
        title2 = findViewById(R.id.title2);
        artist2 = findViewById(R.id.artist2);
        spotify2 = findViewById(R.id.spotify2);

        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        loadingIcon = findViewById(R.id.loadingIcon);
        loadingLayout = findViewById(R.id.loadingLayout);
        // The loading indicator is set up only when the layout has all three views.
        if (llista != null && loadingIcon != null && loadingLayout != null) {
            if (llista.getVisibility() == View.INVISIBLE) { // No songs shown yet: show the loading indicator
                Animation aniRotate = AnimationUtils.loadAnimation(MainActivity.this, R.anim.loadingrotation);
                loadingIcon.startAnimation(aniRotate);
                loadingLayout.setVisibility(View.VISIBLE);
            } else {
                loadingIcon.clearAnimation();
                loadingLayout.setVisibility(View.INVISIBLE);
            }
        }

        // The songsUpdated branch of updateScreen is what later fills the list and hides this
        // loading indicator.
        Intent song = new Intent(MainActivity.this, GetSongIntentService.class);
        startService(song);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The callback is recreated on each start and registered with active discovery. onStop
        // removes it, so routes are only scanned while the activity is visible.
        mediaRouterCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                super.onRouteSelected(router, route);

                // The status is saved before ACTION_MOVE_TO_CAST is sent, so the saved value is
                // the state from before the move.
                MusicService.saveStatusBeforeMovingToCast();
                MusicService.sendCommand(MainActivity.this, MusicService.ACTION_MOVE_TO_CAST);

                CastDevice castDevice = CastDevice.getFromBundle(router.getSelectedRoute().getExtras());
                Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(castDevice, new CastListener(MainActivity.this));
                apiOptionsBuilder.setVerboseLoggingEnabled(true);
                CastConnectionCallbacks callback = new CastConnectionCallbacks(MainActivity.this);
                apiClient = new GoogleApiClient.Builder(MainActivity.this)
                        .addApi(Cast.API, apiOptionsBuilder.build())
                        .addConnectionCallbacks(callback)
                        .addOnConnectionFailedListener(new CastConnectionFailedListener())
                        .build();
                // The callbacks object is created before the client exists, so it gets the client
                // after build(). connect() comes last, once that link is in place.
                callback.setApiClient(apiClient);
                apiClient.connect();
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
                super.onRouteUnselected(router, info);

                apiClient.disconnect();
                // Clearing the remote player returns the volume keys to normal handling in
                // dispatchKeyEvent.
                activeRemoteMediaPlayer = null;

                MusicService.updateStatus(MainActivity.this, "stopped");
                castButton.refreshDrawableState();
            }
        };
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        castButton.setRouteSelector(mediaRouteSelector);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling startService on a service that is already running only delivers another start
        // request. updateScreen then catches up on any status broadcast missed while the activity
        // was in the background.
        startService(new Intent(MainActivity.this, MusicService.class));
        updateScreen(MusicService.getStatus());
    }

    @Override
    protected void onStop() {
        mediaRouter.removeCallback(mediaRouterCallback);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver); // Unregister service broadcast receivers
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any other orientation leaves the logo as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.logo).setVisibility(View.VISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.logo).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(actualDrawer)) {
            drawerLayout.closeDrawer(actualDrawer);
        } else {
            // The service is killed only when nothing is playing or buffering; otherwise finishing
            // the activity leaves playback running.
            if (MusicService.getStatus().equals("paused") || MusicService.getStatus().equals("stopped")) {
                MusicService.sendCommand(this, MusicService.ACTION_STOP_MUSIC_AND_KILL_SERVICE);
            }
            finish();
        }
    }

    /**
     * Toggles by the service's status string: playing or buffering pauses, and anything else,
     * including an unknown value, starts.
     */
    private void startOrStopMusic() {
        String status = MusicService.getStatus();
        if (status.equals("playing") || status.equals("buffering")) {
            MusicService.sendCommand(this, MusicService.ACTION_PAUSE_MUSIC);
        } else {
            MusicService.sendCommand(this, MusicService.ACTION_START_MUSIC);
        }
    }

    public void animateRadioBouncing() {
        // The animation is restarted only when it differs from the last one started, so repeated
        // playing broadcasts don't reset it.
        if (!lastAnimation.equals(ANIMATION_BOUNCING)) {
            radio.startAnimation(AnimationUtils.loadAnimation(this, R.anim.radiobounce));
            lastAnimation = ANIMATION_BOUNCING;
        }
    }

    public void animateRadioBuffering() {
        if (!lastAnimation.equals(ANIMATION_BUFFERING)) {
            radio.startAnimation(AnimationUtils.loadAnimation(this, R.anim.radioloading));
            lastAnimation = ANIMATION_BUFFERING;
        }
    }

    public void stopRadioAnimation() {
        radio.clearAnimation();
        // Clearing the name lets the next buffering or playing event start its animation again.
        lastAnimation = "";
    }

    /**
     * Dispatches on a status or event string, and an unknown string changes nothing. onResume
     * passes MusicService.getStatus(), while broadcasts pass their intent action.
     */
    public void updateScreen(String event) {
        if (event.equals("buffering")) {
            animateRadioBuffering();
        } else if (event.equals("playing")) {
            animateRadioBouncing();
        } else if (event.equals("paused") || event.equals("stopped")) {
            stopRadioAnimation();
        } else if (event.equals("songsUpdated")) {
            // The song list may still be empty
            if (!GetSongIntentService.getSongs().isEmpty()) {
                // Animate if song is different from the last animated song
                Song firstSong = GetSongIntentService.getSongs().get(0);
                if (!TextUtils.equals(lastSongTitle, firstSong.title)) {
                    lastSongTitle = firstSong.title;
                    // Whichever slot is hidden gets the song. For example, with song1 showing, the
                    // next new title goes to song2 and song1 fades out.
                    if (song1.getVisibility() == View.INVISIBLE) {
                        // Substitute structure with incoming song 1/2
                        title1.setText(firstSong.title);
                        artist1.setText(firstSong.artist);
                        song1.setVisibility(View.VISIBLE);
                        song1.startAnimation(fadeIn);
                        if (song2.getVisibility() == View.VISIBLE) {
                            song2.setVisibility(View.INVISIBLE);
                            song2.startAnimation(fadeOut);
                        }
                        // With a null title the slot still shows the text, but its Spotify link is
                        // made unclickable instead of getting a new listener.
                        if (firstSong.title != null) { // Valid song
                            spotify1.setOnClickListener(new SpotifyListener(this, firstSong.getSpotifySearchable()));
                            spotify1.setClickable(true);
                        } else {
                            spotify1.setClickable(false);
                        }
                    } else {
                        // Substitute structure with incoming song 2/2
                        title2.setText(firstSong.title);
                        artist2.setText(firstSong.artist);
                        song2.setVisibility(View.VISIBLE);
                        song2.startAnimation(fadeIn);
                        if (song1.getVisibility() == View.VISIBLE) {
                            song1.setVisibility(View.INVISIBLE);
                            song1.startAnimation(fadeOut);
                        }
                        if (firstSong.title != null) { // Valid song
                            spotify2.setOnClickListener(new SpotifyListener(this, firstSong.getSpotifySearchable()));
                            spotify2.setClickable(true);
                        } else {
                            spotify2.setClickable(false);
                        }
                    }
                }
            }
            // Fill the song history list
            llista.setAdapter(new ArrayAdapter<Song>(this, R.layout.row_song, GetSongIntentService.getSongs()) {

                // A new adapter is built on every songsUpdated event, so the list always mirrors
                // the service's current songs.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Rows are inflated once and reused through convertView. Their three TextViews
                    // are cached in a ViewHolder tag, so findViewById runs only on inflation.
                    ViewHolder holder;
                    if (convertView == null) {
                        convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.row_song, null);
                        holder = new ViewHolder();
                        holder.hour = convertView.findViewById(R.id.hora);
                        holder.title = convertView.findViewById(R.id.title);
                        holder.artist = convertView.findViewById(R.id.artist);
                        convertView.setClickable(false);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    try {
                        // The song is read again from the service list rather than taken from the
                        // adapter. Any exception, such as a position past a list that has shrunk,
                        // is swallowed and the row keeps its old text.
                        Song song = GetSongIntentService.getSongs().get(position);
                        holder.hour.setText(song.hour);
                        holder.title.setText(song.title);
                        holder.artist.setText(song.artist);
                    } catch (Exception e) {
                    }
                    return convertView;
                }

                class ViewHolder {

                    TextView hour;
                    TextView title;
                    TextView artist;
                }
            });

            // The first songsUpdated hides the loading layout and reveals the list; later events
            // find both already in place.
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                loadingLayout.setVisibility(View.INVISIBLE);
            }

            if (llista.getVisibility() == View.INVISIBLE) {
                llista.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // This branch runs only on key-down, while a remote player is set and the client
                // is connected. The event is then consumed even at full volume, so the phone's own
                // volume doesn't change. Otherwise the key gets the default handling.
                if (action == KeyEvent.ACTION_DOWN && activeRemoteMediaPlayer != null && apiClient != null && apiClient.isConnected()) {
                    double currentVolume = Cast.CastApi.getVolume(apiClient);
                    // At 1.0 nothing is sent. Below it the step is capped, for example 0.93 + 0.1
                    // gives 1.0.
                    if (currentVolume < 1.0) {
                        try {
                            Cast.CastApi.setVolume(apiClient, Math.min(currentVolume + VOLUME_INCREMENT, 1.0));
                        } catch (Exception e) {
                            Log.e("CAST", "unable to set volume", e);
                        }
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN && activeRemoteMediaPlayer != null && apiClient != null && apiClient.isConnected()) {
                    double currentVolume = Cast.CastApi.getVolume(apiClient);
                    // Mirror of volume up: for example, 0.05 − 0.1 is clamped to 0.0, and at 0.0
                    // nothing is sent.
                    if (currentVolume > 0.0) {
                        try {
                            Cast.CastApi.setVolume(apiClient, Math.max(currentVolume - VOLUME_INCREMENT, 0.0));
                        } catch (Exception e) {
                            Log.e("CAST", "unable to set volume", e);
                        }
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);

            // Back acts on release. The key-down falls through to super.
            case KeyEvent.KEYCODE_BACK:
                // Returning true keeps super from also handling the release and calling
                // onBackPressed a second time.
                if (action == KeyEvent.ACTION_UP) {
                    onBackPressed();
                    return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Number of rows one D-pad up or down press moves the song history list.
     */
    private static final int SCROLL_DISTANCE = 7;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad keys give the touch actions on TV. Center toggles playback, left and right toggle
        // the drawer, and up and down scroll the history list only while the drawer is open.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
                startOrStopMusic();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // LEFT and RIGHT both toggle the drawer
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (drawerLayout.isDrawerOpen(actualDrawer)) {
                    drawerLayout.closeDrawer(actualDrawer);
                } else {
                    drawerLayout.openDrawer(actualDrawer);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (drawerLayout.isDrawerOpen(actualDrawer)) {
                    // The target is seven rows above the first visible one; for example, a first
                    // visible row of 10 gives a target of 3.
                    int scrollY = this.llista.getFirstVisiblePosition() - SCROLL_DISTANCE;
                    llista.smoothScrollToPosition(scrollY);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (drawerLayout.isDrawerOpen(actualDrawer)) {
                    // The target is seven rows past the last visible one; for example, a last
                    // visible row of 12 gives 19.
                    int scrollY = this.llista.getLastVisiblePosition() + SCROLL_DISTANCE;
                    llista.smoothScrollToPosition(scrollY);
                }
                return true;
        }
        // Any other key is reported unhandled without calling super.onKeyDown.
        return false;
    }
}
