/*
 * Stand-in for the material color picker library's callback (com.pes.materialcolorpicker, not
 * served by Maven Central); only what the app calls.
 */
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
