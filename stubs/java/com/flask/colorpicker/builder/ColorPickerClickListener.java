/*
 * Stand-in for the QuadFlask colour-picker library (not served by any registry here): the dialog's
 * positive button hands over the chosen colour (allColors holds just that one).
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface d, int lastSelectedColor, Integer[] allColors);
}
