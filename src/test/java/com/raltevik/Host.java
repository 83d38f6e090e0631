/*
 * Static helpers for the Robolectric tests that talk to the API server. register and save put
 * users and race records on the server through the app's Network class. logIn writes the same
 * preferences a real login leaves. pickCarModel walks the brand and model screens and passes their
 * results back by hand. waitUntil runs the main looper until background answers have landed.
 */
package com.raltevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltevik.utils.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Test helper: lets background work and server answers land on the main looper, and puts users
 * and records on the server stand-in.
 */
public class Host {

	public static final String API = "http://api.carapp.example/V2/";

	/** Registers a user with the car model 101 and answers the user's data. */
	public static JSONObject register(String name, String phone, String password, String city) throws Exception {
		// A three-byte temp file is enough for the multipart head-picture upload.
		File head = File.createTempFile("head", ".jpg");
		try (FileOutputStream out = new FileOutputStream(head)) {
			out.write(new byte[]{1, 2, 3});
		}
		// The password goes up as given here, in "s". LoginActivity sends the MD5 of what the user
		// types under the same name.
		String answer = Network.postWithMP(API + "register", Arrays.asList(
				new BasicNameValuePair("u", name), new BasicNameValuePair("s", password),
				new BasicNameValuePair("c", city), new BasicNameValuePair("cm", "101"),
				new BasicNameValuePair("pn", phone),
				new BasicNameValuePair("userHeadFile", head.getPath())), null);
		// Only the "data" object is returned, the user with its id, name and local that save and
		// logIn read.
		return new JSONObject(answer).getJSONObject("data");
	}

	public static void save(JSONObject user, String carModelId, String carModelName, int type, double spend) throws Exception {
		// Posts one record, with a fixed date and the given spend, for the user's city and car
		// model. type is sent as text, for example "100".
		Network.post(API + "saveRaceRecords", Arrays.asList(
				new BasicNameValuePair("userId", user.getString("id")), new BasicNameValuePair("userName", user.getString("name")),
				new BasicNameValuePair("cityId", user.getString("local")), new BasicNameValuePair("carModelId", carModelId),
				new BasicNameValuePair("carModelName", carModelName), new BasicNameValuePair("type", "" + type),
				new BasicNameValuePair("records", "[{\"date\":\"2026-12-01 10:05:00\",\"spend\":" + spend + "}]")), null);
	}

	/** What a login leaves in the preferences. */
	public static void logIn(Activity activity, JSONObject user) throws Exception {
		SharedPreferences.Editor editor = activity.getSharedPreferences("System", 0).edit();
		// These are the eight keys LoginActivity stores. A change there must be mirrored here.
		for (String key : new String[]{"id", "name", "headUrl", "phoneNum", "password", "local", "createTime", "status"}) {
			editor.putString(key, user.getString(key));
		}
		editor.putBoolean("islogin", true).commit();
	}

	/**
	 * The user picks a car model: the brand list that the caller opened, then the brand's models.
	 * Answers the brand list's result to the caller.
	 */
	public static void pickCarModel(Activity caller, int brand, int model) throws Exception {
		// getNextStartedActivityForResult takes the brand list's start from the for-result queue.
		// The same start is also queued as a plain started activity, and the next line drops that
		// copy so later checks on the caller don't see it.
		Intent toBrands = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).getNextStartedActivity();
		ManufactureListActivity brands = Robolectric.buildActivity(ManufactureListActivity.class, toBrands).setup().get();
		ListView brandList = (ListView) brands.findViewById(R.id.listView);
		// Brands load in the background, so it waits until the wanted row exists: index 2 needs at
		// least 3 rows.
		waitUntil(() -> brandList.getChildCount() > brand);
		shadowOf(brandList).performItemClick(brand);

		Intent toModels = shadowOf(brands).getNextStartedActivityForResult().intent;
		shadowOf(brands).getNextStartedActivity();
		MotoTypeActivity models = Robolectric.buildActivity(MotoTypeActivity.class, toModels).setup().get();
		ListView modelList = (ListView) models.findViewById(R.id.listView_moto_type);
		// The rows load their pictures themselves, so it also waits for the tapped row's image
		// before clicking.
		waitUntil(() -> modelList.getChildCount() > model && ((ImageView) modelList.getChildAt(model)
				.findViewById(R.id.carModel_level_image)).getDrawable() != null);
		shadowOf(modelList).performItemClick(model);

		// Results go back innermost first. The brand list forwards the models' RESULT_OK with code
		// 1 and finishes only after this, so its result exists only then for the caller.
		shadowOf(brands).receiveResult(toModels, shadowOf(models).getResultCode(), shadowOf(models).getResultIntent());
		shadowOf(caller).receiveResult(toBrands, shadowOf(brands).getResultCode(), shadowOf(brands).getResultIntent());
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Up to 200 rounds of idle followed by a 25 ms sleep, about 5 s in all. idle runs first so
	 * results posted by background tasks count before each check.
	 */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}
}
