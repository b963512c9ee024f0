/*
 * Tests how the app reads the station's now-playing data. GetSongIntentService fetches from a
 * StationServer that serves status.json from a per-test temporary folder. The test checks that the
 * song list is filled, stays as it is when the answer is unchanged or there is no network, and
 * that the screen gets a broadcast for every fetch. Further tests cover how HistoryParser splits
 * artist from title and handles partial or broken input, how Song strips parenthesised parts for
 * Spotify search, and Md5Util's hex output.
 */
package com.dradaro.electroswingrevolution.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaro.electroswingrevolution.AppTestBase;
import com.dradaro.electroswingrevolution.bean.Song;
import com.dradaro.electroswingrevolution.util.Md5Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import radio.StationServer;

public class SongsTest extends AppTestBase {

    /**
     * A fresh folder for each test, which StationServer serves as the station.
     */
    @Rule
    public TemporaryFolder station = new TemporaryFolder();

    /**
     * The history lists the current track first and then the previous one; each call overwrites
     * status.json, so the next fetch sees the new content.
     */
    private void nowPlaying(String current, String previous) throws Exception {
        String json = "{\"current_track\":{\"title\":\"" + current + "\"},\"history\":[{\"title\":\"" + current
                + "\"},{\"title\":\"" + previous + "\"}]}";
        Files.write(new File(station.getRoot(), "status.json").toPath(), json.getBytes("UTF-8"));
    }

    /**
     * Joins artist and title with "/", so "A - One" parsed into artist A and title One shows as
     * "A/One".
     */
    private String titles() {
        List<String> titles = new ArrayList<>();
        for (Song song : GetSongIntentService.getSongs()) {
            titles.add(song.artist + "/" + song.title);
        }
        return titles.toString();
    }

    @Test
    public void fetchFillsTheSongsSkipsAnUnchangedAnswerAndAlwaysTellsTheScreen() throws Exception {
        List<String> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getAction());
            }
        }, new IntentFilter(GetSongIntentService.MESSAGE_SONGS_UPDATED));
        // Created once; handleIntent runs each fetch synchronously on this thread.
        IntentServiceController<GetSongIntentService> service = Robolectric.buildIntentService(GetSongIntentService.class).create();
        nowPlaying("A - One", "B - Two");
        try (StationServer server = new StationServer(station.getRoot())) {
            service.handleIntent();
            assertEquals("[A/One, B/Two]", titles());

            // After clearing, a second fetch of the identical answer leaves the list empty,
            // showing that an unchanged answer is skipped rather than re-parsed.
            GetSongIntentService.getSongs().clear();
            service.handleIntent();
            assertEquals("[]", titles());

            nowPlaying("C - Three", "A - One");
            service.handleIntent();
            assertEquals("[C/Three, A/One]", titles());

            // Marks every network disconnected, so the fetch of "D - Four" must leave the previous
            // list as it was.
            for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
                shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
            }
            nowPlaying("D - Four", "C - Three");
            service.handleIntent();
            assertEquals("[C/Three, A/One]", titles());
        }
        // Four fetches give four broadcasts, counting the skipped one and the offline one; idle()
        // lets the queued broadcasts reach the receiver.
        idle();
        assertEquals(4, updates.size());
    }

    @Test
    public void parserSplitsOnTheFirstSeparatorAndKeepsWhatItReadBeforeAnError() {
        // The split happens only at the first " - ": "A - B - C" gives artist "A" and title "B -
        // C".
        RadioMetadata full = new HistoryParser().parse("{\"current_track\":{\"title\":\"A - B - C\"},\"history\":[{\"title\":\"D - E\"}]}");
        assertEquals("A", full.currentSong.artist);
        assertEquals("B - C", full.currentSong.title);
        assertEquals("D", full.history.get(0).artist);
        assertEquals("E", full.history.get(0).title);

        // Without a history array the current song is still read and history is empty.
        RadioMetadata partial = new HistoryParser().parse("{\"current_track\":{\"title\":\"A - B\"}}");
        assertEquals("B", partial.currentSong.title);
        assertTrue(partial.history.isEmpty());

        // A title with no separator gives an empty artist and the whole text as title, and such
        // entries still stay in history.
        RadioMetadata unsigned = new HistoryParser().parse("{\"current_track\":{\"title\":\"Jingle\"},\"history\":[{\"title\":\"Jingle\"},{\"title\":\"D - E\"}]}");
        assertEquals("", unsigned.currentSong.artist);
        assertEquals("Jingle", unsigned.currentSong.title);
        assertEquals(2, unsigned.history.size());

        // Input that is not JSON gives a null current song and an empty history, not an exception.
        RadioMetadata broken = new HistoryParser().parse("<html>");
        assertNull(broken.currentSong);
        assertTrue(broken.history.isEmpty());
    }

    @Test
    public void spotifySearchDropsEveryParenthesisedPart() {
        // Only the parenthesised parts are removed, so the space before each remains ("Foxtrot  ",
        // two spaces); "()" with nothing inside is kept, and a null title gives "".
        assertEquals("Foxtrot  ", new Song("A", "Foxtrot (Live) (2019)").getSpotifySearchable());
        assertEquals("Foxtrot ()", new Song("A", "Foxtrot ()").getSpotifySearchable());
        assertEquals("", new Song("A", null).getSpotifySearchable());
    }

    @Test
    public void md5IsLowercaseHexWithTwoDigitsPerByte() {
        // The MD5 values for "abc" and the empty string, in lowercase hex; a null input returns
        // null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.encryptMD5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.encryptMD5(""));
        assertNull(Md5Util.encryptMD5(null));
    }
}
