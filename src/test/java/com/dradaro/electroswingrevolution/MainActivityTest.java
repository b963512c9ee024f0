/*
 * Drives MainActivity through Robolectric and checks what the user sees: the drawer, the logo on
 * rotation, radio taps and their commands, the radio animation, the two song slots, the history
 * list, the back key, the search button for an installed streaming app, the review prompt, the
 * drawer links and D-pad control on TV. AppTestBase resets the static state before each test.
 * Tests that need real playback or song data run a local StationServer and poll with runUntil. The
 * others fake a state by writing MusicService.status directly or by sending local broadcasts, then
 * idling the main looper.
 */
package com.dradaro.electroswingrevolution;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaro.electroswingrevolution.bean.Song;
import com.dradaro.electroswingrevolution.task.GetSongIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import radio.StationServer;

public class MainActivityTest extends AppTestBase {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * setup() takes the activity through create, start and resume. Each call builds a new activity
     * while static state lives on, so calling it twice in one test models reopening the app.
     */
    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * True only when the actualDrawer panel inside drawer_layout is fully open.
     */
    private boolean drawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.actualDrawer));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Broadcast actions are status names or "songsUpdated". Idling one second afterwards lets the
     * receivers run and their animations start before anything is asserted.
     */
    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void launchShowsTheScreenAndOpensTheDrawerOnlyTheFirstTime() {
        // Launching starts two services: song polling first, then the music service. Later lines
        // dequeue them in that order.
        launch();
        for (int id : new int[]{R.id.radio, R.id.logo, R.id.cast, R.id.title1, R.id.artist1, R.id.title2, R.id.artist2,
                R.id.llista, R.id.loadingIcon, R.id.linkelectroswing, R.id.linkfewlaps}) {
            assertNotNull(activity.findViewById(id));
        }
        assertTrue(drawerOpen());
        assertEquals(View.VISIBLE, visibility(R.id.loadingLayout));
        assertEquals(GetSongIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The second launch happens in the same process, so the drawer must stay closed this time.
        launch();
        assertFalse(drawerOpen());
    }

    @Test
    public void turningTheDeviceHidesTheLogoInLandscapeWithoutRecreating() {
        launch();
        // assertSame shows the activity handles the configuration change itself instead of being
        // recreated. The logo is INVISIBLE in landscape and VISIBLE again in portrait.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertEquals(View.INVISIBLE, visibility(R.id.logo));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, visibility(R.id.logo));
    }

    @Test
    public void tapOnTheRadioPlaysTheStationThenPausesIt() throws Exception {
        // try-with-resources shuts the local station down even when an assertion fails.
        try (StationServer server = new StationServer()) {
            launch();
            View radio = activity.findViewById(R.id.radio);
            radio.performClick();
            // runUntil keeps delivering service intents and idling the looper for up to 10 seconds
            // while the stream buffers and then plays.
            assertTrue(runUntil(() -> MusicService.getStatus().equals("playing")));
            assertTrue(radio.getAnimation() instanceof ScaleAnimation);
            MusicService service = host.service(MusicService.class);
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(notifications.getNotificationChannel("Music"));
            // The posted notification shows its pause button while the status is playing.
            View shown = notificationView(shadowOf(notifications).getNotification(42));
            assertEquals(View.VISIBLE, shown.findViewById(R.id.pause).getVisibility());

            radio.performClick();
            assertTrue(runUntil(() -> MusicService.getStatus().equals("paused")));
            assertNull(radio.getAnimation());
        }
    }

    @Test
    public void tapPausesWhilePlayingOrBufferingAndStartsOtherwise() {
        launch();
        // Clearing the two services queued at launch means nextCommand returns only the intent
        // produced by each click.
        shadowOf(app).clearStartedServices();
        // Each row pairs a status with the command a tap must send: playing and buffering pause,
        // while paused, stopped and prepared start. This is the same rule MusicIntentReceiver
        // applies.
        String[][] cases = {{"playing", MusicService.ACTION_PAUSE_MUSIC}, {"buffering", MusicService.ACTION_PAUSE_MUSIC},
                {"paused", MusicService.ACTION_START_MUSIC}, {"stopped", MusicService.ACTION_START_MUSIC},
                {"prepared", MusicService.ACTION_START_MUSIC}};
        for (String[] c : cases) {
            // Writing the static status directly fakes the state without any real playback.
            MusicService.status = c[0];
            activity.findViewById(R.id.radio).performClick();
            // The status is passed as the assertion message, so a failure names the row that
            // broke.
            assertEquals(c[0], c[1], nextCommand());
        }
    }

    @Test
    public void radioAnimationFollowsTheReportedStatus() {
        launch();
        View radio = activity.findViewById(R.id.radio);
        broadcast("buffering");
        Animation buffering = radio.getAnimation();
        assertTrue(buffering instanceof AlphaAnimation);
        // A repeated buffering report must keep the same AlphaAnimation object rather than restart
        // it.
        broadcast("buffering");
        assertSame(buffering, radio.getAnimation());
        broadcast("playing");
        assertTrue(radio.getAnimation() instanceof ScaleAnimation);
        // stopped clears the animation altogether.
        broadcast("stopped");
        assertNull(radio.getAnimation());
    }

    @Test
    public void songsFromTheStationFadeInAndFillTheHistory() throws Exception {
        try (StationServer server = new StationServer()) {
            launch();
            // The expected texts come from the StationServer data. The newest song fills slot 1,
            // and the history holds three rows, with row 2 checked by title and artist.
            assertTrue(runUntil(() -> text(R.id.title1).equals("Midnight Foxtrot (Radio Edit)")));
            assertEquals("The Swing Kids", text(R.id.artist1));
            assertEquals(View.VISIBLE, visibility(R.id.song1));
            ListView history = activity.findViewById(R.id.llista);
            assertEquals(View.VISIBLE, history.getVisibility());
            // Once songs arrive, the loading layout hides and the history list shows.
            assertEquals(View.INVISIBLE, visibility(R.id.loadingLayout));
            assertEquals(3, history.getAdapter().getCount());
            View row = history.getAdapter().getView(2, null, history);
            assertEquals("Charleston Circuit", ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals("Velvet Cat Orchestra", ((TextView) row.findViewById(R.id.artist)).getText().toString());
        }
    }

    @Test
    public void eachNewTitleTakesTheHiddenSlot() {
        launch();
        // The live static list: changing it and broadcasting songsUpdated fakes a poll result.
        // Song takes the artist first and the title second.
        List<Song> songs = GetSongIntentService.getSongs();
        // An empty list shows no slot, yet still hides the loading layout.
        broadcast("songsUpdated");
        assertEquals(View.INVISIBLE, visibility(R.id.song1));
        assertEquals(View.INVISIBLE, visibility(R.id.loadingLayout));

        songs.add(new Song("A", "One"));
        broadcast("songsUpdated");
        assertEquals(View.VISIBLE, visibility(R.id.song1));
        assertEquals("One", text(R.id.title1));

        // A new title fills the hidden slot, slot 2 here, and hides the slot that was showing.
        songs.set(0, new Song("B", "Two"));
        broadcast("songsUpdated");
        assertEquals(View.VISIBLE, visibility(R.id.song2));
        assertEquals(View.INVISIBLE, visibility(R.id.song1));
        assertEquals("Two", text(R.id.title2));

        // Only the title is compared: a new artist with the same title "Two" leaves slot 2 as it
        // was, still showing artist B.
        songs.set(0, new Song("C", "Two"));
        broadcast("songsUpdated");
        assertEquals(View.VISIBLE, visibility(R.id.song2));
        assertEquals("B", text(R.id.artist2));

        // Titles alternate between slots: "Three" goes back to slot 1 and hides slot 2.
        songs.set(0, new Song("D", "Three"));
        broadcast("songsUpdated");
        assertEquals(View.VISIBLE, visibility(R.id.song1));
        assertEquals(View.INVISIBLE, visibility(R.id.song2));
        assertEquals("Three", text(R.id.title1));

        // With a null title broadcast in between, "Four" still ends up in slot 1.
        songs.set(0, new Song("E", null));
        broadcast("songsUpdated");
        songs.set(0, new Song("F", "Four"));
        broadcast("songsUpdated");
        assertEquals("Four", text(R.id.title1));
    }

    @Test
    public void backClosesTheDrawerThenFinishesStoppingOnlyAnIdleService() {
        launch();
        shadowOf(app).clearStartedServices();
        // With the drawer open after launch, the first back closes it, and settle lets the slide
        // finish. The activity keeps running.
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());
        // While playing, back finishes the activity without sending any command, so the music
        // keeps going.
        MusicService.status = "playing";
        activity.onBackPressed();
        assertNull(nextCommand());
        assertTrue(activity.isFinishing());

        launch();
        shadowOf(app).clearStartedServices();
        // When idle (paused here), a back key-up finishes the activity and sends stop-and-kill to
        // the service.
        MusicService.status = "paused";
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(MusicService.ACTION_STOP_MUSIC_AND_KILL_SERVICE, nextCommand());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spotifyButtonPausesAndSearchesTheTitleWithoutParentheses() {
        // Registering this package in the shadow PackageManager before launch makes both slot
        // buttons visible. Without it, the next test shows they stay INVISIBLE.
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        shadowOf(app.getPackageManager()).installPackage(spotify);
        launch();
        assertEquals(View.VISIBLE, visibility(R.id.spotify1));
        assertEquals(View.VISIBLE, visibility(R.id.spotify2));
        GetSongIntentService.getSongs().add(new Song("The Swing Kids", "Midnight Foxtrot (Radio Edit)"));
        broadcast("songsUpdated");
        // Cleared so the first command read afterwards comes from the click.
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.spotify1).performClick();
        // The click pauses the radio before handing off to the other app.
        assertEquals(MusicService.ACTION_PAUSE_MUSIC, nextCommand());
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, search.getAction());
        assertEquals("com.spotify.music", search.getComponent().getPackageName());
        // The parenthesised part is dropped from the title "Midnight Foxtrot (Radio Edit)" but the
        // space before it stays, giving "Midnight Foxtrot ".
        assertEquals("Midnight Foxtrot ", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void spotifyButtonsStayHiddenWithoutSpotify() {
        launch();
        assertEquals(View.INVISIBLE, visibility(R.id.spotify1));
        assertEquals(View.INVISIBLE, visibility(R.id.spotify2));
    }

    /**
     * Polls for up to millis milliseconds, idling the main looper each round, until some started
     * service carries the in-app review bind action. The do-while makes at least one check even
     * for a short wait. A match clears the started services, so the next tap is judged on its own.
     */
    private boolean reviewAsked(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            for (Intent intent : shadowOf(app).getAllStartedServices()) {
                if ("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE".equals(intent.getAction())) {
                    shadowOf(app).clearStartedServices();
                    return true;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void everyFifthTapOnTheRadioAsksPlayForAReview() throws Exception {
        launch();
        for (int tap = 1; tap <= 10; tap++) {
            activity.findViewById(R.id.radio).performClick();
            // Only taps 5 and 10 must ask for a review. Those taps wait up to 5 seconds, because
            // the request may arrive late, while the other taps check for 200 ms that nothing
            // arrives.
            assertEquals("tap " + tap, tap % 5 == 0, reviewAsked(tap % 5 == 0 ? 5000 : 200));
        }
    }

    @Test
    public void drawerLinksOpenTheirPages() {
        launch();
        activity.findViewById(R.id.linkelectroswing).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Each link opens an ACTION_VIEW intent for the URL stored in its string resource.
        assertEquals(Uri.parse(activity.getString(R.string.url_real_electroswing)), page.getData());
        activity.findViewById(R.id.linkfewlaps).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.url_real_dradaro)), shadowOf(activity).getNextStartedActivity().getData());
    }

    private boolean press(int keyCode) {
        // Calls onKeyDown directly and returns whether the activity consumed the key. settle then
        // lets the drawer slide and the list scroll finish.
        boolean consumed = activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        settle(activity);
        return consumed;
    }

    @Test
    public void onTvTheDrawerStaysClosedAndTheDpadDrivesTheScreen() {
        // TV mode has to be set before launch; on TV the drawer does not open on its own.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        launch();
        assertFalse(drawerOpen());
        // Forty rows make the history longer than the screen, so it can scroll.
        for (int i = 0; i < 40; i++) {
            GetSongIntentService.getSongs().add(new Song("Artist " + i, "Title " + i));
        }
        broadcast("songsUpdated");
        ListView history = activity.findViewById(R.id.llista);

        // With the drawer closed, DPAD_DOWN is consumed but the history does not scroll.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(0, history.getFirstVisiblePosition());
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(drawerOpen());
        // Once the drawer is open, one DPAD_DOWN must bring the row 7 past the last visible one
        // into view. For example, if rows 0 to 9 are visible, the target is 16: the first visible
        // row must move past 0 but no further than 16, and row 16 must be on screen.
        int target = history.getLastVisiblePosition() + 7;
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        int first = history.getFirstVisiblePosition();
        assertTrue(first > 0 && first <= target && history.getLastVisiblePosition() >= target);
        // DPAD_UP scrolls back by at least seven rows.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(history.getFirstVisiblePosition() <= first - 7);
        assertTrue(press(KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(drawerOpen());

        shadowOf(app).clearStartedServices();
        // With the drawer closed and the status stopped, DPAD_CENTER works as a tap on the radio
        // and sends start.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(MusicService.ACTION_START_MUSIC, nextCommand());
    }
}
