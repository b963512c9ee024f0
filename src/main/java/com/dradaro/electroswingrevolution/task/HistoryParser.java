/*
 * Turns a station status JSON response into a RadioMetadata object. It holds the current track and
 * the history tracks, each with an "Artist - Title" field split into a Song.
 */
package com.dradaro.electroswingrevolution.task;

import android.util.Log;

import com.dradaro.electroswingrevolution.bean.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryParser {

    public RadioMetadata parse(String serverResponse) {
        RadioMetadata result = new RadioMetadata();
        try {
            JSONObject stationStatusResponse = new JSONObject(serverResponse);
            String titleField = stationStatusResponse.getJSONObject("current_track").getString("title");
            result.currentSong = new Song(getArtist(titleField), getTitle(titleField));
            JSONArray history = stationStatusResponse.getJSONArray("history");
            for (int i = 0; i < history.length(); i++) {
                titleField = history.getJSONObject(i).getString("title");
                result.history.add(new Song(getArtist(titleField), getTitle(titleField)));
            }
        } catch (JSONException jsone) {
            // A parse error is only logged, so the result keeps whatever was filled before it, for
            // example a null currentSong with an empty history.
            Log.e("ERROR", "Error parsing the server response", jsone);
        }
        return result;
    }

    /**
     * Splits at the first separator, so "A - B - C" gives artist "A".
     */
    private String getArtist(String titleField) {
        // Expects "Artist - Title"; without " - " the artist is empty.
        return titleField.contains(" - ") ? titleField.substring(0, titleField.indexOf(" - ")) : "";
    }

    /**
     * For "A - B - C" the title is "B - C".
     */
    private String getTitle(String titleField) {
        // Skips the 3-character separator: "A - B" gives "B". Without " - " it is the whole field.
        return titleField.contains(" - ") ? titleField.substring(titleField.indexOf(" - ") + 3) : titleField;
    }
}
