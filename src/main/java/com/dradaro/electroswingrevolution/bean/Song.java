package com.dradaro.electroswingrevolution.bean;

public class Song {

    public String artist;
    public String title;
    public String hour;

    public Song(String artist, String title) {
        this.artist = artist;
        this.title = title;
    }

    // Removes every substring enclosed in parentheses from the title, for searching on Spotify
    public String getSpotifySearchable() {
        // A null title gives an empty string; an empty "()" stays, since the match needs at least
        // one character.
        return title != null ? title.replaceAll("\\((.+?)\\)", "") : "";
    }

}
