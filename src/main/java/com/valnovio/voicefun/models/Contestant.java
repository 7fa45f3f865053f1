/*
 * Serializable record of one contestant's entry: a name, ids for the recording and a registration,
 * the recording's name, like and score counts, two time strings and an integer liked flag. It only
 * stores these values; nothing here parses the times or checks the counts.
 */
package com.valnovio.voicefun.models;

import java.io.Serializable;

public class Contestant implements Serializable {

    String contestantName;
    int likes;
    int score;
    String recId;
    String recName;
    String regId;
    /**
     * Kept as raw text; unlike the Date-based models, no parsing happens here.
     */
    String time;
    String submitTime;
    /**
     * An integer flag rather than a boolean; what its values mean is set by the code that fills
     * it.
     */
    int isLiked;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    public int getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(int isLiked) {
        this.isLiked = isLiked;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getContestantName() {
        return contestantName;
    }

    public void setContestantName(String contestantName) {
        this.contestantName = contestantName;
    }


}
