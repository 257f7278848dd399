/*
 * Performs a plain HTTP GET on a URL with a new client and stores the response, its text body or
 * an error message in fields inherited from ApiRequest. It then passes the response to the
 * handler, if one is set, and closes the client. A failure leaves response null, so the handler
 * receives null.
 */
package app.network;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import app.util.DebugLog;

import java.io.IOException;

public final class HttpFetchTask extends ApiRequest {
    public static final String TAG = HttpFetchTask.class.getName();

    public HttpFetchTask(String url) {
        super(url);
    }

    /**
     * Set the callback
     */
    @Override
    public void setCallback(ApiRequest.ApiCallback2 callback) {
        super.setCallback(callback);
    }

    @Override
    public Void doInBackground(Void... params) {
        // The whole fetch happens inside this call and its outcome stays in the inherited fields,
        // so there is nothing to return.
        fetch();
        return null;
    }

    @Override
    public void fetch() {
        client = HttpClientBuilder.create().build();
        HttpGet getRequest = new HttpGet(url);
        try {
            response = client.execute(getRequest);
        }
        catch (ClientProtocolException e) {
            response = null;
            errorMessage = e.getMessage();
        }
        catch (IOException e) {
            // Some IOExceptions carry no message, so toString supplies the text. For example,
            // "Connection refused" becomes "Connection refused." followed by a blank line and the
            // retry hint.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            if (!errorMessage.endsWith("."))
                errorMessage += ".";
            errorMessage += "\n\nPlease check your connection and try again.";
            response = null;
        }
        if (response != null) {
            entity = response.getEntity();
            if (entity != null) {
                try {
                    Header contentType = entity.getContentType();
                    if (contentType != null) {
                        // Lowercasing makes the match case-insensitive, so "Application/JSON;
                        // charset=UTF-8" becomes "application/json" and matches. "text/html"
                        // passes by its prefix, while for "image/png" only the content type is
                        // logged and the body is not read.
                        String type = contentType.getValue().toLowerCase();
                        // Parameters such as "; charset=utf-8" are ignored when matching the
                        // media type.
                        if (type.split(";")[0].trim().equals("application/json") || type.startsWith("text/")) {
                            responseBody = EntityUtils.toString(entity);
                            DebugLog.logDebug(TAG, "response (" + url + "): " + responseBody);
                        } else
                            DebugLog.logDebug(TAG, "response (" + url + "): [" + contentType + "]");
                    }
                }catch (ParseException|IOException e){
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                    // A body that cannot be read counts as a failure, so the handler gets null and
                    // errorMessage holds the exception's text.
                    response = null;
                }
            }
        }
        if (handler != null)
            handler.handle(response);
        closeClient();
    }
}
