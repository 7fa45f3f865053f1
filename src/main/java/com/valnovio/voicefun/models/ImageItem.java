/*
 * Serializable image record: an id, a category id, a rank, an enabled flag, paths to the image and
 * its thumbnail, and a downloading flag. The no-argument constructor leaves every field at its
 * default, with both paths null and the flag false.
 */
package com.valnovio.voicefun.models;

import java.io.Serializable;

public class ImageItem implements Serializable {

    int id;
    /**
     * An int here, whereas ImageEntry keeps its category id as a String.
     */
    int categoryId;

    String thumbnailPath;
    String imagePath;
    boolean downloading=false;
    int rank;
    int enabled;

    public ImageItem(){

    }

    /**
     * The category id and both paths are not set here; they stay 0 or null until their setters
     * run.
     */
    public ImageItem(int id, int rank, int enabled){
        this.id=id;
        this.rank=rank;
        this.enabled=enabled;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getId() {
        return id;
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

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setDownloading(boolean downloading){
        this.downloading=downloading;
    }
}
