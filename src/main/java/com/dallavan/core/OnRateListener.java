/*
 * Callback that fires after any button in the rate dialog is pressed.
 */
package com.dallavan.core;

public interface OnRateListener {
    void onRateClicked();
}
