/*
 * Checks that the app's launch entry resolves to MainActivity running under MyApplication, then
 * clicks each home button and reads back the intent it started from the activity's shadow. The
 * race buttons must pass their distance as the "raceDistance" extra. My records goes to
 * LoginActivity until the "islogin" flag in the "System" preferences is set, and to
 * MyRecordsActivity after that, so the same button is clicked on both sides of the preference
 * write.
 */
package com.raltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.raltevik.service.MyApplication;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * As a JUnit ClassRule, one instance is applied around the whole class, not around each test.
	 */
	@ClassRule
	public static ApiServer server = new ApiServer();

	@Test
	public void launcherStartsMainWhoseButtonsOpenTheirScreens() {
		// Resolves the launcher entry declared for this package; a null result would fail on the
		// next line with a NullPointerException rather than an assertion.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.raltevik");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getApplication() instanceof MyApplication);
		ShadowActivity shadow = shadowOf(activity);

		activity.findViewById(R.id.button_race50).performClick();
		// getNextStartedActivity removes the oldest unread started intent, so each click is
		// followed by exactly one read; otherwise a later check would see an earlier intent.
		Intent race = shadow.getNextStartedActivity();
		assertEquals(DragRaceActivity.class.getName(), race.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check.
		assertEquals(50, race.getIntExtra("raceDistance", 0));
		activity.findViewById(R.id.button_race100).performClick();
		assertEquals(100, shadow.getNextStartedActivity().getIntExtra("raceDistance", 0));

		activity.findViewById(R.id.button_login).performClick();
		assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.button_my_records).performClick();
		assertEquals(LoginActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		// commit() writes synchronously, so the flag is in place before the next click reads it.
		activity.getSharedPreferences("System", 0).edit().putBoolean("islogin", true).commit();
		activity.findViewById(R.id.button_my_records).performClick();
		assertEquals(MyRecordsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
