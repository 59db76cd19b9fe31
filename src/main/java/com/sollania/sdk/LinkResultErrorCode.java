/*
 * LinkingService.create returns errors with the two MISSING codes.
 */
package com.sollania.sdk;

public enum LinkResultErrorCode {
    USER_CANCELED, MISSING_API_KEY, MISSING_PROGRAM_ID
}
