// Stand-in for the colour-picker library's ColorPickerCallback (com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback).
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
