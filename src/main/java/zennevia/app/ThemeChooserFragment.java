/*
 * Builds a square preview image from four stacked drawables tinted with the colour strings in the
 * private theme store, and redraws it when the radio choice, the only-nav switch or the
 * "zennevia.app.theme2" value changes. The texture spinner saves its index at once, while the
 * radio choice and switch live only in the views until the save button is pressed. Saving commits
 * "minimalistic_theme" and "onlyNav" to the default preferences 1200 ms later, relaunches the
 * app's entry component and exits the process, while a fade overlay plays in the meantime.
 */
package zennevia.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class ThemeChooserFragment extends android.support.v4.a.h {

    private SharedPreferences themePrefs;
    private SharedPreferences defaultPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    ImageView previewImage;
    /**
     * Unscaled bitmap of the last render; scaleBitmap recycles it, so it must not be drawn after
     * createPreviewBitmap returns.
     */
    Bitmap previewBitmap;
    Drawable cardDrawable;
    Drawable headerDrawable;
    Drawable postDrawable;
    Drawable iconsDrawable;
    /**
     * Layer order, bottom to top: card, header, post, icons. The same Drawable objects are reused
     * for every render, so colour filters persist between calls unless cleared; index 3 is never
     * filtered.
     */
    Drawable[] layerDrawables;
    Resources resources;
    RadioGroup themeRadioGroup;
    View rootView;
    Switch onlyNavSwitch;
    Button saveButton;


    /**
     * Square preview edge of 80% of the display width, truncated; a 1080-pixel-wide display gives
     * 864 by 864.
     */
    private int previewWidth;
    private int previewHeight;


    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.choose_theme,container,false);
        rootView.setTag(1);

        previewWidth = (int) (g().getDisplayMetrics().widthPixels*0.8);
        previewHeight = previewWidth;

        previewImage = rootView.findViewById(R.id.previewImage);
        // Gives the view the same size the bitmap is scaled to, so the image fills it without
        // further scaling.
        previewImage.getLayoutParams().height = previewHeight;
        previewImage.getLayoutParams().width = previewWidth;
        previewImage.requestLayout();

        resources = g();
        cardDrawable = resources.getDrawable(R.drawable.ic_main_card_new);
        headerDrawable = resources.getDrawable(R.drawable.ic_new_header);
        postDrawable = resources.getDrawable(R.drawable.ic_new_post);
        iconsDrawable = resources.getDrawable(R.drawable.ic_new_icons);
        layerDrawables = new Drawable[4];
        layerDrawables[0] = cardDrawable;
        layerDrawables[1] = headerDrawable;
        layerDrawables[2] = postDrawable;
        layerDrawables[3] = iconsDrawable;

        themePrefs = f().getSharedPreferences(a(R.string.themekey), Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(f());
        // Only changes to theme2 trigger a redraw; "zennevia.app.theme" is read on each redraw but
        // does not start one.
        prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (key.equals("zennevia.app.theme2")) {
                    updatePreview();
                }
            }
        };

        themeRadioGroup = rootView.findViewById(R.id.themeRadioGroup);
        onlyNavSwitch = rootView.findViewById(R.id.switch1);
        // Registered before the first updatePreview; unregistered in s().
        themePrefs.registerOnSharedPreferenceChangeListener(prefListener);
        // The initial radio choice comes from the saved minimalistic flag and must be set before
        // updatePreview, which needs a checked button to read.
        if (defaultPrefs.getBoolean("minimalistic_theme",false)) {
            RadioButton radioButton = rootView.findViewById(R.id.minimalisticRadioButton);
            radioButton.setChecked(true);
        } else {
            RadioButton radioButton = rootView.findViewById(R.id.cfillRadioButton);
            radioButton.setChecked(true);
        }
        if (defaultPrefs.getBoolean("onlyNav",false)) {
            onlyNavSwitch.setChecked(true);
        }


        AppCompatSpinner spinner = rootView.findViewById(R.id.spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(e(),
                R.array.planets_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);
        // Restores the saved texture index (0 when unset); each selection is committed at once,
        // unlike the radio and switch choices, which only the save button stores.
        spinner.setSelection(themePrefs.getInt("texture",0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                themePrefs.edit().putInt("texture",i).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // The first preview is drawn before the radio and switch listeners are attached, so the
        // initial checks set above don't trigger extra redraws.
        updatePreview();
        setupThemeListener();
        setupSwitchListener();

        saveButton = rootView.findViewById(R.id.save_customization_settings);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCustomization();
            }
        });
        return rootView;
    }

    @Override
    public void s() {
        super.s();
        themePrefs.unregisterOnSharedPreferenceChangeListener(prefListener);
    }

    @SuppressLint("ApplySharedPref")
    private void saveCustomization() {
        // Runs 1200 ms after the click, after the 450 ms fade has ended, and reads the radio
        // button and switch at that moment, not at click time.
        Runnable restartRunnable = new Runnable() {
            @Override
            public void run() {
                RadioButton selectedButton = rootView.findViewById(themeRadioGroup.getCheckedRadioButtonId());
                // Minimalistic is decided by comparing the checked button's label with
                // R.string.minimalistic, so that button's label must use the same string.
                defaultPrefs.edit()
                        .putBoolean("minimalistic_theme", selectedButton.getText().toString().equals(a(R.string.minimalistic)))
                        .putBoolean("onlyNav", onlyNavSwitch.isChecked())
                        .commit();
                // Starts a fresh launch of the app's entry component and then ends the process, so
                // everything is rebuilt from the committed preferences; commit rather than apply
                // makes sure the write finished before the exit.
                Intent restartIntent = android.support.v4.b.b.a(f().getPackageManager().getLaunchIntentForPackage(f().getPackageName()).getComponent());
                a(restartIntent);
                System.exit(0);
            }
        };
        // The Handler binds to the looper of the calling thread, here the thread that handled the
        // click.
        Handler handler = new Handler();
        handler.postDelayed(restartRunnable, 1200);
        // The fade is only cosmetic and is skipped when m() returns null; the restart is posted
        // either way.
        if (m() != null) {
            final RelativeLayout background = m().findViewById(R.id.savebackground);
            final ImageView logo = m().findViewById(R.id.donelogo);
            final TextView text = m().findViewById(R.id.donetext);

            // Animates the overlay from transparent white to #212121 by ARGB interpolation, then
            // shows the done logo and text and hides the button so it can't be pressed again.
            ValueAnimator fadeIn = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#00ffffff"),
                    Color.parseColor("#212121"));
            fadeIn.setDuration(450);

            fadeIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    background.setBackgroundColor((Integer) animator.getAnimatedValue());
                }

            });
            fadeIn.start();
            logo.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Toggling redraws at once, but the value is only saved by saveCustomization.
     */
    private void setupSwitchListener() {
        onlyNavSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updatePreview();
            }
        });
    }

    /**
     * A new radio choice redraws at once; like the switch, it is only saved by saveCustomization.
     */
    private void setupThemeListener() {
        themeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updatePreview();
            }
        });
    }

    private void updatePreview() {
        // Both codes default to "normal"; any other stored value must be a colour string that
        // Color.parseColor accepts.
        String colorCode = themePrefs.getString("zennevia.app.theme", "normal");
        String postColorCode = themePrefs.getString("zennevia.app.theme2", "normal");
        previewImage.setImageBitmap(createPreviewBitmap(colorCode,postColorCode));
    }

    private Bitmap createPreviewBitmap(String colorCode, String postColorCode) {
        RadioButton selectedButton = rootView.findViewById(themeRadioGroup.getCheckedRadioButtonId());
        // Clears tints left by the previous render, since the drawables are kept across calls;
        // without this a layer that should be untinted would keep its old colour.
        layerDrawables[0].clearColorFilter();
        layerDrawables[1].clearColorFilter();
        layerDrawables[2].clearColorFilter();
        // The classic theme ("normal") is no colour code: white multiplies to the preview's own colours
        int mainColor = colorCode.equals("normal") ? Color.WHITE : Color.parseColor(colorCode);
        int postColor = postColorCode.equals("normal") ? Color.WHITE : Color.parseColor(postColorCode);
        // Minimalistic: card takes the main colour, header the post colour, and the post layer
        // white, which leaves it unchanged under multiply. Otherwise the post layer takes the main
        // colour too.
        if (selectedButton.getText().toString().equals(a(R.string.minimalistic))) {
            layerDrawables[0].setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
            layerDrawables[1].setColorFilter(postColor, PorterDuff.Mode.MULTIPLY);
            layerDrawables[2].setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
        } else {
            layerDrawables[0].setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
            layerDrawables[1].setColorFilter(postColor, PorterDuff.Mode.MULTIPLY);
            layerDrawables[2].setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
        }

        // Only-nav overrides both branches so only the header is tinted, and with the main colour
        // rather than the post colour; theme "#3F51B5" gives a #3F51B5 header over an untinted
        // card and post.
        if (onlyNavSwitch.isChecked()) {
            layerDrawables[0].clearColorFilter();
            layerDrawables[2].clearColorFilter();
            layerDrawables[1].setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
        }

        // Rendered at the card's intrinsic size with every layer stretched to those bounds, then
        // scaled to the preview size.
        previewBitmap = Bitmap.createBitmap(cardDrawable.getIntrinsicWidth(), cardDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        LayerDrawable image = new LayerDrawable(layerDrawables);
        image.setBounds(0, 0, cardDrawable.getIntrinsicWidth(), cardDrawable.getIntrinsicHeight());
        Canvas canvas = new Canvas(previewBitmap);
        image.draw(canvas);
        return scaleBitmap(previewBitmap,previewWidth, previewHeight);
    }

    /**
     * Scale factors are target over source per axis, so aspect is not kept; a 432-pixel card
     * scaled to 864 gives 2.0 on each axis. The source bitmap is recycled, so callers must not use
     * it after this returns.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        Matrix m = new Matrix();
        m.setScale((float) wantedWidth / bitmap.getWidth(), (float) wantedHeight / bitmap.getHeight());
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        bitmap.recycle();
        return resizedBitmap;
    }
}
