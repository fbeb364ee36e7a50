/*
 * Carries a business details result with owner, registration flag, source flag and cover image;
 * getDetails and getResult return the same object, and the Boolean setters unbox into primitive
 * fields, so passing null throws.
 */
package com.britefen.app.model;

public class DetailsResponse {

    private String owner;
    private BusinessDetails result;
    private boolean registered = false;
    private boolean google = true;
    private String coverImage;

    public BusinessDetails getDetails() {
        return result;
    }

    public BusinessDetails getResult() {
        return result;
    }

    public void setResult(BusinessDetails result) {
        this.result = result;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Appends an @ and the fixed XMPP domain to an owner that has no @, e.g. shop1 becomes shop1@
     * plus that domain; null, or an owner already containing @, passes through.
     */
    public String getOwnerEmail() {
        if(owner != null && !owner.contains("@")){
            return owner + "@xmpp.chatservice.example";
        }
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Boolean getGoogle() {
        return google;
    }

    public void setGoogle(Boolean google) {
        this.google = google;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }
}
