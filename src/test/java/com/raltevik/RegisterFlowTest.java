/*
 * Walks a new user through registration: choosing a city, then a brand and model, then a picture
 * from the gallery or camera that always passes through a crop request, then submitting and
 * handing the result back to login. pickedCityAndCarModel and fill prepare a RegisterActivity.
 * Intents are taken in order from its shadow and answered with receiveResult. Other tests cover
 * refusing an empty field and a phone number used twice, and list a brand's models grouped by
 * factory. MediaStoreProvider is registered under MediaStore.AUTHORITY only in the camera test.
 */
package com.raltevik;

import static com.raltevik.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.raltevik.service.MyApplication;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A new user registers from the login screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterFlowTest {

	/**
	 * Shared by every test in the class.
	 */
	@ClassRule
	public static ApiServer server = new ApiServer();

	/** The device's media store, which files handed to the camera are scanned into. */
	public static class MediaStoreProvider extends ContentProvider {

		/**
		 * Answers every call, whatever the method, with a bundle holding one fixed content URI
		 * under EXTRA_STREAM. The other operations return null or 0.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/9"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * The crop answer carries the picture itself as a 160x160 ARGB_8888 Bitmap in the "data"
	 * extra, not as a URI.
	 */
	private static Intent cropAnswer() {
		return new Intent().putExtra("data", Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888));
	}

	/** The register screen with city and car model picked; the statics keep them for later screens. */
	private static RegisterActivity pickedCityAndCarModel(Intent intent) throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		register.findViewById(R.id.button_city).performClick();
		// Robolectric records a startActivityForResult in both shadow queues. The next line drains
		// the duplicate so that later reads see only new intents.
		Intent toCities = shadowOf(register).getNextStartedActivityForResult().intent;
		shadowOf(register).getNextStartedActivity();
		CityLocationActivity cities = Robolectric.buildActivity(CityLocationActivity.class, toCities).setup().get();
		ListView cityList = (ListView) cities.findViewById(R.id.listView);
		// Waits for more than two city rows, then clicks the third (index 2). That row is expected
		// to be 广州, whose code 440100 is later checked as "local".
		Host.waitUntil(() -> cityList.getChildCount() > 2);
		shadowOf(cityList).performItemClick(2);
		// The city screen's own result code and intent are passed back as if the system had
		// delivered them.
		shadowOf(register).receiveResult(toCities, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		assertEquals("广州", ((Button) register.findViewById(R.id.button_city)).getText().toString());

		register.findViewById(R.id.button_Brands).performClick();
		Host.pickCarModel(register, 0, 0);
		return register;
	}

	private static void fill(RegisterActivity register, String name, String phone) {
		((EditText) register.findViewById(R.id.register_nickname)).setText(name);
		((EditText) register.findViewById(R.id.register_phoneNum)).setText(phone);
		((EditText) register.findViewById(R.id.register_password)).setText("secret");
	}

	@Test
	public void aNewUserRegistersFromTheLoginScreen() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.button_register).performClick();
		Intent toRegister = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).getNextStartedActivity();
		// The login screen marks the intent it starts with isFromLogin=true.
		assertTrue(toRegister.getBooleanExtra("isFromLogin", false));
		RegisterActivity register = pickedCityAndCarModel(toRegister);
		assertEquals("高尔夫", ((Button) register.findViewById(R.id.button_Brands)).getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable, which is set once a model is
		// picked.
		assertNotNull(((Button) register.findViewById(R.id.button_car_model)).getCompoundDrawables()[0]);
		// The picked model's id "101" is stored as carModelId in the "System" preferences.
		assertEquals("101", register.getSharedPreferences("System", 0).getString("carModelId", null));

		register.findViewById(R.id.button_car_model).performClick();
		// Tapping the car model button shows the picture chooser layout.
		assertEquals(View.VISIBLE, register.findViewById(R.id.pickImageLayout).getVisibility());
		register.pickFromPhoto(null);
		Intent gallery = shadowOf(register).getNextStartedActivityForResult().intent;
		shadowOf(register).getNextStartedActivity();
		// A gallery answer holding a URI leads to a crop request started for a result.
		shadowOf(register).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(register).getNextStartedActivityForResult().intent;
		shadowOf(register).getNextStartedActivity();
		shadowOf(register).receiveResult(crop, Activity.RESULT_OK, cropAnswer());

		// The phone number with dashes is stored exactly as typed, as checked below.
		fill(register, "吴九", "136-0000-0001");
		// Called directly with a null View.
		register.Register(null);
		Host.waitUntil(register::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		SharedPreferences prefs = register.getSharedPreferences("System", 0);
		assertTrue(prefs.getBoolean("islogin", false));
		assertEquals("440100", prefs.getString("local", null));
		assertEquals("吴九", prefs.getString("name", null));
		assertEquals("136-0000-0001", prefs.getString("phoneNum", null));

		// Handing the register result to login makes login finish with RESULT_OK as well.
		shadowOf(login).receiveResult(toRegister, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void anEmptyFieldIsRefusedAndAPhoneRegisteredTwiceFails() throws Exception {
		RegisterActivity register = pickedCityAndCarModel(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		// An empty nickname shows an alert dialog with this message.
		fill(register, "", "13600000002");
		register.Register(null);
		assertEquals("注册时参数不能为空", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

		fill(register, "郑十", "13600000002");
		register.Register(null);
		// The first registration with this phone number has to succeed before the duplicate
		// attempt.
		Host.waitUntil(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
		// A fresh register screen, with city and model picked again, submits the same phone
		// number.
		RegisterActivity again = pickedCityAndCarModel(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		fill(again, "郑十", "13600000002");
		again.Register(null);
		// Waits for a toast starting with 注册失败 and then checks the full message. The screen stays
		// open.
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("注册失败"));
		assertEquals("注册失败:该手机号已注册", ShadowToast.getTextOfLatestToast());
		assertTrue(!again.isFinishing());
	}

	@Test
	public void cameraAndCropPickerPicturesGoThroughTheCropStep() throws Exception {
		// Calls through the content resolver to the media store authority now reach
		// MediaStoreProvider.
		Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		register.pickFromPhoto(null);
		Intent gallery = shadowOf(register).getNextStartedActivityForResult().intent;
		shadowOf(register).getNextStartedActivity();
		// A cancelled gallery pick starts nothing, so the peek returns null.
		shadowOf(register).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(register).peekNextStartedActivity());

		register.pickFromCam(null);
		Intent camera = shadowOf(register).getNextStartedActivityForResult().intent;
		shadowOf(register).getNextStartedActivity();
		// Even with a null data intent, an OK answer from the camera leads to an intent with the
		// crop action.
		shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("com.android.camera.action.CROP", shadowOf(register).getNextStartedActivity().getAction());

		register.findViewById(R.id.button_car_model).performClick();
		// ChangeCarModel, called once the chooser is shown, opens a picker. The URI it answers
		// with becomes the crop intent's data unchanged.
		register.ChangeCarModel(null);
		Intent picker = shadowOf(register).getNextStartedActivityForResult().intent;
		shadowOf(register).getNextStartedActivity();
		shadowOf(register).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/2")));
		Intent crop = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.parse("content://media/2"), crop.getData());
	}

	@Test
	public void theCarModelsOfABrandAreGroupedByFactoryInTitleOrder() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MotoTypeActivity.class).putExtra("brandId", "2");
		MotoTypeActivity models = Robolectric.buildActivity(MotoTypeActivity.class, intent).setup().get();
		ListView list = (ListView) models.findViewById(R.id.listView_moto_type);
		// Three rows for brand "2". The second row shares the first row's factory, so its catalog
		// header is GONE.
		Host.waitUntil(() -> list.getChildCount() == 3);
		assertEquals("一汽丰田", text(list.getChildAt(0), R.id.catalog));
		assertEquals("卡罗拉", text(list.getChildAt(0), R.id.title));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.catalog).getVisibility());
		assertEquals("RAV4", text(list.getChildAt(1), R.id.title));
		assertEquals("广汽丰田", text(list.getChildAt(2), R.id.catalog));
		assertEquals("凯美瑞", text(list.getChildAt(2), R.id.title));

		// Waits until the third row's level image is set before clicking that row.
		Host.waitUntil(() -> ((ImageView) list.getChildAt(2).findViewById(R.id.carModel_level_image)).getDrawable() != null);
		shadowOf(list).performItemClick(2);
		// Clicking row 2 stores model id 201 on the application and sets RESULT_OK.
		assertEquals("201", ((MyApplication) models.getApplication()).getChooseCarModel().getId());
		assertEquals(Activity.RESULT_OK, shadowOf(models).getResultCode());
	}
}
