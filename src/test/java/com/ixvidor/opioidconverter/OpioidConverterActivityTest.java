/*
 * Robolectric tests that drive OpioidConverterActivity the way a user does and check what it
 * shows. start builds and sets up the activity, then runs pending main-looper work. find and text
 * look through the flattened, visible view list from RunConverter.screen and return the first
 * match top to bottom, so the tests assume one EditText, one Spinner and one SeekBar. The
 * controller field always holds the most recently started activity, so recreate and destroy act on
 * that one. The tests cover the first screen, the conversion table and its prompts, the slider,
 * recreation, the ad-free package, the ad fallback and the upgrade link.
 */
package com.ixvidor.opioidconverter;

import static com.ixvidor.opioidconverter.RunConverter.drag;
import static com.ixvidor.opioidconverter.RunConverter.idle;
import static com.ixvidor.opioidconverter.RunConverter.pick;
import static com.ixvidor.opioidconverter.RunConverter.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpioidConverterActivityTest {
	/**
	 * Replaced by every start call; tests that start twice must destroy the first activity before
	 * the second start replaces the controller.
	 */
	private ActivityController<OpioidConverterActivity> controller;

	/**
	 * setup takes the activity through create, start, resume and visible, and idle then runs any
	 * tasks posted to the main looper, so the screen is settled before a test reads it.
	 */
	private OpioidConverterActivity start() {
		controller = Robolectric.buildActivity(OpioidConverterActivity.class).setup();
		idle();
		return controller.get();
	}

	/**
	 * Gives null when no visible view of the type is on screen; views inside a Spinner are never
	 * searched.
	 */
	private static <T extends View> T find(Activity a, Class<T> type) {
		for (View v : screen(a)) if (type.isInstance(v)) return type.cast(v);
		return null;
	}

	/**
	 * EditText and Button are TextViews too, so an edit field holding the text would also match;
	 * callers that chain on the result get a NullPointerException when the text is absent.
	 */
	private static TextView text(Activity a, String part) {
		for (View v : screen(a)) {
			if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
		}
		return null;
	}

	private static String table(Activity a) {
		// The "mg" prefix with the run of spaces matches the reduction header line (for example
		// "mg     50% reduction"), so one string covers the header, the table and the slider
		// position for before-and-after comparisons.
		return text(a, "mg     ").getText().toString() + text(a, "Drug name").getText() + "|" + find(a, SeekBar.class).getProgress();
	}

	private static void enter(Activity a, String dose, String opioid) {
		find(a, EditText.class).setText(dose);
		// pick drains the main looper, so the selection has been handled when enter returns.
		pick(find(a, Spinner.class), opioid);
	}

	@Test
	public void startShowsTheConverterScreen() {
		OpioidConverterActivity a = start();
		assertTrue(text(a, "Please enter the 24 hour total opioid in mg") != null);
		assertEquals("", find(a, EditText.class).getText().toString());
		assertTrue(text(a, "mg     25% reduction") != null);
		assertEquals("Select an opioid", find(a, Spinner.class).getSelectedItem().toString());
		assertEquals(25, find(a, SeekBar.class).getProgress());
		// With a blank dose and no opioid chosen, the table area shows the opioid prompt.
		assertTrue(text(a, "\nOpioid must be specified.\n") != null);
		List<String> links = new ArrayList<String>();
		TextView disclaimer = text(a, "Disclaimer:");
		// getUrls reads URLSpans, so this passes only if the disclaimer's links are real spans and
		// not plain text.
		for (URLSpan u : disclaimer.getUrls()) links.add(u.getURL());
		assertTrue(links.toString(), links.contains("http://www.globalrph.com/opioidconverter2.htm"));
		assertTrue(links.toString(), links.contains("mailto:support@opioidapp.example"));
	}

	@Test
	public void convertListsEveryAgentOrAsksForWhatIsMissing() {
		OpioidConverterActivity a = start();
		find(a, EditText.class).setText("30");
		// A dose alone is not enough: without an opioid, the prompt stays.
		assertTrue(text(a, "Opioid must be specified.") != null);
		pick(find(a, Spinner.class), "Morphine PO");
		String table = text(a, "Drug name").getText().toString();
		String[] agents = a.getResources().getStringArray(R.array.opioids);
		String[] lines = table.split("\n");
		// The table has two lines before the agent rows, and entry 0 of the array gets no row, so
		// there are 2 + (length - 1) = length + 1 lines, and agent i sits on line i + 1.
		assertEquals(table, agents.length + 1, lines.length);
		for (int i = 1; i < agents.length; i++) assertTrue(table, lines[i + 1].contains(" mg " + agents[i] + " ("));
		// At the default 25% reduction, 30 mg Morphine PO converts through its reference 30: 30 /
		// 30 × 10 × 0.75 = 7.5 mg Morphine IV, 30 × 0.75 = 22.5 PO and 1.5 × 0.75 = 1.125
		// Hydromorphone IV; the figure in parentheses is each agent's reference dose.
		assertTrue(table, table.contains("\n7.5 mg Morphine IV (10.0)\n22.5 mg Morphine PO (30.0)\n1.125 mg Hydromorphone IV (1.5)\n"));
		// The same ratio of 0.75 gives 0.1 × 0.75 = 0.075 for fentanyl, 15.0 for methadone and 3.0
		// for levorphanol.
		assertTrue(table, table.contains("\n0.075 mg Fentanyl IV (0.1)\n15.0 mg Methadone PO* (20.0)\n3.0 mg Levorphanol PO* (4.0)\n"));

		enter(a, "1", "Oxycodone PO");
		// A small result is shown to three decimals.
		assertTrue(text(a, "\n0.056 mg Hydromorphone IV (1.5)\n") != null);

		find(a, EditText.class).setText("");
		assertTrue(text(a, "\nQuantity needs to be specified.\n") != null);
		// "." does not parse as a number and is treated like an empty field.
		find(a, EditText.class).setText(".");
		assertTrue(text(a, "\nQuantity needs to be specified.\n") != null);
	}

	@Test
	public void userDragChangesTheReductionAndTheTable() {
		OpioidConverterActivity a = start();
		enter(a, "30", "Morphine PO");
		SeekBar slider = find(a, SeekBar.class);
		// At 50%, 30 mg Morphine PO gives 10 × 0.5 = 5.0 mg Morphine IV.
		drag(slider, 50);
		assertTrue(text(a, "mg     50% reduction") != null);
		assertTrue(text(a, "\n5.0 mg Morphine IV (10.0)\n") != null);
		// Progress 99 is shown as 100% and 0.0 mg, so the label is not the raw progress at the top
		// of the range.
		drag(slider, 99);
		assertTrue(text(a, "mg     100% reduction") != null);
		assertTrue(text(a, "\n0.0 mg Morphine IV (10.0)\n") != null);

		// setProgress reports fromUser false, and the display must stay at 100%: only user drags
		// change the reduction.
		slider.setProgress(10);
		assertTrue(text(a, "mg     100% reduction") != null);
		assertTrue(text(a, "\n0.0 mg Morphine IV (10.0)\n") != null);
	}

	@Test
	public void rotationKeepsDoseAgentReductionAndTable() {
		OpioidConverterActivity a = start();
		enter(a, "30", "Morphine PO");
		drag(find(a, SeekBar.class), 50);
		String before = table(a);
		// recreate destroys the activity and builds a new instance from its saved state;
		// assertFalse proves a new object, and the matching table proves dose, agent and reduction
		// came back.
		controller.recreate();
		idle();
		OpioidConverterActivity b = controller.get();
		assertFalse(a == b);
		assertEquals("30", find(b, EditText.class).getText().toString());
		assertEquals("Morphine PO", find(b, Spinner.class).getSelectedItem().toString());
		assertEquals(before, table(b));
	}

	@Test
	public void adFreePackageRemovesTheAdsAndTheUpgradeLine() {
		OpioidConverterActivity a = start();
		assertTrue(find(a, AdView.class) != null);
		assertTrue(find(a, AdMarvelView.class) != null);
		assertTrue(text(a, "Make ad-free") != null);
		// Destroy before the next start replaces the controller.
		controller.destroy();

		PackageInfo adfree = new PackageInfo();
		adfree.packageName = "com.ixvidor.anesthesiologist.adfree";
		// Once the package manager knows a package with this name, a fresh start must omit both ad
		// views and the upgrade line.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(adfree);
		OpioidConverterActivity b = start();
		assertTrue(find(b, AdView.class) == null);
		assertTrue(find(b, AdMarvelView.class) == null);
		assertTrue(text(b, "Make ad-free") == null);
		controller.destroy();
	}

	@Test
	public void adRequestFallsBackToTheBannerUntilAdMarvelDelivers() {
		// Clearing first means only the logs from this start are counted.
		ShadowLog.clear();
		OpioidConverterActivity a = start();
		List<ShadowLog.LogItem> request = ShadowLog.getLogsForTag("AdMarvel");
		// The AdMarvel stub logs only after logging is enabled, so one entry shows that the
		// activity turned logging on and requested exactly one ad with these target parameters.
		assertEquals(1, request.size());
		assertTrue(request.get(0).msg, request.get(0).msg.contains("APP_VERSION=1.0"));
		assertTrue(request.get(0).msg, request.get(0).msg.contains("KEYWORDS=com.ixvidor.opioidconverter"));
		// The stub AdMarvelView always fails, so one loadAd entry shows that the banner was loaded
		// once as the fallback.
		assertEquals(1, ShadowLog.getLogsForTag("AdView").size());

		a.onReceiveAd(find(a, AdMarvelView.class));
		// find skips views that are not visible, so the banner has been removed or hidden.
		assertTrue(find(a, AdView.class) == null);
		assertTrue(find(a, AdMarvelView.class) != null);
	}

	@Test
	public void upgradeLinkOpensTheStoreInAChooser() {
		OpioidConverterActivity a = start();
		text(a, "Make ad-free and support development - click here").performClick();
		// The click must start a chooser whose EXTRA_INTENT is a VIEW intent for the ad-free
		// package's store page.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://market.android.com/details?id=com.ixvidor.anesthesiologist.adfree", view.getDataString());
	}
}
