/*
 * Contact entry with a name, a number, an id and two integer flags, comparable by name through
 * Comparable.
 */
package com.valnovio.voicefun.models;

public class Contact implements Comparable {
    /**
     * Starts as an empty string rather than null, so compareByName works before a name is set.
     */
    public String contactName = "";
    public String contactNumber = "";
    public String contactId;

    public int contactFlag;
    public int blockFlag;

    /**
     * Raw Comparable: the argument is cast to Contact, so any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        return compareByName((Contact) another);
    }

    public void setContactName(String name) {
        contactName = name;
    }

    public void setContactFlag(int flag) {
        contactFlag = flag;
    }

    public int getContactFlag() {
        return contactFlag;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setBlockFlag(int blockFlag) {
        this.blockFlag = blockFlag;
    }

    public int getBlockFlag() {
        return blockFlag;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String number) {
        contactNumber = number;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Uses case-sensitive String order, so "Zed" sorts before "adam"; both names must be non-null.
     */
    public int compareByName(Contact another) {
        return contactName.compareTo(another.getContactName());
    }

}
