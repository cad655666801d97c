/*
 * Holds one release as read from the API, keeping the score as text that callers must parse
 * themselves.
 */
package com.talvolor.onemusicapi;

import java.util.List;

public class Release {

    private String title;
    private String artist;
    private List<Image> images;
    private String score;

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public List<Image> getImages() {
        return images;
    }

    public String getScore() {
        return score;
    }
}
