/*
 * Shows one intro slide and lets the user choose an app theme color. newInstance stores the
 * background color and the page number as arguments, and f(Bundle) reads them back, failing fast
 * when either is missing. For page 0, the view set-up builds a grid of preset color circles and a
 * button for a free color picker. Both paths end in applyColorTheme, which checks and saves a
 * primary and a darker color, animates the slide background, tints the system bars and can post
 * advanceRunnable. Every slide applies the saved theme when its view is set up, or saves a dark
 * default when none is stored.
 */
package zennevia.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.a.h;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntroSlideFragment extends h {
	Button pickerButton;
	/**
	 * The color the slide background currently shows. applyColorTheme animates from it and then
	 * overwrites it, so it must track the last applied color.
	 */
	private int backgroundColor;
	private Handler handler;
	private Runnable advanceRunnable;
	/**
	 * Page number taken from the arguments; only page 0 shows the color chooser.
	 */
	private int page;
	private boolean showPicker;
	/**
	 * Running index across all rows, so button n gets preset n and view id n.
	 */
	int colorIndex = 0;

	public static IntroSlideFragment newInstance(int backgroundColor, int page) {
		IntroSlideFragment fragment = new IntroSlideFragment();

		Bundle args = new Bundle();
		args.putInt("backgroundColor", backgroundColor);
		args.putInt("page", page);
		fragment.b(args);

		return fragment;
	}

	@Override
	public void f(Bundle savedState) {
		super.f(savedState);

		// Both arguments are required; a fragment built without newInstance fails here with a
		// RuntimeException.
		if (!c().containsKey("backgroundColor")) {
			throw new RuntimeException("Fragment must contain a \"backgroundColor\" argument!");
		}
		backgroundColor = c().getInt("backgroundColor");

		if (!c().containsKey("page")) {
			throw new RuntimeException("Fragment must contain a \"page\" argument!");
		}
		page = c().getInt("page");

		// The cast requires the host to be IntroActivity; any other host makes the run throw
		// ClassCastException.
		advanceRunnable = new Runnable() {
			@Override
			public void run() {
				((IntroActivity) f()).getViewPager().a(1, true);
			}
		};
		handler = new Handler();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		// Every page inflates the same layout; the page number only decides showPicker.
		switch (page) {
			case 0:
				rootView = f().getLayoutInflater().inflate(R.layout.intro_slide1, container, false);
				showPicker = true;
				break;
			default:
				rootView = f().getLayoutInflater().inflate(R.layout.intro_slide1, container, false);
				showPicker = false;
		}

		rootView.setTag(page);
		return rootView;
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		f().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int screenHeight = displayMetrics.heightPixels;

		if (showPicker) {
			try {
				// Each entry holds a fill color (value), a darker ring color (value2) and a name
				// that is not read here.
				String jsonStr = "{\"predefined\":[{\"value\":\"#16131a\",\"value2\":\"#131117\",\"name\":\"BASTILLE\"},{\"value\":\"#607d8b\",\"value2\":\"#56707d\",\"name\":\"e\"},{\"value\":\"#2196F3\",\"value2\":\"#1d87da\",\"name\":\"c\"},{\"value\":\"#880E4F\",\"value2\":\"#7a0c47\",\"name\":\"b\"},{\"value\":\"#792138\",\"value2\":\"#6c1d32\",\"name\":\"CROWN OF THORNS\"},{\"value\":\"#5F5355\",\"value2\":\"#554a4c\",\"name\":\"ZAMBEZI\"},{\"value\":\"#451111\",\"value2\":\"#3e0f0f\",\"name\":\"PACO\"},{\"value\":\"#79886A\",\"value2\":\"#6c7a5f\",\"name\":\"CAMOUFLAGE GREEN\"},{\"value\":\"#888888\",\"value2\":\"#7a7a7a\",\"name\":\"GRAY\"},{\"value\":\"#90A841\",\"value2\":\"#81973a\",\"name\":\"SUSHI\"},{\"value\":\"#c1a03f\",\"value2\":\"#ad9038\",\"name\":\"TUSSOCK\"},{\"value\":\"#443C43\",\"value2\":\"#3d363c\",\"name\":\"TUNDORA\"},{\"value\":\"#233443\",\"value2\":\"#1f2e3c\",\"name\":\"PICKLED BLUEWOOD\"},{\"value\":\"#AE8774\",\"value2\":\"#9c7968\",\"name\":\"SANDAL\"},{\"value\":\"#f0b330\",\"value2\":\"#d8a12b\",\"name\":\"FUEL YELLOW\"},{\"value\":\"#54c265\",\"value2\":\"#4bae5a\",\"name\":\"EMERALD\"},{\"value\":\"#ff8a8c\",\"value2\":\"#e57c7e\",\"name\":\"GERALDINE\"},{\"value\":\"#8b6990\",\"value2\":\"#7d5e81\",\"name\":\"TRENDY PINK\"},{\"value\":\"#6b247b\",\"value2\":\"#60206e\",\"name\":\"EMINENCE\"},{\"value\":\"#ff7b6b\",\"value2\":\"#e56e60\",\"name\":\"SALMON\"},{\"value\":\"#5dbcd2\",\"value2\":\"#53a9bd\",\"name\":\"SHAKESPEARE\"},{\"value\":\"#AD1457\",\"value2\":\"#9b124e\",\"name\":\"JAZZBERRY JAM\"},{\"value\":\"#00897b\",\"value2\":\"#007b6e\",\"name\":\"TEAL\"},{\"value\":\"#3949AB\",\"value2\":\"#334199\",\"name\":\"SAPPHIRE\"},{\"value\":\"#FF8F00\",\"value2\":\"#e58000\",\"name\":\"PIZAZZ\"},{\"value\":\"#37474F\",\"value2\":\"#313f47\",\"name\":\"LIMED SPRUCE\"},{\"value\":\"#212121\",\"value2\":\"#1d1d1d\",\"name\":\"MINE SHAFT\"},{\"value\":\"#9C27B0\",\"value2\":\"#8c239e\",\"name\":\"SEANCE\"},{\"value\":\"#673AB7\",\"value2\":\"#5c34a4\",\"name\":\"PURPLE HEART\"},{\"value\":\"#4CAF50\",\"value2\":\"#449d48\",\"name\":\"FRUIT SALAD\"},{\"value\":\"#3E2723\",\"value2\":\"#37231f\",\"name\":\"ENGLISH WALNUT\"}]}";

				JSONObject obj = new JSONObject(jsonStr);
				JSONArray jsonArray = obj.getJSONArray("predefined");

				LinearLayout colorRows = view.findViewById(R.id.ll_choose);
				ScrollView scrollView = view.findViewById(R.id.scroll_cards_color);

				ViewGroup.LayoutParams scrollParams = scrollView.getLayoutParams();

				// For example, a 1920-pixel-high screen gives a 1306-pixel-high scroll area.
				scrollParams.height = (int) (screenHeight / 1.47);

				scrollView.setLayoutParams(scrollParams);

				// 7 rows of 4 round color buttons
				for (int i = 0; i < 7; i++) {
					LinearLayout row = new LinearLayout(e());

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					row.setLayoutParams(params);
					row.setBaselineAligned(false);

					for (int j = 0; j < 4; j++) {

						// Entries are taken in list order, one per button, so the 7 × 4 grid uses
						// entries 0 through 27.
						JSONObject object = jsonArray.getJSONObject(colorIndex);
						final String hexValue = object.getString("value");
						final String hexValue2 = object.getString("value2");

						Button colorButton = new Button(e());

						GradientDrawable circle = new GradientDrawable();

						circle.setShape(GradientDrawable.OVAL);
						circle.setColor(Color.parseColor(hexValue));
						// Draws a 15-pixel ring in the darker shade around the fill.
						circle.setStroke(15, Color.parseColor(hexValue2));

						colorButton.setBackground(circle);

						int buttonSize = g().getDisplayMetrics().widthPixels / 5;
						LinearLayout.LayoutParams parametersSize = new LinearLayout.LayoutParams(buttonSize, buttonSize);

						// Spreads the leftover width between buttons. On a 1080-pixel-wide screen,
						// buttons are 216 pixels, 1080/4 − 216 = 54, and 54·4/5 gives 43-pixel
						// left and top margins, so a row takes 4·259 = 1036 pixels.
						int paddingBetweenMargins = ((g().getDisplayMetrics().widthPixels / 4) - parametersSize.width) * 4 / 5;

						int leftMargin = paddingBetweenMargins, topMargin = paddingBetweenMargins, rightMargin = 0, bottomMargin = 0;

						parametersSize.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

						colorButton.setLayoutParams(parametersSize);

						colorButton.setId(colorIndex);

						colorButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Presets skip the picker and save directly; changePage true posts
								// advanceRunnable.
								applyColorTheme(hexValue, hexValue2, true);
							}
						});
						colorIndex++;
						row.addView(colorButton);

					}
					colorRows.addView(row);

				}
			} catch (JSONException e1) {
				// A parse failure is only logged. Rows built before it stay, and the picker button
				// below is still wired.
				e1.printStackTrace();
			}

			pickerButton = view.findViewById(R.id.button_picker);
			pickerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showColorPicker();
				}
			});
		}
		SharedPreferences sp = f().getSharedPreferences(a(R.string.themekey), Context.MODE_PRIVATE);

		String currentThemeColor = sp.getString("zennevia.app.theme", "normal");

		// The stored value stays "normal" until a color is applied. In that case the dark default
		// is saved without posting advanceRunnable.
		if (!currentThemeColor.equals("normal")) {

			backgroundColor = Color.parseColor(sp.getString("zennevia.app.theme", "normal"));

		} else {

			applyColorTheme("#212121", "#000000", false);
			backgroundColor = Color.parseColor("#212121");

		}

		view.findViewById(R.id.intro_background).setBackgroundColor(backgroundColor);
		// theme2 falls back to black when it was never saved; status and navigation bar colors
		// need Lollipop or later.
		int secondaryColor = Color.parseColor(sp.getString("zennevia.app.theme2", "#000000"));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			f().getWindow().setStatusBarColor(secondaryColor);
			f().getWindow().setNavigationBarColor(secondaryColor);

		}
	}

	private void showColorPicker() {
		// The picker opens preset with the current background's red, green and blue channels.
		final ColorPicker cp = new ColorPicker(f(),
				Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));

		cp.show();

		cp.setCallback(new ColorPickerCallback() {

			@Override
			public void onColorChosen(int color) {

				// 80% shade of the chosen color for the status and navigation bars
				int darkerColor = Color.rgb(
						Math.min(Math.round(Color.red(color) * 0.8f), 255),
						Math.min(Math.round(Color.green(color) * 0.8f), 255),
						Math.min(Math.round(Color.blue(color) * 0.8f), 255)
				);
				// Masking drops alpha, so the format gives six hex digits: 0xFF3366CC becomes
				// "#3366CC", and its 80% shade (41, 82, 163) becomes "#2952A3".
				String mainColor = String.format("#%06X", (0xFFFFFF & color));
				String secondaryColor = String.format("#%06X", (0xFFFFFF & darkerColor));

				applyColorTheme(mainColor, secondaryColor, true);

				cp.dismiss();
			}
		});
	}

	/**
	 * Does nothing unless both strings parse as colors. Both are saved with commit, which writes
	 * synchronously, before anything on screen changes. When m() is null, the colors are still
	 * saved, but there is no animation or bar tint and advanceRunnable is not posted.
	 */
	private void applyColorTheme(String mainColor, String darkerColor, Boolean changePage) {

		SharedPreferences sp = f().getSharedPreferences(a(R.string.themekey), Context.MODE_PRIVATE);

		boolean error = false;

		try {

			Color.parseColor(mainColor);
			Color.parseColor(darkerColor);
		} catch (Exception e) {
			error = true;

		}

		if (!error) {
			sp.edit().putString("zennevia.app.theme", mainColor).commit();
			sp.edit().putString("zennevia.app.theme2", darkerColor).commit();

			if (m() != null) {

				final View background = m().findViewById(R.id.intro_background);

				if (changePage) {
					// 290 ms is just past the 250 ms animation below, so the run comes after the
					// new color is fully shown.
					handler.postDelayed(advanceRunnable, 290);
				}
				ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), backgroundColor, Color.parseColor(mainColor));
				animator.setDuration(250);

				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						background.setBackgroundColor((int) animation.getAnimatedValue());
					}
				});

				animator.start();

				// Updated at once rather than when the animation ends, so a quick second pick
				// animates from this target and not from a mid-animation color.
				backgroundColor = Color.parseColor(mainColor);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

					f().getWindow().setStatusBarColor(Color.parseColor(darkerColor));
					f().getWindow().setNavigationBarColor(Color.parseColor(darkerColor));
				}
			}

		}
	}
}
