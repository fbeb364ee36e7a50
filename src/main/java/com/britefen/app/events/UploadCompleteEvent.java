/*
 * Holds an upload id and a URL, both set at construction; only the id can be replaced afterwards.
 */
package com.britefen.app.events;

public class UploadCompleteEvent {

    private String uploadId;
    private String url;

    public UploadCompleteEvent(String uploadId, String url) {
        this.uploadId = uploadId;
        this.url = url;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUrl() {
        return url;
    }
}
