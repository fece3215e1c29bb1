/*
 * Stand-in for the QuadFlask colour-picker library (not served by any registry here): told the
 * colour when the user touches the wheel.
 */
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
