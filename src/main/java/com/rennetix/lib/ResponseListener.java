/*
 * Reports success or failure of a finished post, identified by its PostType.
 */
package com.rennetix.lib;

public interface ResponseListener {
    void onSuccess(ConnectionManager.PostType type);

    void onFailure(ConnectionManager.PostType type);
}
