/*
 * Passed to HttpClient.execute as the response handler, it turns each response into either its
 * body text or an exception.
 */
package com.britefen.app.http;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Like BasicResponseHandler, but a 422 also returns its body, since the backend puts its
 * validation errors there. Any other status of 300 or more throws HttpResponseException.
 */
public class YellowResponseHandler implements ResponseHandler<String> {

    @Override
    public String handleResponse(HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        // Codes 200 to 299 and 422 fall through. A 404 throws with code 404, and a 301 throws as
        // well.
        if (statusLine.getStatusCode() >= 300 && statusLine.getStatusCode() != 422) {
            // Consuming the body before throwing lets the connection be released.
            EntityUtils.consume(entity);
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }
        // A response with no entity, such as a 204, gives null rather than empty text.
        return entity == null ? null : EntityUtils.toString(entity);
    }
}
