/*
 * A mutable holder that setters fill as a request proceeds and getters read afterwards. Nothing
 * ties the fields together, so the caller must set success itself, and result and exception stay
 * null unless set.
 */
package com.britefen.app.http;

import org.apache.http.HttpResponse;

import java.util.Map;

/**
 * What a sign-in task got back: the raw response (null when the request could not be sent),
 * whether it succeeded, the exception that stopped it, and the parsed body.
 */
public class ClientResponse {

    private HttpResponse httpResponse;
    /**
     * Starts false, so a response on which setSuccess is never called counts as failed.
     */
    private boolean success = false;
    private Exception exception;
    private Map<String, Object> result;

    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }
}
