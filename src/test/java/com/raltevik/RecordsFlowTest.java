/*
 * Drives the race results screen, login, the screen that saves records under a car model, and the
 * My records list. results() builds the TestResultActivity intent from one fixed record. The tests
 * chain screens by taking each started intent from a shadow and feeding answers back with
 * receiveResult, so the order of starting and reading matters. Users and saved times are created
 * through Host, and saved records are read back with Network.get on the personRecords query.
 * levelOf renders a single MyRecordsAdapter row to learn which level badge a given time maps to.
 */
package com.raltevik;

import static com.raltevik.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltevik.service.MyApplication;
import com.raltevik.util.StringUtil;
import com.raltevik.utils.MyRecordsAdapter;
import com.raltevik.utils.Network;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Results, login, saving under a car model, and My records, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecordsFlowTest {

	/**
	 * Every test in the class shares this rule, and each test registers its own phone numbers.
	 */
	@ClassRule
	public static ApiServer server = new ApiServer();

	/**
	 * A single record for a type-100 run: spend 6.5, acceleration samples 0.2 and 0.6, and a date
	 * that the results screen shows in month-day hour:minute form.
	 */
	private static final String RECORDS = "[{\"date\":\"2026-12-01 10:05:00\",\"spend\":6.5,"
			+ "\"accArr\":[0.2,0.6],\"speedArr\":[50.0,101.0],\"timeArr\":[3.0,6.2]}]";

	/**
	 * The results screen and the save screen read the same two extras, so the save test reuses
	 * this intent and only swaps its class.
	 */
	private static Intent results() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestResultActivity.class);
		intent.putExtra("recordArr", RECORDS);
		intent.putExtra("raceDistance", 100);
		return intent;
	}

	/**
	 * Wraps one type-100 row for model 101 at the given spend in a "main" array, renders position
	 * 0 with no parent, and returns the resource id behind its level image. Ranking and percent
	 * are fixed because only the spend varies.
	 */
	private static int levelOf(double spend) throws Exception {
		JSONObject row = new JSONObject().put("carModel", new JSONObject().put("id", "101").put("name", "高尔夫"))
				.put("type", 100).put("spend", spend).put("ranking", 1).put("rankingPercent", 100);
		MyRecordsAdapter adapter = new MyRecordsAdapter(RuntimeEnvironment.getApplication(),
				new JSONObject().put("main", new JSONArray().put(row)));
		ImageView level = (ImageView) adapter.getView(0, null, null).findViewById(R.id.carModel_level_image);
		// getCreatedFromResId gives the resource the drawable was loaded from, so callers can
		// compare it with R.drawable ids.
		return shadowOf(level.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void resultsListTheRaceAndSaveAsksForALogin() {
		TestResultActivity activity = Robolectric.buildActivity(TestResultActivity.class, results()).setup().get();
		// The one record yields one row at position 0, ranked "1".
		View row = ((ListView) activity.findViewById(R.id.test_result_list_view)).getChildAt(0);
		assertEquals("1", text(row, R.id.textView_result_rank));
		assertEquals("0-100km/h：", text(row, R.id.textView_speed_title));
		assertEquals("6.500秒", text(row, R.id.textView_speed_result));
		// The average of 0.2 and 0.6 is 0.4, printed with three decimals; the maximum is 0.6.
		assertEquals("0.400", text(row, R.id.textView_average_gvalue));
		assertEquals("0.600", text(row, R.id.textView_max_gvalue));
		assertEquals("12月01日10:05", text(row, R.id.textView_test_time));

		// Called directly with a null View. With no login in the preferences, saving starts
		// LoginActivity for a result instead of saving.
		activity.saveRecords(null);
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Racing again returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which is checked by
		// masking the flag bits.
		activity.reRace(null);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		activity.goToBack(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginRefusesAWrongPasswordThenCarriesOnToTheSaveScreen() throws Exception {
		// The stored password is the MD5 of "secret" via StringUtil. Typing "secret" below
		// succeeds only if the login screen hashes its input the same way.
		Host.register("王五", "13700000001", StringUtil.stringToMD5("secret"), "440100");
		TestResultActivity results = Robolectric.buildActivity(TestResultActivity.class, results()).setup().get();
		results.saveRecords(null);
		Intent toLogin = shadowOf(results).getNextStartedActivityForResult().intent;
		// The login screen is built from the exact intent the results screen started, so its
		// extras carry through.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.login_phoneNum)).setText("13700000001");
		EditText password = (EditText) login.findViewById(R.id.login_password);

		password.setText("wrong");
		login.findViewById(R.id.button_login).performClick();
		// A wrong password sets the field's error and keeps the screen open.
		Host.waitUntil(() -> password.getError() != null);
		assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
		assertTrue(!login.isFinishing());

		password.setText("secret");
		login.findViewById(R.id.button_login).performClick();
		Host.waitUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// A successful login stores the user's city code 440100 under "local".
		assertEquals("440100", login.getSharedPreferences("System", 0).getString("local", null));
		// Delivering RESULT_OK back to the results screen is what sends it on to the save screen
		// with the same records and distance.
		shadowOf(results).receiveResult(toLogin, Activity.RESULT_OK, null);
		Intent save = shadowOf(results).getNextStartedActivity();
		assertEquals(SaveRecordChooseCarmodelViewActivity.class.getName(), save.getComponent().getClassName());
		assertEquals(1, new JSONArray(save.getStringExtra("recordArr")).length());
		assertEquals(100, save.getIntExtra("raceDistance", 0));
	}

	@Test
	public void saveStoresTheRecordsUnderTheChosenModelThenHomeOpensMyRecords() throws Exception {
		JSONObject user = Host.register("赵六", "13700000002", "x", "110100");
		// Uses the results extras but targets the save screen.
		Intent intent = results().setClass(RuntimeEnvironment.getApplication(), SaveRecordChooseCarmodelViewActivity.class);
		// A plain Activity only serves as the Context for logging in before the save screen is
		// created.
		Host.logIn(Robolectric.setupActivity(Activity.class), user);
		ActivityController<SaveRecordChooseCarmodelViewActivity> controller = Robolectric.buildActivity(
				SaveRecordChooseCarmodelViewActivity.class, intent).setup();
		SaveRecordChooseCarmodelViewActivity save = controller.get();
		// The user's own model and its picture load after setup, and both are awaited before
		// anything is picked.
		Host.waitUntil(() -> text(save.getWindow().getDecorView(), R.id.myCarModelLable).equals("高尔夫")
				&& ((ImageView) save.findViewById(R.id.myCarModelImage)).getDrawable() != null);

		save.findViewById(R.id.choosenCarModelBtn).performClick();
		// The pause and resume around the pick follow a real trip to the picker and back, so the
		// save screen takes up the choice when it resumes.
		controller.pause();
		Host.pickCarModel(save, 1, 0);
		controller.resume();
		// After resuming, the button names the picked 卡罗拉 and its tick is visible.
		assertEquals("卡罗拉", text(save.getWindow().getDecorView(), R.id.choosenCarModelBtn));
		assertEquals(View.VISIBLE, save.findViewById(R.id.isChoosenOtherCarModelImage).getVisibility());

		// Tapping the own model moves the tick there, so this first save goes under the user's own
		// model.
		save.findViewById(R.id.myCarModelLayout).performClick();
		assertEquals(View.VISIBLE, save.findViewById(R.id.isChoosenMyCarModelImage).getVisibility());
		save.saveRecords(null);
		Host.waitUntil(() -> shadowOf(save).peekNextStartedActivity() != null);
		Intent home = shadowOf(save).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		JSONObject records = Network.get(Host.API + "personRecords?userId=" + user.getString("id"));
		// The saved data shows two entries under "main" and none under "other".
		assertEquals(2, records.getJSONArray("main").length());
		assertEquals(0, records.getJSONArray("other").length());

		// The next save screen opens with that pick still held; it stays chosen after the own model loads.
		SaveRecordChooseCarmodelViewActivity next = Robolectric.buildActivity(SaveRecordChooseCarmodelViewActivity.class, intent).setup().get();
		Host.waitUntil(() -> text(next.getWindow().getDecorView(), R.id.myCarModelLable).equals("高尔夫"));
		assertEquals(View.VISIBLE, next.findViewById(R.id.isChoosenOtherCarModelImage).getVisibility());
		next.saveRecords(null);
		Host.waitUntil(() -> shadowOf(next).peekNextStartedActivity() != null);
		records = Network.get(Host.API + "personRecords?userId=" + user.getString("id"));
		// The second save went under the held pick, so "other" now names 卡罗拉.
		assertEquals("卡罗拉", records.getJSONArray("other").getJSONObject(0).getJSONObject("carModel").getString("name"));

		// MainActivity is built from the home intent the save screen started. It opens My records
		// right away and clears the application's flag, so the redirect happens only once.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
		assertEquals(MyRecordsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!((MyApplication) main.getApplication()).getIsGoOpenMyRecords());
	}

	@Test
	public void myRecordsListTheOwnModelFirstWithBestTimeRankAndLevel() throws Exception {
		JSONObject user = Host.register("孙七", "13700000003", "x", "310100");
		// The user saves 6 for model 101 at type 100 and 3.25 for model 202 at type 50. Another
		// user's 7.5 on model 101 leaves this user ranked 1 and beating 100%.
		Host.save(user, "101", "高尔夫", 100, 6);
		Host.save(user, "202", "卡罗拉", 50, 3.25);
		Host.save(Host.register("周八", "13700000004", "x", "110100"), "101", "高尔夫", 100, 7.5);
		Host.logIn(Robolectric.setupActivity(Activity.class), user);

		MyRecordsActivity records = Robolectric.setupActivity(MyRecordsActivity.class);
		ListView list = (ListView) records.findViewById(R.id.listView);
		// A count of 4 matches a header row and a record row for each of the two models, as the
		// checks below read them. Only the first three children need to be laid out.
		Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.getChildCount() >= 3);
		View model = list.getChildAt(0);
		assertEquals("默认车型", text(model, R.id.typeLable));
		assertEquals("高尔夫", text(model, R.id.carModelLable));
		// The best time of 6 is printed as 6.000.
		assertEquals("0-100km/h最好成绩：6.000秒", text(model, R.id.carModel_record_lable));
		assertEquals("击败100%对手 排名1", text(model, R.id.carModel_rate_lable));
		View record = list.getChildAt(1);
		assertEquals(View.GONE, record.findViewById(R.id.indexLayout).getVisibility());
		assertEquals("0-100km/h：", text(record, R.id.recordRaceDistanceLable));
		assertEquals("12月1日10:05", text(record, R.id.recordDateLable));
		assertEquals("6.000秒", text(record, R.id.recordSpendLable));
		assertEquals("其他车型", text(list.getChildAt(2), R.id.typeLable));
		// The other model's best-time label is INVISIBLE rather than GONE, so its space in the row
		// is kept.
		assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.carModel_record_lable).getVisibility());
	}

	@Test
	public void levelBadgesFollowTheTimeThresholds() throws Exception {
		// The values 3.99 and 4.0 pin the first boundary: a time of exactly 4.0 already counts as
		// level 2. The remaining values each sample one higher level.
		assertEquals(R.drawable.my_result_1_input, levelOf(3.99));
		assertEquals(R.drawable.my_result_2_input, levelOf(4.0));
		assertEquals(R.drawable.my_result_3_input, levelOf(7.0));
		assertEquals(R.drawable.my_result_4_input, levelOf(9.0));
		assertEquals(R.drawable.my_result_5_input, levelOf(15.0));
	}
}
