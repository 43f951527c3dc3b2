/*
 * Both callbacks share one signature, so a failure also carries a JSONObject response and the post
 * type.
 */
package com.rennetix.lib;

import org.json.JSONObject;

/**
 * Receives the result of a server request together with the type of request it belongs to.
 */
public interface MosResponseListener {
    public void onSuccess(JSONObject response, ConnectionManager.PostType postType);

    public void onFailure(JSONObject response, ConnectionManager.PostType postType);
}
