/*
 * Starts the converter activity under Robolectric, applies any dose, opioid and reduction
 * properties to the matching views in one top-to-bottom pass, drains the main looper and prints
 * every visible view. The same file holds the helpers the activity tests import: screen flattens
 * the view tree, pick selects a Spinner item by its label, drag moves a SeekBar as a user does,
 * and idle runs pending main-looper work.
 */
package com.ixvidor.opioidconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would, with Robolectric as the host, enters -Ddose, -Dopioid and
 * -Dreduction as a user does and prints the screen. Run: mvn -q test -Dtest=RunConverter ...
 */
@RunWith(RobolectricTestRunner.class)
public class RunConverter {
	@Test
	public void run() {
		// Routing Android log output to stdout prints the activity's and the ad stubs' log lines
		// along with the screen.
		ShadowLog.stream = System.out;
		OpioidConverterActivity a = Robolectric.buildActivity(OpioidConverterActivity.class).setup().get();
		String dose = System.getProperty("dose"), opioid = System.getProperty("opioid"), reduction = System.getProperty("reduction");
		// A property that is not set leaves its views alone; a reduction that is not an integer
		// makes parseInt throw.
		for (View v : screen(a)) {
			if (dose != null && v instanceof EditText) ((TextView) v).setText(dose);
			if (opioid != null && v instanceof Spinner) pick((Spinner) v, opioid);
			if (reduction != null && v instanceof SeekBar) drag((SeekBar) v, Integer.parseInt(reduction));
		}
		// drag does not idle by itself, so this runs the work the inputs posted before anything is
		// printed.
		idle();
		for (View v : screen(a)) {
			if (v instanceof Spinner) System.out.println("[" + ((Spinner) v).getSelectedItem() + "]");
			else if (v instanceof SeekBar) System.out.println("[slider at " + ((SeekBar) v).getProgress() + "]");
			else if (v instanceof TextView) System.out.println(((TextView) v).getText());
			else System.out.println("[" + v.getClass().getName() + "]");
		}
	}

	/** The views on the activity's screen top to bottom, a spinner as one view. */
	static List<View> screen(Activity a) {
		return views(a.findViewById(android.R.id.content));
	}

	/**
	 * A ViewGroup other than a Spinner never appears itself, and its own visibility is not
	 * checked, so visible children of a hidden layout are still listed.
	 */
	private static List<View> views(View v) {
		List<View> out = new ArrayList<View>();
		if (v instanceof ViewGroup && !(v instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
		} else if (v.getVisibility() == View.VISIBLE) {
			out.add(v);
		}
		return out;
	}

	static void pick(Spinner s, String item) {
		for (int i = 0; i < s.getCount(); i++) {
			// Compares each item's toString; if none matches, the selection is unchanged, and if
			// several match, the last one wins.
			if (item.equals(s.getItemAtPosition(i).toString())) s.setSelection(i);
		}
		// Runs whatever the selection posted to the main looper, so the activity's listener has
		// acted when pick returns.
		idle();
	}

	/** Moves the slider as a user's drag does, so the listener gets fromUser true. */
	static void drag(SeekBar s, int progress) {
		// The public setProgress reports fromUser false; calling the internal method by reflection
		// with fromUser true and animate false gives the listener a user change.
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, s, "setProgressInternal",
				ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
