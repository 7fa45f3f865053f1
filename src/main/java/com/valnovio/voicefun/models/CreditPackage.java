/*
 * Purchasable credit package: a name, a description, a tax field kept as text, and integer amount,
 * credit value, validity and product id.
 */
package com.valnovio.voicefun.models;

public class CreditPackage {

    /**
     * Text rather than a number, so no arithmetic is done on it here.
     */
    String gst;
    String name;
    String desc;
    int amount;
    int creditsValue;
    int validity;
    int productId;

    /**
     * The accessor names use underscores (product_id, credits_value) while the fields are
     * camelCase, so search by the accessor name.
     */
    public int getProduct_id() {
        return productId;
    }

    public void setProduct_id(int product_id) {
        this.productId = product_id;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGst() {
        return gst;
    }

    public void setGst(String gst) {
        this.gst = gst;
    }

    public int getCredits_value() {
        return creditsValue;
    }

    public void setCredits_value(int credits_value) {
        this.creditsValue = credits_value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
