/*
 * Holds one parsed station status: the current song plus history songs.
 */
package com.dradaro.electroswingrevolution.task;

import com.dradaro.electroswingrevolution.bean.Song;

import java.util.ArrayList;
import java.util.List;

class RadioMetadata {
    public Song currentSong;
    public List<Song> history = new ArrayList<>();
}
