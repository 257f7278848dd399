package app.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import app.core.UserProfile;
import app.draw.LoaderDialog;
import app.util.AppUtils;
import app.util.DebugLog;
import applock.ActionDialogClickListener;

/**
 * One request to the backend. The URL is the base URL followed by the action. The parameters go as
 * the form field "data" holding their JSON; a multipart body is posted as the caller built it, with
 * its own "data" part. The answer is a JSON envelope: "code" (0 for success, a negative API code
 * otherwise), "message", and the action's own fields beside them.
 *
 * The request runs off the UI thread. The callback gets, in order: onResponse(HttpResponse) on the
 * background thread, then on the UI thread onResponse(status, message, json) which calls
 * onSuccess(json) or onServerError(code, message, json); onConnectionError(message) when the server
 * can't be reached, onInvalidResponse() when a JSON answer can't be read, onComplete() for any other
 * answer (an image), and onFinish() last. cancel() ends in onCancel().
 */
public class ApiRequest extends AsyncTask<Void, Void, Void> {
    public static final String TAG = ApiRequest.class.getName();

    protected String url;
    protected HttpEntity entity;
    protected HttpResponse response;
    protected String responseBody;
    protected String errorMessage;
    protected ApiCallback2 handler;
    protected CloseableHttpClient client;

    public ApiRequest(String url) {
        this.url = url;
    }

    public ApiRequest(String action, String baseUrl, Map params) {
        this(baseUrl + action);
        // A multipart builder handed in under "meb" carries the photos: the rest goes as its "data" part.
        Map values = new java.util.HashMap(params);
        Object meb = values.remove("meb");
        if (meb instanceof MultipartEntityBuilder) {
            entity = ((MultipartEntityBuilder) meb).addTextBody("data", toJson(values)).build();
            return;
        }
        ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
        fields.add(new BasicNameValuePair("data", toJson(values)));
        entity = new UrlEncodedFormEntity(fields, cz.msebera.android.httpclient.Consts.UTF_8);
    }

    /**
     * Adds the user's session and the dealership (when there is one) to the parameters.
     */
    public ApiRequest(String action, String baseUrl, Map params, UserProfile user, long idDealership) {
        this(action, baseUrl, withAuth(params, user, idDealership));
    }

    public ApiRequest(String action, String baseUrl, HttpEntity multipart) {
        this(baseUrl + action);
        entity = multipart;
    }

    private static Map withAuth(Map params, UserProfile user, long idDealership) {
        Map all = new java.util.HashMap(params);
        if (user != null) {
            all.put("auth_token", user.authToken);
            all.put("auth_idUser", user.userId);
        }
        if (idDealership > 0) {
            all.put("idDealership", idDealership);
        }
        return all;
    }

    /** Gson, unlike JSONObject, also writes the fields of plain objects in the values (a route's samples). */
    public static String toJson(Map params) {
        return new com.google.gson.GsonBuilder().serializeNulls().create().toJson(params);
    }

    public void setCallback(ApiCallback2 callback) {
        handler = callback;
    }

    /**
     * Starts the request; the callback shows its progress until the answer is handled.
     */
    public void execute(ApiCallback2 callback) {
        setCallback(callback);
        if (handler != null) {
            handler.showProgress();
        }
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        cancel(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        fetch();
        if (handler != null && !isCancelled()) {
            handler.handle(response);
        }
        closeClient();
        return null;
    }

    /** Closes the client the last fetch opened, once its answer has been read. */
    protected void closeClient() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
            client = null;
        }
    }

    /**
     * Posts the body and reads a JSON or text answer. A connection failure leaves the response null
     * with its message in errorMessage; the callback may ask for one more try.
     */
    public void fetch() {
        for (int attempt = 0; ; attempt++) {
            HttpPost post = new HttpPost(url);
            post.setEntity(entity);
            try {
                client = HttpClientBuilder.create().build();
                response = client.execute(post);
                HttpEntity body = response.getEntity();
                String type = body == null || body.getContentType() == null ? "" : body.getContentType().getValue();
                if (type.startsWith("application/json") || type.startsWith("text/")) {
                    responseBody = EntityUtils.toString(body, "UTF-8");
                    DebugLog.logDebug(TAG, "response (" + url + "): " + responseBody);
                }
                return;
            } catch (IOException e) {
                closeClient();
                response = null;
                errorMessage = e.getMessage() + "\n\nPlease check your connection and try again.";
                if (attempt > 0 || handler == null || !handler.isRetryable()) {
                    return;
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (handler == null) {
            return;
        }
        if (response == null) {
            handler.onConnectionError(errorMessage);
        } else if (responseBody != null) {
            try {
                JSONObject json = new JSONObject(responseBody);
                handler.onResponse(json.optInt("code", response.getStatusLine().getStatusCode() == 200 ? 0 : -1),
                        json.optString("message", response.getStatusLine().getReasonPhrase()), json);
            } catch (JSONException e) {
                handler.onInvalidResponse();
            }
        } else if (!handler.onComplete()) {
            handler.hideProgress();
        }
        handler.onFinish();
    }

    @Override
    protected void onCancelled(Void result) {
        if (handler != null) {
            handler.hideProgress();
            handler.onCancel();
        }
    }

    /**
     * What a request reports to. Every hook has a default, so a callback overrides only what it
     * handles; the defaults show the server's errors in a dialog on the callback's context.
     */
    public static class ApiCallback2 {
        public Context context;
        public LoaderDialog progress;

        public ApiCallback2() {
        }

        public ApiCallback2(Context context) {
            this.context = context;
        }

        public static Bitmap decodeBitmap(HttpResponse response) {
            if (response == null || response.getEntity() == null) {
                return null;
            }
            try {
                byte[] bytes = EntityUtils.toByteArray(response.getEntity());
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                return null;
            }
        }

        /** Runs on the background thread with the raw response (null when the server can't be reached). */
        public void handle(HttpResponse response) {
            if (response != null) {
                onResponse(response);
            }
        }

        public void showProgress() {
            if (context instanceof android.app.Activity && !((android.app.Activity) context).isFinishing()) {
                progress = new LoaderDialog(context);
                progress.show();
            }
        }

        public void hideProgress() {
            AppUtils.dismissDialog(progress);
            progress = null;
        }

        /** Background thread: the raw response, for images and files. */
        public void onResponse(HttpResponse response) {
        }

        /** The JSON envelope: code 0 goes to onSuccess, any other code to onServerError. */
        public void onResponse(int status, String reason, JSONObject json) {
            if (status == 0) {
                onSuccess(json);
            } else {
                onServerError(status, reason, json);
            }
        }

        public void onSuccess(JSONObject json) {
            hideProgress();
        }

        /** An API error code with its message. -10010 is an expired session: log out to the login screen. */
        public void onServerError(int code, String message, JSONObject json) {
            hideProgress();
            if (context == null) {
                return;
            }
            if (code == -10010) {
                AppUtils.createOkDialogWithListener(context, "Session expired", "Please log in again.",
                        new ActionDialogClickListener(this, 1)).show();
            } else {
                AppUtils.showServerError(context, message, code);
            }
        }

        public void onConnectionError(String message) {
            hideProgress();
            if (context != null) {
                AppUtils.createOkDialog(context, "Connection error to the server", message).show();
            }
        }

        public void onInvalidResponse() {
            hideProgress();
            if (context != null) {
                AppUtils.createOkDialog(context, "Invalid response from the server", "Please check your network connection").show();
            }
        }

        /** UI thread, after an answer that is not JSON (an image); true keeps the progress shown. */
        public boolean onComplete() {
            return false;
        }

        /** UI thread, last, whatever the outcome (not after a cancel). */
        public void onFinish() {
        }

        public void onCancel() {
        }

        /** Whether a request that could not reach the server is tried once more. */
        public boolean isRetryable() {
            return false;
        }
    }
}
