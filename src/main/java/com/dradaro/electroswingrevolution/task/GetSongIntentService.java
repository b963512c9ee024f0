/*
 * Fetches the station status JSON, hashes it with MD5 and rebuilds the shared static song list
 * from its history only when the hash differs from the last one. A local broadcast is sent after
 * every run, including failed ones, so listeners can then read getSongs().
 */
package com.dradaro.electroswingrevolution.task;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dradaro.electroswingrevolution.bean.Song;
import com.dradaro.electroswingrevolution.util.HttpUtils;
import com.dradaro.electroswingrevolution.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

public class GetSongIntentService extends IntentService {

    private static final List<Song> songs = new ArrayList<>();
    private String lastMD5 = null;

    public static final String MESSAGE_SONGS_UPDATED = "songsUpdated";

    public GetSongIntentService() {
        super("GetSongIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String MD5 = null;
        try {
            // The timestamp query parameter makes every request URL unique, so a cached response
            // is not reused.
            String url = "https://public.radio.co/stations/YOUR_STATION_ID/status?v=" + System.currentTimeMillis();
            String songsJson = new String(HttpUtils.requestData(this, url).getBytes("UTF-8"));
            MD5 = Md5Util.encryptMD5(songsJson);
            if (lastMD5 == null || !lastMD5.equals(MD5)) { // Only refresh the list if the Md5 of
                                                           // the server response is different than
                                                           // the last calculated Md5
                songs.clear();
                RadioMetadata metadata = new HistoryParser().parse(songsJson);
                songs.addAll(metadata.history);

                lastMD5 = MD5;
            }

        } catch (Exception e) {
            // On failure the stored hash becomes whatever was computed, null if the request or
            // hashing itself failed.
            lastMD5 = MD5;
        } finally {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MESSAGE_SONGS_UPDATED));
        }
    }

    public static List<Song> getSongs() {
        // Returns the live static list, which is cleared and refilled in place by onHandleIntent.
        return songs;
    }
}
