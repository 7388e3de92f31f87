package com.online.backgrounds;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import backgrounds.BackgroundItem;
import hider.calculator.photovault.MyApplication;
import hider.calculator.photovault.R;

/**
 * Fetches a category's online backgrounds at once: GET <server>/<category>.json, a JSON array of
 * {"image": url, "thumb": url}. The answer goes to the callback on the main thread.
 */
public class BackgroundListLoader {

    /**
     * The server's base address, ending in '/'. Taken from R.string.bg_server_url when unset.
     */
    public static String serverUrl;

    public BackgroundListLoader(Context context, String category, final BackgroundListCallback callback) {
        if (serverUrl == null)
            serverUrl = context.getString(R.string.bg_server_url);
        JsonArrayRequest request = new JsonArrayRequest(serverUrl + category + ".json", new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<BackgroundItem> list = new ArrayList<BackgroundItem>();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject entry = response.getJSONObject(i);
                        list.add(new BackgroundItem(entry.getString("image"), entry.optString("thumb", null), false));
                    }
                } catch (JSONException e) {
                    callback.onLoadFailed();
                    return;
                }
                callback.onListLoaded(list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onLoadFailed();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request);
    }
}
