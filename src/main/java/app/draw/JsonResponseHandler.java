package app.draw;

import android.content.Context;

import au.com.telvito.App;

import app.network.ApiRequest;

import java.util.ArrayList;

import org.json.JSONObject;

/**
* Notifies the app listeners after a JSON response has been handled
* 
*/
public final class JsonResponseHandler extends ApiRequest.ApiCallback2 {
    @Override
    public final void onSuccess(JSONObject jsonData)  {
        super.onSuccess(jsonData);

        // Listeners run only after the base handling returns. Adding or removing a listener inside
        // onStart2 can throw ConcurrentModificationException.
        for (App.AppListener listener : (ArrayList<App.AppListener>) App.instance.listeners) {
            listener.onStart2();
        }
    }

    public JsonResponseHandler(Context context, long duration) {
        super(context);
    }
}
