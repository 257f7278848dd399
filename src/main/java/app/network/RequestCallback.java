package app.network;

import android.content.Context;

import org.json.JSONObject;

/**
 * A request whose success is all the caller needs: it goes to the form's SuggestionConfig.
 */
public final class RequestCallback extends ApiRequest.ApiCallback2 {
    public final RequestManager owner;

    public RequestCallback(RequestManager owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void onSuccess(JSONObject json) {
        super.onSuccess(json);
        owner.config.onComplete();
    }
}
