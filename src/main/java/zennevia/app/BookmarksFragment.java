/*
 * Builds a themed menu of shortcut rows. a(...) inflates the bookmarks layout and picks
 * background, text and icon colors from MainActivity's shared theme fields and the stored text
 * color. It repaints the layout's descendants through recolorTree and wires each row through
 * bindLink, so a tap opens that row's address in GenericWebViewActivity. The log-out row instead
 * runs logOut, which drives a CustomWebView that is never added to a layout through the basic
 * site's home page and then calls MainActivity.reloadAllTabs.
 */
package zennevia.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.a.h;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

public class BookmarksFragment extends h {
	/**
	 * Shared by logOut's page callbacks. It is false until the log-out script has been injected,
	 * so the start toast and the injection happen once per run, and it goes back to false when a
	 * page away from home.php finishes.
	 */
	boolean loggingOut = false;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bookmarks, container, false);

		LinearLayout profile = view.findViewById(R.id.bookmarks_profile);
		LinearLayout mostRecent = view.findViewById(R.id.bookmarks_most_recent);
		LinearLayout adverts = view.findViewById(R.id.bookmarks_adverts);
		LinearLayout messenger = view.findViewById(R.id.bookmarks_messenger);
		LinearLayout events = view.findViewById(R.id.bookmarks_events);
		LinearLayout savedPosts = view.findViewById(R.id.bookmarks_saved);
		LinearLayout bsgroups = view.findViewById(R.id.bookmarks_bsgroups);
		LinearLayout pages = view.findViewById(R.id.bookmarks_pages);
		LinearLayout createpage = view.findViewById(R.id.bookmarks_create_page);
		LinearLayout createAd = view.findViewById(R.id.bookmarks_create_ad);
		LinearLayout findFriends = view.findViewById(R.id.bookmarks_find_friends);
		LinearLayout chat = view.findViewById(R.id.bookmarks_chat);
		LinearLayout onThisDay = view.findViewById(R.id.bookmarks_on_this_day);
		LinearLayout notifications = view.findViewById(R.id.bookmarks_notifications);
		LinearLayout marketplace = view.findViewById(R.id.bookmarks_marketplace);
		LinearLayout groups = view.findViewById(R.id.bookmarks_groups);
		LinearLayout languages = view.findViewById(R.id.bookmarks_languages);
		LinearLayout helpCenter = view.findViewById(R.id.bookmarks_help_center);
		LinearLayout newsFeedPreferences = view.findViewById(R.id.bookmarks_news_feed_preferences);
		LinearLayout accountSettings = view.findViewById(R.id.bookmarks_account_settings);
		LinearLayout privacyShortcuts = view.findViewById(R.id.bookmarks_privacy_shortcuts);
		LinearLayout termsPolicies = view.findViewById(R.id.bookmarks_terms_policies);
		LinearLayout reportProblem = view.findViewById(R.id.bookmarks_report_problem);
		LinearLayout crisisResponse = view.findViewById(R.id.bookmarks_crisis_response);
		LinearLayout jobs = view.findViewById(R.id.bookmarks_jobs);
		LinearLayout offers = view.findViewById(R.id.bookmarks_offers);
		LinearLayout logOut = view.findViewById(R.id.bookmarks_log_out);
		LinearLayout bookmarks = view.findViewById(R.id.bookmarks);

		boolean themeSet;
		SharedPreferences sp = f().getSharedPreferences(a(R.string.themekey), Context.MODE_PRIVATE);
		// Holds either "normal" or a color string; Color.parseColor throws
		// IllegalArgumentException if a stored value cannot be parsed.
		String textColor = sp.getString("text_color", "normal");

		int background = Color.parseColor("#ffffff");
		int icon = Color.parseColor("#282a36");
		int text = Color.parseColor("#000000");

		// Three cases: a custom theme color (skipped when MainActivity.onlyNav is set) in
		// minimalistic or full form, only a custom text color, or the defaults of white
		// background, black text and dark icons.
		if (!MainActivity.themeColor.equals("normal") && !MainActivity.onlyNav) {
			// Minimalistic: only the outer container takes the theme color. Icons are tinted with
			// it, and themeSet = true makes recolorTree paint every inner LinearLayout white.
			if (MainActivity.minimalisticTheme) {
				bookmarks.setBackgroundColor(Color.parseColor(MainActivity.themeColor));
				background = Color.parseColor("#ffffff");
				icon = Color.parseColor(MainActivity.themeColor);
				text = Color.parseColor("#000000");
				themeSet = true;
			} else {
				// Full theme: the outer container takes the secondary color and cards take the
				// primary one. Inner LinearLayouts keep their own backgrounds because themeSet is
				// false.
				bookmarks.setBackgroundColor(Color.parseColor(MainActivity.themeColorSecondary));
				themeSet = false;
				background = Color.parseColor(MainActivity.themeColor);
				if (textColor.equals("normal")) {
					text = Color.parseColor("#ffffff");
				} else {
					text = Color.parseColor(textColor);
				}
				icon = Color.parseColor("#ffffff");
			}
		} else if (!textColor.equals("normal")) {
			themeSet = false;
			text = Color.parseColor(textColor);
		} else {
			themeSet = false;
		}

		// The walk starts at the children of bookmarks, so the container's own background set
		// above is not overwritten.
		recolorTree(bookmarks, background, text, icon, themeSet);

		bindLink(profile, "https://m.facebook.com/profile");
		bindLink(mostRecent, "https://m.facebook.com/home.php?sk=h_chr");
		bindLink(adverts, "https://m.facebook.com/ads/manage/");
		bindLink(messenger, "https://m.facebook.com/messages");
		bindLink(events, "https://m.facebook.com/events/");
		bindLink(savedPosts, "https://m.facebook.com/saved/");
		bindLink(bsgroups, "https://m.facebook.com/salegroups/");
		bindLink(pages, "https://m.facebook.com/pages/");
		bindLink(createpage, "https://m.facebook.com/pages/creation/");
		bindLink(createAd, "https://m.facebook.com/ads/create/");
		bindLink(findFriends, "https://m.facebook.com/friends/center/suggestions/");
		bindLink(chat, "https://m.facebook.com/buddylist.php");
		bindLink(onThisDay, "https://m.facebook.com/onthisday");
		bindLink(notifications, "https://m.facebook.com/notifications.php");
		bindLink(marketplace, "https://m.facebook.com/marketplace");
		bindLink(groups, "https://m.facebook.com/groups/");
		bindLink(languages, "https://m.facebook.com/language.php");
		bindLink(helpCenter, "https://m.facebook.com/help/");
		bindLink(newsFeedPreferences, "https://m.facebook.com/feed_preferences/home/");
		bindLink(accountSettings, "https://m.facebook.com/settings/");
		bindLink(privacyShortcuts, "https://m.facebook.com/privacy/");
		bindLink(termsPolicies, "https://m.facebook.com/policies/");
		bindLink(reportProblem, "https://m.facebook.com/bugnub/");
		bindLink(crisisResponse, "https://m.facebook.com/crisisresponse/");
		bindLink(jobs, "https://m.facebook.com/jobs/");
		bindLink(offers, "https://m.facebook.com/offers/");
		// The log-out row is the one row with no address; it runs logOut instead.
		logOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOut();
			}
		});

		return view;
	}

	/**
	 * Runs only when the main web view is not on a login page; a null URL counts as not on one. A
	 * new CustomWebView with images blocked and JavaScript on loads the basic home page. Its first
	 * finished page gets a script that clicks the third link in the last table cell, and the first
	 * finished page whose address lacks the home path ends the run.
	 */
	private void logOut() {
		if (FacebookFragment.webView.getUrl() == null || !FacebookFragment.webView.getUrl().contains("/login.php")) {
			final CustomWebView logoutWebview = new CustomWebView(f());
			logoutWebview.getSettings().setBlockNetworkImage(true);
			logoutWebview.getSettings().setJavaScriptEnabled(true);

			logoutWebview.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					if (!loggingOut) {
						Toast.makeText(f(), "Logging Out", Toast.LENGTH_SHORT).show();
					}

					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Runs on the first finished page only, because loggingOut is set right after
					// the injection.
					if (!loggingOut) {
						// Click the log-out link in the last table cell of the home page
						logoutWebview.loadUrl("javascript:(function() {" +
								"document.getElementsByTagName('td')[" +
								"document.getElementsByTagName('td').length-1]" +
								".getElementsByTagName('a')[2].click();" +
								"})()");
						loggingOut = true;
					}

					// Any finished page away from home.php counts as logged out. If the very first
					// load already lands elsewhere, the injection and this branch both run in the
					// same call.
					if (!url.contains("https://mbasic.facebook.com/home.php")) {
						// The toast depends on a non-null f(); the reload and the flag reset run
						// either way.
						if (f() != null)
							Toast.makeText(f(), "Logged Out", Toast.LENGTH_SHORT).show();
						MainActivity.reloadAllTabs();
						// Reset so a later tap on the log-out row shows the toast and injects the
						// script again.
						loggingOut = false;
						// Logged out: this web view is done with
						view.destroy();
					}
					super.onPageFinished(view, url);
				}
			});

			// Starts the chain; the two callbacks above drive every later step.
			logoutWebview.loadUrl("https://mbasic.facebook.com/home.php");
		} else {
			Toast.makeText(f(), "Please Login first", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each click hands a(...) an Intent for GenericWebViewActivity carrying this row's address as
	 * the "url" extra. The address is captured once, when the row is bound.
	 */
	private void bindLink(LinearLayout view, final String url) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(url);
			}

			private void openUrl(String url) {
				a(new Intent(f(), GenericWebViewActivity.class).putExtra("url", url));
			}
		});
	}

	/**
	 * Walks the tree depth-first and colors each view by type: text on every TextView (Buttons
	 * included, as subclasses), the icon color as a filter on every ImageView, and parentColor on
	 * every CardView. LinearLayouts get parentColor only when edit is true. One view can match
	 * several checks, and every ViewGroup is descended into.
	 */
	private HashSet<TextView> recolorTree(ViewGroup tree, int parentColor, int textColor, int icon, boolean edit) {
		HashSet<TextView> redraw = new HashSet<>();
		for (int i = 0; i < tree.getChildCount(); i++) {
			View v = tree.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTextColor(textColor);
			}

			if (edit && v instanceof LinearLayout) {
				((LinearLayout) v).setBackgroundColor(parentColor);
			}

			if (v instanceof ImageView) {
				((ImageView) v).setColorFilter(icon);
			}

			if (v instanceof CardView) {
				((CardView) v).setCardBackgroundColor(parentColor);
			}

			if (v instanceof ViewGroup) {
				redraw.addAll(recolorTree((ViewGroup) v, parentColor, textColor, icon, edit));
			}
		}

		return redraw;
	}
}
