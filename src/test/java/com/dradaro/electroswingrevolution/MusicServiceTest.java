/*
 * Exercises MusicService by sending commands through MusicService.sendCommand and running them
 * with the AndroidHost, then reading status, notifications and private fields by reflection. The
 * notification checks cover its buttons and the text each status shows. The player checks make
 * sure a late release of the old ExoPlayer never removes the new one. Other tests cover volume
 * during phone calls and focus changes, how AudioFocusHelper maps focus codes, media buttons sent
 * through the remote control client's PendingIntent, and song metadata reaching the lock screen
 * and the notification.
 */
package com.dradaro.electroswingrevolution;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaro.electroswingrevolution.bean.Song;
import com.dradaro.electroswingrevolution.random.AudioFocusHelper;
import com.dradaro.electroswingrevolution.random.MusicFocusable;
import com.dradaro.electroswingrevolution.task.GetSongIntentService;
import com.dradaro.electroswingrevolution.util.NotificationUtil;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import radio.StationServer;

public class MusicServiceTest extends AppTestBase {

    /**
     * Queues the command, runs it through the host, and returns the running service instance, or
     * null once the service has stopped.
     */
    private MusicService command(String action) throws Exception {
        MusicService.sendCommand(app, action);
        host.deliverStartedServices();
        return host.service(MusicService.class);
    }

    private float volume(MusicService service) throws Exception {
        // mp is the service's ExoPlayer. Its volume is 1 at full level, 0.2 while ducked and 0
        // during a call.
        return ((SimpleExoPlayer) field(service, "mp")).getVolume();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationButtonsSendCommandsAndStopRemovesItWithTheService() throws Exception {
        // Even a pause from the stopped state posts the notification read here.
        command(MusicService.ACTION_PAUSE_MUSIC);
        View shown = notificationView(shadowOf(notifications()).getNotification(42));
        shadowOf(app).clearStartedServices();
        // Each button's intent starts the service with its matching action, and nextCommand reads
        // that action back.
        shown.findViewById(R.id.play).performClick();
        assertEquals(MusicService.ACTION_START_MUSIC, nextCommand());
        shown.findViewById(R.id.pause).performClick();
        assertEquals(MusicService.ACTION_PAUSE_MUSIC, nextCommand());

        // Delivering stop removes every notification and ends the service, so the host no longer
        // holds one.
        shown.findViewById(R.id.stop).performClick();
        host.deliverStartedServices();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertNull(host.service(MusicService.class));
    }

    @Test
    public void notificationShowsTheButtonsAndTextOfEachStatus() {
        // Each row lists a status, its text, the play button's visibility and the pause button's
        // visibility. Buffering hides both buttons; prepared shows pause with the buffering text;
        // stopped shows play with an empty text.
        Object[][] cases = {{"buffering", "Buffering…", View.GONE, View.GONE}, {"prepared", "Buffering…", View.GONE, View.VISIBLE},
                {"playing", "Playing", View.GONE, View.VISIBLE}, {"paused", "Paused", View.VISIBLE, View.GONE},
                {"stopped", "", View.VISIBLE, View.GONE}};
        for (Object[] c : cases) {
            View shown = notificationView(NotificationUtil.createNotification(app, (String) c[0]));
            assertEquals(app.getString(R.string.app_name), ((TextView) shown.findViewById(R.id.notiTitle)).getText().toString());
            assertEquals(c[1], ((TextView) shown.findViewById(R.id.notiStatus)).getText().toString());
            assertEquals((String) c[0], c[2], shown.findViewById(R.id.play).getVisibility());
            assertEquals((String) c[0], c[3], shown.findViewById(R.id.pause).getVisibility());
        }
        // Once a song is known, playing shows its title instead of "Playing".
        GetSongIntentService.getSongs().add(new Song("The Swing Kids", "Midnight Foxtrot"));
        View playing = notificationView(NotificationUtil.createNotification(app, "playing"));
        assertEquals("Midnight Foxtrot", ((TextView) playing.findViewById(R.id.notiStatus)).getText().toString());
        assertNotNull(notifications().getNotificationChannel(NotificationUtil.NOTIFICACION_CHANNEL));
    }

    @Test
    public void commandsSetTheStatusAndUnknownOnesChangeNothing() throws Exception {
        // An unknown action leaves the status stopped. onStartCommand with a null intent still
        // returns START_NOT_STICKY.
        MusicService service = command("Unknown");
        assertEquals("stopped", MusicService.getStatus());
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 99));

        MusicService.status = "playing";
        // The saved status decides where cast resumes: saving playing leads to buffering, and
        // saving that buffering state then leads to paused.
        MusicService.saveStatusBeforeMovingToCast();
        command(MusicService.ACTION_MOVE_TO_CAST);
        assertEquals("buffering", MusicService.getStatus());

        MusicService.saveStatusBeforeMovingToCast();
        command(MusicService.ACTION_MOVE_TO_CAST);
        assertEquals("paused", MusicService.getStatus());
    }

    @Test
    public void notificationStartPollsTheSongsAndPauseReleasesWifiHoweverOftenItStarted() throws Exception {
        MusicService service = command(MusicService.ACTION_START_NOTIFICATION);
        // The idle lets the posted work start the song polling service.
        idle();
        assertEquals(GetSongIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        command(MusicService.ACTION_START_MUSIC);
        command(MusicService.ACTION_PAUSE_MUSIC);
        // After a notification start and a music start, one pause leaves the wifi lock released.
        assertFalse(((WifiManager.WifiLock) field(service, "wifiLock")).isHeld());
    }

    /**
     * Captured when the test instance is built, before any release thread of this test exists, so
     * only this test's threads are joined.
     */
    private final Set<Thread> earlierThreads = Thread.getAllStackTraces().keySet();

    /** The service's player once the release threads that this test started have run. */
    private SimpleExoPlayer playerAfterReleases(MusicService service) throws Exception {
        // Joining every new ReleaseMediaPlayerThread makes sure all pending releases have run
        // before mp is read.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MusicService.ReleaseMediaPlayerThread && !earlierThreads.contains(thread)) {
                thread.join();
            }
        }
        return (SimpleExoPlayer) field(service, "mp");
    }

    @Test
    public void aNewStartReleasesTheOldPlayerAndALateReleaseKeepsTheNewOne() throws Exception {
        try (StationServer server = new StationServer()) {
            MusicService service = command(MusicService.ACTION_START_MUSIC);
            SimpleExoPlayer first = (SimpleExoPlayer) field(service, "mp");
            // A second start replaces mp, and the first player ends idle once its release has run.
            command(MusicService.ACTION_START_MUSIC);
            SimpleExoPlayer second = playerAfterReleases(service);
            assertEquals(Player.STATE_IDLE, first.getPlaybackState());

            // Holding the internal player's monitor keeps its release from finishing while pause
            // and start create a third player. After the release completes, mp must still be the
            // third player, and only the second one is idle.
            synchronized (field(field(second, "player"), "internalPlayer")) { // holds up its release, as a slow device may
                command(MusicService.ACTION_PAUSE_MUSIC);
                command(MusicService.ACTION_START_MUSIC);
            }
            SimpleExoPlayer third = (SimpleExoPlayer) field(service, "mp");
            assertSame(third, playerAfterReleases(service));
            assertEquals(Player.STATE_IDLE, second.getPlaybackState());
            assertNotEquals(Player.STATE_IDLE, third.getPlaybackState());
        }
    }

    @Test
    public void phoneCallsLowerTheVolumeAndIdleRaisesIt() throws Exception {
        MusicService service = command(MusicService.ACTION_START_MUSIC);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Rows pair a call state with the expected volume: ringing and off-hook mute, idle
        // restores.
        int[][] cases = {{TelephonyManager.CALL_STATE_RINGING, 0}, {TelephonyManager.CALL_STATE_IDLE, 1},
                {TelephonyManager.CALL_STATE_OFFHOOK, 0}};
        for (int[] c : cases) {
            shadowOf(telephony).setCallState(c[0]);
            // Delivering pending work before each read so the call-state change has taken effect.
            host.deliverStartedServices();
            assertEquals(c[1], volume(service), 0);
        }
    }

    @Test
    public void losingFocusPausesDuckingLowersAndRegainingRestores() throws Exception {
        try (StationServer server = new StationServer()) {
            MusicService service = command(MusicService.ACTION_START_MUSIC);
            assertTrue(runUntil(() -> MusicService.getStatus().equals("playing")));
            AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // The listener from the service's most recent focus request, called directly to fake
            // focus changes.
            AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

            // Ducking lowers the volume to 0.2, a gain restores 1 and playing, and a full loss
            // pauses.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            assertEquals(0.2f, volume(service), 0);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertEquals(1f, volume(service), 0);
            assertTrue(runUntil(() -> MusicService.getStatus().equals("playing")));
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            assertEquals("paused", MusicService.getStatus());
        }
    }

    @Test
    public void focusHelperRelaysGainsAndEachKindOfLoss() {
        List<String> calls = new ArrayList<>();
        AudioFocusHelper helper = new AudioFocusHelper(app, new MusicFocusable() {
            public void onGainedAudioFocus() {
                calls.add("gained");
            }

            public void onLostAudioFocus(boolean canDuck) {
                calls.add("lost " + canDuck);
            }
        });
        // Five changes give four calls: GAIN relays as gained, GAIN_TRANSIENT relays nothing, LOSS
        // and LOSS_TRANSIENT relay lost false, and CAN_DUCK relays lost true.
        for (int change : new int[]{AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
            helper.onAudioFocusChange(change);
        }
        assertEquals("[gained, lost false, lost false, lost true]", calls.toString());
        // A helper with a null listener must take a loss without throwing.
        new AudioFocusHelper(app, null).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    }

    /**
     * Sets the status, sends a key event through the remote control client's PendingIntent, idles
     * so the receiver runs, and returns the command it started, or null.
     */
    private String mediaButton(PendingIntent remote, String status, int action, int key) throws Exception {
        MusicService.status = status;
        remote.send(app, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
        idle();
        return nextCommand();
    }

    @Test
    public void mediaButtonsBecomeServiceCommands() throws Exception {
        MusicService service = command("Unknown");
        // mRcMediaIntent is the platform client's private field holding the PendingIntent given at
        // construction.
        PendingIntent remote = (PendingIntent) field(service.remoteControlClientCompat.getActualRemoteControlClient(), "mRcMediaIntent");
        int down = KeyEvent.ACTION_DOWN;
        // Play-pause and headset hook toggle by status, so stopped starts and playing pauses. Play
        // and pause keys ignore the status.
        assertEquals(MusicService.ACTION_START_MUSIC, mediaButton(remote, "stopped", down, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(MusicService.ACTION_PAUSE_MUSIC, mediaButton(remote, "playing", down, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals(MusicService.ACTION_PAUSE_MUSIC, mediaButton(remote, "buffering", down, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(MusicService.ACTION_START_MUSIC, mediaButton(remote, "paused", down, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(MusicService.ACTION_START_MUSIC, mediaButton(remote, "playing", down, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals(MusicService.ACTION_PAUSE_MUSIC, mediaButton(remote, "stopped", down, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // Keys outside the handled set, and any key-up, start nothing.
        assertNull(mediaButton(remote, "stopped", down, KeyEvent.KEYCODE_MEDIA_NEXT));
        assertNull(mediaButton(remote, "stopped", KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    @Test
    public void lockScreenAndNotificationShowTheCurrentSong() throws Exception {
        // The unknown action only brings the service up; it sends no command.
        MusicService service = command("Unknown");
        GetSongIntentService.getSongs().add(new Song("The Swing Kids", "Midnight Foxtrot"));
        MusicService.status = "playing";
        // A songs-updated broadcast while playing sets the lock screen to playing, fills its title
        // and artist, and puts the title in the notification.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(GetSongIntentService.MESSAGE_SONGS_UPDATED));
        idle();
        RemoteControlClient remote = service.remoteControlClientCompat.getActualRemoteControlClient();
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, field(remote, "mPlaybackState"));
        Bundle metadata = (Bundle) field(remote, "mMetadata");
        assertEquals("Midnight Foxtrot", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_TITLE)));
        assertEquals("The Swing Kids", metadata.getString(String.valueOf(MediaMetadataRetriever.METADATA_KEY_ARTIST)));
        View shown = notificationView(shadowOf(notifications()).getNotification(42));
        assertEquals("Midnight Foxtrot", ((TextView) shown.findViewById(R.id.notiStatus)).getText().toString());
    }
}
