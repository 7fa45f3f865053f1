/*
 * Serializable stats for one recording: an id, a name, an integer liked flag, like and score
 * counts, and a time kept as a string. The fields are set and read only through plain accessors,
 * with no parsing or checks.
 */
package com.valnovio.voicefun.models;

import java.io.Serializable;

public class RecordingStats implements Serializable {

    String recId;
    String recName;
    /**
     * An integer rather than a boolean, matching the isLiked field in Contestant.
     */
    int isLiked;
    int likes;
    int score;
    String time;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(int isLiked) {
        this.isLiked = isLiked;
    }

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }
}
