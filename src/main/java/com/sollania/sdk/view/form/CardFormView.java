package com.sollania.sdk.view.form;

/**
 * The card form screen.
 */
public interface CardFormView {
}
