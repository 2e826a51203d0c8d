/*
 * Robolectric tests click the settings as a user would, find the SeekBar inside the sensitivity
 * dialog and check how moving it, OK and cancel affect ScreenshotData.SENSITIVITY and the stored
 * value. click, idle and bar are static so ScreenshotServiceTest can reuse them.
 */
package com.android.john;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotSettingTest {

	ScreenshotSetting activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(ScreenshotSetting.class).setup().get();
	}

	/** clicks the setting at position as a finger would; returns the dialog it opens, if any */
	static Dialog click(ScreenshotSetting activity, int position) {
		ListView list = activity.getListView();
		// getView builds the row, and performItemClick sends it through the list's click handling
		// with the position also passed as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	static void idle() {
		// Advances the main looper's clock by one second and runs everything due by then, so
		// dialogs opened by a click are showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static SeekBar bar(View view) {
		if (view instanceof SeekBar)
			return (SeekBar) view;
		SeekBar found = null;
		// Depth-first search that stops at the first SeekBar and returns null when the tree has
		// none.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = bar(((ViewGroup) view).getChildAt(i));
		return found;
	}

	@Test
	public void listsTheFourSettings() {
		assertEquals(4, activity.getListView().getAdapter().getCount());
	}

	@Test
	public void sensitivityBarSetsLiveValueAndOkSavesIt() {
		SeekBar seek = bar(click(activity, 3).getWindow().getDecorView());
		// Progress 5 reads as 10 and progress 50 as 50, so the live value does not go below 10
		// here.
		assertEquals(90, seek.getMax());
		seek.setProgress(5);
		assertEquals(10, ScreenshotData.SENSITIVITY);
		seek.setProgress(50);
		assertEquals(50, ScreenshotData.SENSITIVITY);
		// button1 is the positive button; after it saves 50, a freshly opened dialog starts at 50.
		click(activity, 3).findViewById(android.R.id.button1).performClick();
		idle();
		assertEquals(50, bar(click(activity, 3).getWindow().getDecorView()).getProgress());
	}

	@Test
	public void cancelWithNothingSavedSetsTwenty() {
		Dialog dialog = click(activity, 3);
		bar(dialog.getWindow().getDecorView()).setProgress(50);
		// Cancel with no stored value puts the live value back to 20, even though the bar was
		// moved to 50.
		dialog.cancel();
		idle();
		assertEquals(20, ScreenshotData.SENSITIVITY);
	}
}
