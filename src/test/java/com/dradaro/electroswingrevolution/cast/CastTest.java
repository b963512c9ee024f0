/*
 * Tests the Cast handoff under Robolectric. CastRoutes publishes one remote route that carries a
 * CastDevice in its extras and answers to the app's Cast category. The first test selects that
 * route through MainActivity's router and checks that MusicService is told to move to Cast. It
 * then feeds the RemoteMediaPlayer receiver status messages and checks how each maps to the
 * service status, and finally selects the default route and expects playback to stop. The second
 * test checks that a receiver-app disconnect clears the player and sends a pause command.
 */
package com.dradaro.electroswingrevolution.cast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.dradaro.electroswingrevolution.AppTestBase;
import com.dradaro.electroswingrevolution.MainActivity;
import com.dradaro.electroswingrevolution.MusicService;
import com.dradaro.electroswingrevolution.R;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.images.WebImage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

public class CastTest extends AppTestBase {

    /** A Cast device on the network, as Play services' route provider would publish it. */
    static class CastRoutes extends MediaRouteProvider {
        CastRoutes(Context context) throws Exception {
            super(context);
            // The parameter types must match the constructor exactly, or getDeclaredConstructor
            // throws NoSuchMethodException; setAccessible lets newInstance call it even if it is
            // not public.
            Constructor<CastDevice> create = CastDevice.class.getDeclaredConstructor(String.class, String.class, String.class,
                    String.class, String.class, int.class, List.class, int.class, int.class, String.class, String.class,
                    int.class, String.class, byte[].class, String.class);
            create.setAccessible(true);
            Bundle extras = new Bundle();
            // putInBundle stores the device in the route extras, so the test can read it back
            // later with CastDevice.getFromBundle(speaker.getExtras()).
            create.newInstance("speaker", "127.0.0.1", "Living room", "Speaker", "1", 8009, Collections.<WebImage>emptyList(),
                    CastDevice.CAPABILITY_AUDIO_OUT, 0, null, null, 0, null, null, null).putInBundle(extras);
            IntentFilter cast = new IntentFilter();
            // This category is the same one the cast button's selector asks for, so the route
            // published below passes matchesSelector in the test.
            cast.addCategory(CastMediaControlIntent.categoryForCast(MainActivity.CAST_APP_ID));
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("speaker", "Living room")
                    .addControlFilter(cast).setExtras(extras).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).build()).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            // The router asks for a controller when the route is selected; an anonymous one with
            // the base class's default behaviour is enough here.
            return new RouteController() {
            };
        }
    }

    @Test
    public void choosingACastRouteHandsPlaybackToTheCastApiMirrorsItsStatusAndUnselectingStops() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MediaRouteButton button = activity.findViewById(R.id.cast);
        assertTrue(button.getRouteSelector().hasControlCategory(CastMediaControlIntent.categoryForCast(MainActivity.CAST_APP_ID)));
        MediaRouter router = MediaRouter.getInstance(activity);
        router.addProvider(new CastRoutes(activity));
        idle();
        // Clears the service starts recorded during setup, so nextCommand below sees what
        // selecting the route sends rather than what startup sent.
        shadowOf(app).clearStartedServices();
        // Sets the status before selecting, so the snapshot taken on moving to Cast can be checked
        // as "playing".
        MusicService.status = "playing";

        MediaRouter.RouteInfo speaker = null;
        // Keeps the last route matching the button's selector; if none matches, speaker stays null
        // and select() throws NullPointerException.
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(button.getRouteSelector())) {
                speaker = route;
            }
        }
        speaker.select();
        idle();
        assertEquals("playing", MusicService.statusBeforeMovingToCast);
        assertEquals(MusicService.ACTION_MOVE_TO_CAST, nextCommand());
        assertTrue(MainActivity.apiClient.hasApi(Cast.API));

        CastConnectionCallbacks connection = new CastConnectionCallbacks(activity);
        connection.setApiClient(MainActivity.apiClient);
        try {
            connection.onConnected(null);
        } catch (IllegalStateException noPlayServices) {
            // Play services would route the receiver's messages to the player set up before this
        }
        RemoteMediaPlayer player = MainActivity.activeRemoteMediaPlayer;
        // Each pair is a receiver playerState and the service status it should produce; IDLE maps
        // to "paused", not "stopped", and c[0] is the assertion message, so a failure names the
        // state.
        for (String[] c : new String[][]{{"PLAYING", "playing"}, {"PAUSED", "paused"}, {"BUFFERING", "buffering"}, {"IDLE", "paused"}}) {
            player.onMessageReceived(CastDevice.getFromBundle(speaker.getExtras()), player.getNamespace(),
                    "{\"type\":\"MEDIA_STATUS\",\"requestId\":0,\"status\":[{\"mediaSessionId\":1,\"playerState\":\"" + c[0] + "\"}]}");
            assertEquals(c[0], c[1], MusicService.getStatus());
        }

        // Selecting the default route unselects the Cast route, which must clear the remote player
        // and leave the service "stopped".
        router.getDefaultRoute().select();
        idle();
        assertNull(MainActivity.activeRemoteMediaPlayer);
        assertEquals("stopped", MusicService.getStatus());
    }

    @Test
    public void receiverAppDisconnectingPausesTheService() {
        // Both the player and a "playing" status are set directly, so this test needs neither a
        // route nor a connection.
        MainActivity.activeRemoteMediaPlayer = new RemoteMediaPlayer();
        MusicService.status = "playing";
        new CastListener(app).onApplicationDisconnected(0);
        assertNull(MainActivity.activeRemoteMediaPlayer);
        assertEquals(MusicService.ACTION_PAUSE_MUSIC, nextCommand());
    }
}
