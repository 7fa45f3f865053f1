/*
 * Serializable sound effect: an id, a category id, a name, a rank, an enabled flag and an audio
 * file path. The three-argument constructor sets the id, rank and enabled flag, leaving the name
 * and path null and the category 0. The no-argument constructor leaves every field at its default.
 */
package com.valnovio.voicefun.models;

import java.io.Serializable;

public class SoundEffect implements Serializable {

    int id;
    int categoryId;
    String name;
    int rank;
    /**
     * An int flag; its values are interpreted by the code that reads it.
     */
    int enabled;
    /**
     * Null until setAudioPath runs.
     */
    String audioPath;

    public SoundEffect(int id, int rank, int enabled) {
        this.id = id;
        this.rank = rank;
        this.enabled = enabled;
    }

    public SoundEffect() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }
}
