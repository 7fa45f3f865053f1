/*
 * Serializable country entry with a name, a code and a dialling code, each a private string set
 * and read through its own accessor.
 */
package com.valnovio.voicefun.models;

import java.io.Serializable;

public class CountryCode implements Serializable{

    private String name;
    private String code;
    private String dialCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }


}
