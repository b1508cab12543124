/*
 * Holds one web radio station's descriptive strings and a favorite flag as a mutable record, read
 * and written only through plain getters and setters.
 */
package de.fenvenex.webradio.app;

public class WebradioItem {
    /**
     * Every string field starts empty, so a getter called before its setter returns "" rather than
     * null.
     */
    private String mTitle = "";
    private String mUrl = "";
    private String mLocation = "";
    private String mGenre = "";
    private String mQuality = "";
    /**
     * This is a boxed Boolean that starts false; setIsFavorite stores whatever it receives,
     * including null, which getIsFavorite then returns.
     */
    private Boolean isFavorite = false;

    /**
     * ALl the relevant setter methods
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    public void setUrl(String url) {
        // The URL is stored as given, with no format check.
        mUrl = url;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setGenre(String genre) {
        mGenre = genre;
    }

    public void setQuality(String quality) {
        mQuality = quality;
    }

    public void setIsFavorite(Boolean value) {
        isFavorite = value;
    }

    /**
     * All the relevant getter methods
     */
    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getGenre() {
        return mGenre;
    }

    public  String getQuality() { return mQuality; }

    public Boolean getIsFavorite() { return isFavorite; }

}
