/*
 * Collects a new user's nickname, phone number, password, city, car model and picture, and posts
 * them to a register endpoint. City and car model come back from child screens through
 * onActivityResult with request codes 3 and 2. A picture comes from the gallery (98), the camera
 * (99) or the Crop picker, then goes through a system crop (100). The cropped picture, like a
 * chosen car model image, becomes the left drawable of button_carImage, and upload_click sends
 * whatever drawable is there last. Form values sit in static fields, so they outlive one instance
 * of the activity; on success the returned user record is saved to the "System" preferences.
 */
package com.raltevik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.raltevik.service.MyApplication;
import com.raltevik.util.FormatTools;
import com.raltevik.util.MyActivity;
import com.raltevik.util.StringUtil;
import com.raltevik.utils.DensityUtil;
import com.raltevik.utils.Network;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyActivity {

	private EditText mPasswordView;
	/**
	 * Static, so the chosen city persists while the process lives and onCreate can put it back on
	 * the city button after the activity is recreated.
	 */
	private static String city_name = null;
	private static String username = null;
	private static String phoneNum = null;
	private static String password = null;
	private static String cityId = null;
	private static String carModelId = null;
	private static String carModelName = null;
	/**
	 * Built once at class load from the external storage root; the camera output, the saved car
	 * model bitmap and the downloaded head image all use this same file.
	 */
	private static final String headerFilePath = Environment.getExternalStorageDirectory() + "/raltevik/userHeader.jpg";
	private final static File headerDir = new File(Environment.getExternalStorageDirectory() + "/raltevik/");
	private final static File headerFile = new File(headerFilePath);
	/**
	 * Sent by UserRegisterTask as a plain form value joined with "userHeader", not as file
	 * content.
	 */
	private static String picPath ="/raltevik/";
	private Button button_brands;
	private Button button_carImage;
	private boolean isFromLogin = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, or those calls return null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		button_carImage = (Button) findViewById(R.id.button_car_model);
		button_brands = (Button) findViewById(R.id.button_Brands);
        // mkdir creates only the last directory level and its result is ignored, so saveBitmap and
        // the camera can still fail later if the folder is missing.
        if(!headerDir.exists()){
			headerDir.mkdir();
		}
		Intent intent = this.getIntent();
		// Both car model fields are overwritten from the launching intent on every create, so a
		// caller that passes no extras resets them to null.
		carModelName = intent.getStringExtra("carModelName");
		carModelId = intent.getStringExtra("carModelId");
		isFromLogin = intent.getBooleanExtra("isFromLogin", false);
		if (carModelName != null) {
			button_brands.setText(carModelName);
		}
		if (city_name != null) {
			Button button = (Button) findViewById(R.id.button_city);
			button.setText(city_name);
		}
		mPasswordView = (EditText) findViewById(R.id.register_password);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Settings is consumed without any action; other items go to the superclass.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The result comes back under request code 3 and is used only when resultCode is 1, with
	 * "city" and "cityId" extras.
	 */
	public void ToCityLocation(View v) {

		Intent intent = new Intent();
		intent.setClass(this, CityLocationActivity.class);
		startActivityForResult(intent, 3);

	}

	/**
	 * Finishes this screen so Back from MainActivity does not return to the form.
	 */
	public void backToMain(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();

	}

	/**
	 * The chosen model is not in the result intent; onActivityResult reads it from MyApplication
	 * under request code 2.
	 */
	public void ToBrands(View v){
		Intent intent = new Intent();
		intent.setClass(this, ManufactureListActivity.class);
		startActivityForResult(intent, 2);
	}



	/**
	 * The request-code checks form separate if blocks, so each result runs only the branch for its
	 * own code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 98 && resultCode == Activity.RESULT_OK){

			startPhotoZoom(data.getData());

		} else if (requestCode == 99 && resultCode == Activity.RESULT_OK){

			// The camera wrote its full image into headerFile through EXTRA_OUTPUT and returns no
			// data, so the crop reads from that file.
			startPhotoZoom(Uri.fromFile(headerFile));

		} else if (requestCode == 100){
			// Handled whatever the result code is; a cancelled crop brings no data and is skipped.
			if (data != null) {
				setPicToView(data);
			}
		}
		//所在城市
		if (requestCode == 3) {
			if (resultCode == 1) {
				city_name = data.getStringExtra("city");
				cityId = data.getStringExtra("cityId");
				Button button = (Button) findViewById(R.id.button_city);
				button.setText(city_name);
			}
		}
		//车型选择
		if(requestCode==2){
			if (resultCode == 1) {
				MyApplication application = (MyApplication) getApplication();
				Drawable carModelDrawable = application.getChooseCarModelDrawable();
				if(carModelDrawable!=null){
					//计算像素
					int tmpWidth = DensityUtil.dip2px(this, 80);
					int tmpHeight = DensityUtil.dip2px(this, 60);
					// setCompoundDrawables draws only drawables that already have bounds, so
					// without this the icon would not appear.
					carModelDrawable.setBounds(0, 0, tmpWidth , tmpHeight);
					button_carImage.setCompoundDrawables(carModelDrawable,null,null,null);
					button_brands.setText(application.getChooseCarModel().getName());
					carModelId = application.getChooseCarModel().getId();
					carModelName = application.getChooseCarModel().getName();
					//传递drawable到其他的activity中，须拿到bitmap
					BitmapDrawable bd = (BitmapDrawable) carModelDrawable;
					Bitmap bm = bd.getBitmap();
					saveBitmap(bm);
					// Cleared so a later return from the brand list does not reuse this drawable.
					application.setChooseCarModelDrawable(null);

				}

			}
		}

		// Crop.pickImage in ChangeCarModel returns here; the picked image goes through the same
		// crop step as the gallery path.
		if (requestCode == Crop.REQUEST_PICK){
			if (resultCode == Activity.RESULT_OK) {
				Uri photoUri = data.getData();
				Log.e("uri", photoUri.toString());
				startPhotoZoom(photoUri);
			}
		}
	}




	public void ChangeCarModel(View v) {
		Crop.pickImage(this);
	}

	public void Register(View v) throws Exception {

		EditText usernameView = (EditText) findViewById(R.id.register_nickname);
		EditText phoneNumView = (EditText) findViewById(R.id.register_phoneNum);
		EditText passwordView = (EditText) findViewById(R.id.register_password);

		// getText().toString() never returns null, so for these three only the emptiness checks
		// below can fail.
		username = usernameView.getText().toString();
		phoneNum = phoneNumView.getText().toString();
		password = passwordView.getText().toString();

		// All seven values must be non-null and non-empty; for example, a city chosen with no car
		// model leaves carModelId null and shows the dialog. Whitespace-only input passes.
		if (city_name != null && username != null && password != null
				&& cityId != null && carModelId != null
				&& carModelName != null && phoneNum !=null
				&& !city_name.equalsIgnoreCase("") &&!username.equalsIgnoreCase("")
				&& !password.equalsIgnoreCase("")  && !cityId.equalsIgnoreCase("")
				&& !carModelId.equalsIgnoreCase("") && !carModelName.equalsIgnoreCase("") && !phoneNum.equalsIgnoreCase("")) {

			upload_click(null);

		} else {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("注册时参数不能为空")
					.setPositiveButton("知道了",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}

	}

	private void saveBitmap(Bitmap bm) {


		// The old file is deleted and recreated so the JPEG replaces it rather than adding to it.
		if(headerFile.exists()){
			headerFile.delete();
		}

		try {

			headerFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		FileOutputStream fOut = null;
		try {
			// If the stream cannot be opened the method returns without writing, leaving the empty
			// file made above.
			fOut = new FileOutputStream(headerFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}


		  // The boolean result of compress is ignored, so a failed encode still flushes and closes
		  // normally.
		  bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);//定义格式、压缩为100%
		  try {
			fOut.flush();
			  fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void showPickImageLayout(View v) {
		// Overlay that holds the gallery and camera choices; hiding it with INVISIBLE keeps its
		// layout space.
		RelativeLayout mRelativeLayout = (RelativeLayout)findViewById(R.id.pickImageLayout);
		mRelativeLayout.setVisibility(View.VISIBLE);
	}

	public void hidePickImageLayout(View v) {
		RelativeLayout mRelativeLayout = (RelativeLayout)findViewById(R.id.pickImageLayout);
		mRelativeLayout.setVisibility(View.INVISIBLE);
	}

	public void pickFromPhoto(View v) {
		hidePickImageLayout(v);
		Intent pickIntent = new Intent(Intent.ACTION_PICK,null);
		pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(pickIntent, 98);
	}

	public void pickFromCam(View v) {
		hidePickImageLayout(v);
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes to headerFile instead of returning a thumbnail; request code 99 then
		// crops that file.
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(headerFile));
		startActivityForResult(captureIntent, 99);
	}



	/**
	 * Asks for a square 1:1 crop scaled to 160 by 160, and return-data makes the bitmap come back
	 * in the "data" extra handled by setPicToView under code 100.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 100);
	}

	private void setPicToView(Intent picdata) {

		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Log.i("RegisterActivity","setPicToView");
			// The bitmap is read from the "data" extra set by the crop request in startPhotoZoom.
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			//计算像素
			int tmpWidth = DensityUtil.dip2px(this, 80);
			int tmpHeight = DensityUtil.dip2px(this, 80);
			drawable.setBounds(0, 0, tmpWidth, tmpHeight);
			// Same button as button_carImage, so the cropped picture replaces any car model image
			// and is what upload_click sends.
			Button button = (Button) findViewById(R.id.button_car_model);
			button.setCompoundDrawables(drawable, null, null, null);
		}

	}

	// 上传文件至Server的方法

	public void upload_click(View view) throws Exception{
		// Index 0 is the left compound drawable, set either by the crop result or by the car model
		// result.
		Drawable drawable = button_carImage.getCompoundDrawables()[0];
		FormatTools ft = FormatTools.getInstance();
		InputStream is = ft.Drawable2InputStream(drawable);


		RequestParams params = new RequestParams();
		String path = "http://api.carapp.example/V2/register";
		AsyncHttpClient client = new AsyncHttpClient();
		// The picture goes up as a multipart part named userHeadFile with the file name
		// userHeader.jpg.
		params.put("userHeadFile", is, "userHeader.jpg");
		params.put("u", username);
		// The password is passed through StringUtil.stringToMD5 before sending; the other fields
		// go as entered.
		params.put("s", StringUtil.stringToMD5(password));
		params.put("c", cityId);
		params.put("cm", carModelId);
		params.put("pn", phoneNum);
		client.post(
				path,
				params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							Log.i("Register","onSuccess:"+statusCode);
							JSONObject json = new JSONObject(new String(responseBody));
							// Code 0 is the success case; every other code shows the server's
							// "message".
							if(json.getInt("code")==0) {
								JSONObject userJson = json.getJSONObject("data");
								//将用户信息放到本地(需要的用处：判断用户是否登录过，用户ID)
								SharedPreferences sp = getSharedPreferences("System", Context.MODE_PRIVATE);
								SharedPreferences.Editor localEditor = sp.edit();
								// Each getString throws JSONException when its key is missing, and
								// that happens before commit, so a partial record is never saved
								// and the generic failure toast shows.
								localEditor.putString("id", userJson.getString("id"));
								localEditor.putString("name", userJson.getString("name"));
								localEditor.putString("headUrl", userJson.getString("headUrl"));
								localEditor.putString("phoneNum", userJson.getString("phoneNum"));
								localEditor.putString("password", userJson.getString("password"));
								localEditor.putString("local", userJson.getString("local"));
								localEditor.putString("createTime", userJson.getString("createTime"));
								localEditor.putString("status", userJson.getString("status"));
								localEditor.putBoolean("islogin", true);
								localEditor.commit();
								//将头像文件下载下来
								if (headerFile.exists()) {
									headerFile.delete();
								}
								try {

									if (!headerDir.exists()) {
										headerDir.mkdir();
									}
									headerFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}

								// 主线程上不能访问网络，头像在后台线程下载
								final String headUrl = userJson.getString("headUrl");
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											URL url = new URL(headUrl);
											HttpURLConnection conn = (HttpURLConnection) url.openConnection();
											conn.setConnectTimeout(5000);
											conn.setRequestMethod("GET");
											conn.setDoInput(true);
											if (conn.getResponseCode() == 200) {
												// try-with-resources closes both streams even when a
												// read or write throws.
												try (InputStream is = conn.getInputStream();
														FileOutputStream fos = new FileOutputStream(headerFile)) {
													byte[] buffer = new byte[1024];
													int len;
													while ((len = is.read(buffer)) != -1) {
														fos.write(buffer, 0, len);
													}
												}
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}).start();

								Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();

								// The incoming intent is reused as the result with isRegister set
								// to true, so the caller gets back its own extras plus the flag.
								Intent intent = RegisterActivity.this.getIntent();
								Bundle bundle = new Bundle();
								bundle.putBoolean("isRegister", true);
								intent.putExtras(bundle);
								RegisterActivity.this.setResult(RESULT_OK, intent);
								RegisterActivity.this.finish();
							}else {
								// If "message" is absent, the JSONException falls to the generic
								// failure toast below.
								Toast.makeText(RegisterActivity.this, "注册失败:"+json.getString("message"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(RegisterActivity.this, "注册失败:请稍后再试", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// Network errors and non-success HTTP statuses end here, with no retry.
						Toast.makeText(RegisterActivity.this, "注册失败:请稍后再试", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Alternative path that posts through Network.postWithMP on a background thread; params[0] is
	 * the URL passed to execute.
	 */
	public class UserRegisterTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			try {

				List<NameValuePair> postParamsList = new ArrayList<NameValuePair>();
				// Reads the outer static fields, which Register must have filled first.
				postParamsList.add(new BasicNameValuePair("u", username));
				// Unlike upload_click, this sends the password as typed and sends no phone number.
				postParamsList.add(new BasicNameValuePair("s", password));
				postParamsList.add(new BasicNameValuePair("c", cityId));
				postParamsList.add(new BasicNameValuePair("cm", carModelId));
				postParamsList.add(new BasicNameValuePair("userHeadFile", picPath+"userHeader"));

				String stringResult = Network.postWithMP(params[0],
						postParamsList,RegisterActivity.this);
				// A null response is treated as a failed registration.
				if (stringResult == null) {
					return false;
				}
				JSONObject jsonResult = new JSONObject(stringResult);

				try {
					Log.i("loginReturn", String.valueOf(jsonResult.optInt("code")));
					if (jsonResult.getInt("code") == 0) {

						JSONObject root = jsonResult.getJSONObject("data");
						// 保存用户信息到本地
						SharedPreferences sprefs = getSharedPreferences(
								"System", MODE_PRIVATE);
						SharedPreferences.Editor editor = sprefs.edit();
						editor.putString("id", root.getString("id"));
						editor.putString("name", root.getString("name"));
						editor.putString("headUrl", root.getString("headUrl"));
						editor.putString("phoneNum", root.getString("phoneNum"));
						editor.putString("password", root.getString("password"));
						editor.putString("local", root.getString("local"));
						editor.putString("createTime",
								root.getString("createTime"));
						editor.putString("status", root.getString("status"));
						// Also stores cityName and isRegister, which the upload_click path does
						// not save.
						editor.putString("cityName", city_name);
						editor.putBoolean("islogin", true);
						editor.putBoolean("isRegister", true);
						editor.commit();
						return true;
					}
				} catch (Exception e) {
					Log.e("Register", "error", e);
					if (jsonResult == null) {
						return false;
					}
				}
			} catch (JSONException e) {
				// Parse errors of the response body end here and fall through to false.
				Log.e("login", "post", e);
			}

			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if (success) {
				Intent intent = new Intent();
				intent.putExtra("loginStatus", "sucess");
				// CLEAR_TASK takes effect only together with NEW_TASK, so both flags are added and
				// MainActivity starts with an empty back stack.
				intent.setClass(RegisterActivity.this, MainActivity.class);
				// 清空原有任务栈
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// 在新任务中启动
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();

			} else {
				new AlertDialog.Builder(RegisterActivity.this).setTitle("提示")
						.setMessage("注册出现异常，请稍后重试")
						.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				if (success) {
					RegisterActivity.this.finish();
				} else {
					// Marks the password field with the error text and moves focus to it so the
					// user can edit it again.
					mPasswordView
							.setError(getString(R.string.error_incorrect_password));
					mPasswordView.requestFocus();
				}
			}
		}
	}
}
