/*
 * LinkingService calls at most one of these on the main thread per post.
 */
package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResult;

public interface LinkingListener {

    void onLinkSuccess(LinkResult result);

    void onLinkError(String errorMessage);
}
