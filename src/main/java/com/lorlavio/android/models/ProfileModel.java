/*
 * Holds a profile's screen name, image link and free-text fields for quotes, books, TV shows,
 * music, interests and movies, each set and read through its own plain accessor pair.
 */
package com.lorlavio.android.models;

public class ProfileModel {
    /**
     * No constructor sets these, so every field is null until its setter runs. The getters return
     * values unchanged, with no length cap like the screen-name getters of the other models.
     */
    private String screen_name, img_url, quotes, books, tv_shows, music, interests, movies;

    public String getScreen_name() {
        return screen_name;
    }

    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getQuotes() {
        return quotes;
    }

    public void setQuotes(String quotes) {
        this.quotes = quotes;
    }

    public String getBooks() {
        return books;
    }

    public void setBooks(String books) {
        this.books = books;
    }

    public String getTv_shows() {
        return tv_shows;
    }

    public void setTv_shows(String tv_shows) {
        this.tv_shows = tv_shows;
    }

    public String getMusic() {
        return music;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public String getInterests() {
        return interests;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }

    public String getMovies() {
        return movies;
    }

    public void setMovies(String movies) {
        this.movies = movies;
    }
}
