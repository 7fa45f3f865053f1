/*
 * Serializable social post: an id, text, a type, a date string, a content id with paths to the
 * content and its thumbnail, and counts of comments, shares, likes and views. It also holds
 * hashtags, tags, user information and three flags. The collection fields start as empty
 * containers, so their getters return null only after a setter stores null. Every setter keeps the
 * object it is given, not a copy, so later changes made by the caller show through.
 */
package com.valnovio.voicefun.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Post implements Serializable {

    /**
     * Raw text; no date parsing happens in this class.
     */
    String dateTime;
    String postId;
    String text;
    String type;
    String contentId;
    String contentPath;
    String contentThumbnailPath;
    /**
     * Plain counters with no bounds checks; negative values are kept as set.
     */
    int numComments;
    int numShares;
    int numLikes;
    int numView;
    ArrayList<String> hashTags = new ArrayList<>();
    boolean extras;
    boolean liked;
    /**
     * Each tag is a string-to-string map; the keys it uses are chosen by whoever fills the list.
     */
    ArrayList<HashMap<String, String>> tags = new ArrayList<>();
    /**
     * ArrayList and HashMap of strings are both Serializable, so these containers go along when a
     * Post is serialized.
     */
    HashMap<String, String> userInformation = new HashMap<>();
    boolean downloaded;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }


    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * Unlike this setter, setIsliked below does not follow its getter's name (isLiked), so look
     * for it by that exact name.
     */
    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public int getNumComments() {
        return numComments;
    }

    public void setNumComments(int numComments) {
        this.numComments = numComments;
    }

    public int getNumShares() {
        return numShares;
    }

    public void setNumShares(int numShares) {
        this.numShares = numShares;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public void setNumLikes(int numLikes) {
        this.numLikes = numLikes;
    }

    public int getNumView() {
        return numView;
    }

    public void setNumView(int numView) {
        this.numView = numView;
    }

    public ArrayList<String> getHashTags() {
        return hashTags;
    }

    /**
     * Replaces the initial empty list outright rather than adding to it.
     */
    public void setHashTags(ArrayList<String> hashTags) {
        this.hashTags = hashTags;
    }

    public void setExtras(boolean extras) {
        this.extras = extras;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setIsliked(boolean liked) {
        this.liked = liked;
    }

    public ArrayList<HashMap<String, String>> getTags() {
        return tags;
    }

    /**
     * Stores the caller's list itself; passing null makes getTags return null.
     */
    public void setTags(ArrayList<HashMap<String, String>> tags) {
        this.tags = tags;
    }

    public HashMap<String, String> getUserInformation() {
        return userInformation;
    }

    /**
     * Stores the given map as is; passing null makes getUserInformation return null.
     */
    public void setUserInformation(HashMap<String, String> userInformation) {
        this.userInformation = userInformation;
    }

    public String getContentThumbnailPath() {
        return contentThumbnailPath;
    }

    public void setContentThumbnailPath(String contentThumbnailPath) {
        this.contentThumbnailPath = contentThumbnailPath;
    }
}
