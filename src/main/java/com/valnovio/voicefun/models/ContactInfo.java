/*
 * Plain name-and-number pair; both fields start as empty strings, not null, so the getters never
 * return null until a setter stores it.
 */
package com.valnovio.voicefun.models;

public class ContactInfo {
    public String contactName = "";
    public String contactNumber = "";


    public void setContactName(String name) {
        contactName = name;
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


}
