// Stand-in for the Facebook SDK's GraphRequest: the Facebook Graph service can't be reached here.
// A "me" request answers locally, from the account its AccessToken carries: "email" (and "id",
// "name") = the account name. The answer is posted on the main Looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = new JSONObject();
                String name = accessToken != null ? accessToken.getUserId() : null;
                try {
                    if (name != null) {
                        me.put("id", name);
                        me.put("name", name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
                        me.put("email", name);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }
}
