/*
 * Tracks one downloadable image: an id, a status, a version, a category id, paths to the image and
 * its thumbnail, and a flag for a download in progress. The paths start null and the flag starts
 * false, so a null path marks an entry with no file recorded yet. One constructor sets the id,
 * status and version; the other leaves every field at its default.
 */
package com.valnovio.voicefun.models;

public class ImageEntry {
    int imageId;
    int imageStatus;
    String imagePath = null;
    String thumbnailPath = null;
    /**
     * Stored as a String, unlike the int category id in ImageItem.
     */
    String imageCategoryId;
    int version;
    boolean downloading=false;

    public ImageEntry(int id, int itemStatus, int itemVersion){
        this.imageId=id;
        this.imageStatus=itemStatus;
        this.version=itemVersion;
    }

    public ImageEntry() {

    }


    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getImageStatus() {
        return imageStatus;
    }

    public void setImageStatus(int imageStatus) {
        this.imageStatus = imageStatus;
    }

    public String getImageCategoryId() {
        return imageCategoryId;
    }

    public void setImageCategoryId(String imageCategoryId) {
        this.imageCategoryId = imageCategoryId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
    public boolean isDownloading(){
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}
