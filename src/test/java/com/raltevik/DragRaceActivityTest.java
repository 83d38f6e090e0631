/*
 * Robolectric tests that drive DragRaceActivity with simulated GPS fixes, sensor events and
 * clicks, and check its texts, its recorded list and the result screen it opens. open builds the
 * activity and must run first, because the other helpers use its controller, activity and
 * sensorManager fields. fix, sensor and accel feed input; start walks the countdown; sprint and
 * rearm make and undo a run. Runs are timed with real Thread.sleep calls.
 */
package com.raltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class DragRaceActivityTest {

	private LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.LOCATION_SERVICE);
	private SensorManager sensorManager;
	private ActivityController<DragRaceActivity> controller;
	private DragRaceActivity activity;
	/**
	 * Each fix adds 1000 ms, so fix times strictly increase: the first is at 1001000 ms. The
	 * elapsed-realtime value is the same instant in nanoseconds.
	 */
	private long fixTime = 1000000;

	private DragRaceActivity open(int raceDistance) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DragRaceActivity.class);
		intent.putExtra("raceDistance", raceDistance);
		controller = Robolectric.buildActivity(DragRaceActivity.class, intent);
		sensorManager = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		// The sensors are added before setup(), which runs the activity's start-up lifecycle. That
		// way they exist when the activity looks them up, and getDefaultSensor in sensor() finds
		// the same ones.
		for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE}) {
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
		}
		activity = controller.setup().get();
		return activity;
	}

	private void fix(double latitude, float speed, int satellites) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(120.0);
		location.setSpeed(speed);
		fixTime += 1000;
		location.setTime(fixTime);
		location.setElapsedRealtimeNanos(fixTime * 1000000);
		Bundle extras = new Bundle();
		// The satellite count travels in the extras. 8 lets a race start, and 7 is refused in
		// startIsRefusedWithGpsOffOrWithoutAGoodFix.
		extras.putInt("satellites", satellites);
		location.setExtras(extras);
		shadowOf(locationManager).simulateLocation(location);
		// idle runs the posted location callback before the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void sensor(int type, float x, float y, float z) {
		Sensor sensor = sensorManager.getDefaultSensor(type);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[]{x, y, z}).build(), sensor);
	}

	private void accel(float y) {
		// x stays 0 and z stays at gravity, 9.8. Only y changes between calls.
		sensor(Sensor.TYPE_ACCELEROMETER, 0, y, 9.8f);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String dialogTitle() {
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		return dialog.getTitle().toString();
	}

	/** Start button, then the countdown: the resting samples of its last seconds make the baseline. */
	private void start() {
		activity.findViewById(R.id.beginAndStopBtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.guideLayout).getVisibility());
		// Expected guide step after each second: seconds 1–4 show step 1, 5–6 step 2, 7 step 3.
		// The eighth second has no check and ends the countdown.
		int[] steps = {R.id.guideStep1Layout, R.id.guideStep1Layout, R.id.guideStep1Layout, R.id.guideStep1Layout,
				R.id.guideStep2Layout, R.id.guideStep2Layout, R.id.guideStep3Layout};
		for (int second = 0; second < 8; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (second < steps.length) {
				assertEquals(View.VISIBLE, activity.findViewById(steps[second]).getVisibility());
			}
			accel(0);
		}
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.guideLayout).getVisibility());
		assertEquals("5", text(R.id.timerText));
	}

	/** A run that passes 100 km/h: the trigger sample, then a strong one after a moment. */
	private void sprint(long millis, float acceleration) throws InterruptedException {
		accel(1);
		// "测试中" means testing: a y of 1 has started the run.
		assertEquals("测试中", text(R.id.successLayoutTitle));
		// A real sleep, because the run's time follows real elapsed time. A 50 ms wait gives a
		// time under one second.
		Thread.sleep(millis);
		accel(acceleration);
	}

	private void rearm() {
		accel(0);
		// A y of 0 and two still fixes with 8 satellites bring the race back to "测试准备" (ready).
		fix(30.0, 0, 8);
		fix(30.0, 0, 8);
		assertEquals("测试准备", text(R.id.successLayoutTitle));
	}

	@Test
	public void recordedRunFromStartButtonToListRow() throws Exception {
		open(100);
		fix(30.0, 0, 8);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.waitImageView).getVisibility());
		start();
		// "停止" (stop) replaces the start label once the countdown is over.
		assertEquals("停止", text(R.id.beginAndStopBtn));
		accel(1);
		// A moving fix, speed 20, during the run is what makes this a success. The same sprint
		// without it is cancelled in the next test.
		fix(30.0001, 20, 8);
		Thread.sleep(50);
		accel(1000);

		assertEquals("成功", text(R.id.successLayoutTitle));
		assertEquals("1", text(R.id.recordCount));
		ListView list = (ListView) activity.findViewById(R.id.listView);
		shadowOf(Looper.getMainLooper()).idle();
		String row = ((TextView) list.getChildAt(0).findViewById(R.id.table_title_right)).getText().toString();
		// Three decimals and "秒" (seconds), for example "0.052秒" after the 50 ms wait.
		assertTrue(row, row.matches("0\\.\\d{3}秒"));

		// With one record, stop opens TestResultActivity and hands over the distance and the
		// records as JSON.
		activity.findViewById(R.id.beginAndStopBtn).performClick();
		Intent results = shadowOf(activity).getNextStartedActivity();
		assertEquals(TestResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals(100, results.getIntExtra("raceDistance", 0));
		assertEquals(1, new JSONArray(results.getStringExtra("recordArr")).length());
	}

	@Test
	public void startIsRefusedWithGpsOffOrWithoutAGoodFix() {
		open(50);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity.findViewById(R.id.beginAndStopBtn).performClick();
		// "请打开GPS" asks the user to turn on GPS. The button keeps its "开始" (start) label.
		assertEquals("请打开GPS", dialogTitle());
		assertEquals("开始", text(R.id.beginAndStopBtn));

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fix(30.0, 0, 7);
		activity.findViewById(R.id.beginAndStopBtn).performClick();
		// With 7 satellites the answer is "信号不足、请稍后重试" (signal too weak, try later), and the
		// countdown never shows.
		assertEquals("信号不足、请稍后重试", dialogTitle());
		assertEquals("开始", text(R.id.beginAndStopBtn));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.guideLayout).getVisibility());
	}

	@Test
	public void unmovedTurnedAndSlowedRunsAreCancelledAndTheRaceReArms() throws Exception {
		open(100);
		fix(30.0, 0, 8);
		start();

		sprint(50, 1000);
		// With no moving fix, the run is cancelled as "非车内正常测试" (not a normal in-car test).
		assertEquals("非车内正常测试", text(R.id.errorLayoutMessage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.errorLayout).getVisibility());
		rearm();

		// After a pause and resume, sensor events still reach the race.
		controller.pause().resume();
		accel(1);
		// A gyroscope x of 7 during a run cancels it as "测试中有转弯" (turned during the test).
		sensor(Sensor.TYPE_GYROSCOPE, 7, 0, 0);
		assertEquals("测试中有转弯", text(R.id.errorLayoutMessage));
		rearm();

		sprint(20, 500);
		Thread.sleep(20);
		// A strong negative y after a fast start cancels the run as "测试中有减速" (slowed during the
		// test), and no record is kept.
		accel(-100);
		assertEquals("测试中有减速", text(R.id.errorLayoutMessage));
		assertEquals("0", text(R.id.recordCount));

		activity.findViewById(R.id.beginAndStopBtn).performClick();
		// With no records, stop closes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCancelledCountdownLeavesNothingInTheNextBaseline() {
		open(100);
		fix(30.0, 0, 8);
		activity.findViewById(R.id.beginAndStopBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.guideStep2Layout).getVisibility());
		// A large sample arrives mid-countdown, and then the countdown is cancelled.
		accel(5);
		activity.cancelStart(null);
		assertEquals("开始", text(R.id.beginAndStopBtn));

		start();
		// After a fresh countdown of resting samples, 0.3 must stay below what starts a run. In
		// sprint, 1 is enough to start one.
		accel(0.3f);
		assertEquals("测试准备", text(R.id.successLayoutTitle));
	}

	@Test
	public void aRunOfFourToFiveSecondsIsScaledByItsBand() throws Exception {
		open(100);
		fix(30.0, 0, 8);
		start();
		accel(1);
		fix(30.001, 20, 8);
		// 4100 ms puts the run's time in the 4 to 5 s band.
		Thread.sleep(4100);
		accel(10);
		activity.findViewById(R.id.beginAndStopBtn).performClick();

		JSONObject record = new JSONArray(shadowOf(activity).getNextStartedActivity().getStringExtra("recordArr"))
				.getJSONObject(0);
		JSONArray times = record.getJSONArray("timeArr");
		double time = times.getDouble(times.length() - 1);
		assertTrue(time >= 4 && time < 5);
		// In this band, spend is the last time × 1.02. For example, 4.1 s gives 4.182.
		assertEquals(time * 1.02, record.getDouble("spend"), 1e-9);
	}
}
