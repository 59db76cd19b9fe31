/*
 * LinkingService returns a missing-key or missing-program error here, otherwise null.
 */
package com.sollania.sdk.data.abstraction;

import com.sollania.sdk.LinkResultError;

public interface LinkErrorFactory {

    /**
     * The setup error to report as the form opens, or null.
     */
    LinkResultError create();
}
