// Stand-in for the Facebook SDK's GraphResponse: the Facebook Graph service can't be reached here;
// holds the JSON object the GraphRequest stand-in made locally.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    public GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
