// Stand-in for the colour-picker library's ColorPicker dialog (com.pes.androidmaterialcolorpickerdialog.ColorPicker), on android.app.Dialog, built in code.
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Unlike the library's dialog, this stub has no alpha slider or hex entry. The colour passed to
 * the callback is always opaque, built by Color.rgb from the three sliders.
 */
public class ColorPicker extends Dialog {
    private final SeekBar[] bars = new SeekBar[3];
    private final int[] start;
    private View preview;
    private ColorPickerCallback callback;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        start = new int[]{red, green, blue};
    }

    public void setCallback(ColorPickerCallback callback) { this.callback = callback; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getContext().getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        preview = new View(getContext());
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(96 * density)));
        int[] tints = {Color.RED, Color.GREEN, Color.BLUE};
        SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { updatePreview(); }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(getContext());
            bars[i].setMax(255);
            bars[i].setProgress(start[i]);
            bars[i].setProgressTintList(ColorStateList.valueOf(tints[i]));
            bars[i].setThumbTintList(ColorStateList.valueOf(tints[i]));
            bars[i].setOnSeekBarChangeListener(update);
            root.addView(bars[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Button select = new Button(getContext());
        select.setText("Select");
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onColorChosen(color());
            }
        });
        root.addView(select, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updatePreview();
    }

    private int color() { return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress()); }

    private void updatePreview() { preview.setBackgroundColor(color()); }
}
