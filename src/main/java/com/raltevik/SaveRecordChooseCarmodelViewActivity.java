/*
 * Lets a signed-in user choose which car model a set of race records is saved under, then posts
 * the records to the server. onCreate copies the login fields from the "System" preferences and
 * starts a background fetch of the model tied to the user id. That fetch fills the own-model label
 * and image, and it becomes the selection while the own-model check mark shows. A model picked in
 * another screen is read from the application object in onResume and onActivityResult, and it
 * replaces the selection. On a successful post the app returns to MainActivity.
 */
package com.raltevik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltevik.service.MyApplication;
import com.raltevik.util.MyActivity;
import com.raltevik.utils.LoginUserInfo;
import com.raltevik.utils.Network;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveRecordChooseCarmodelViewActivity extends MyActivity {

    private Intent intent;
    /**
     * Parsed from the "recordArr" string extra on each onResume and sent unchanged as the
     * "records" form parameter.
     */
    private JSONArray recordArr;
    /**
     * Sent as the "type" parameter; it is 50 when the launching intent carries no "raceDistance"
     * extra.
     */
    private int raceDistance;
    private MyApplication application;
    private LoginUserInfo userInfo;

    private ImageView myCarModelImage;
    private TextView myCarModelLable;

    private ImageView choosenCarModelImage;
    private Button choosenCarModelBtn;
    private RelativeLayout choosenCarModelLayout;

    private ImageView isChoosenMyCarModelImage;
    private ImageView isChoosenOtherCarModelImage;

    /**
     * The selection that saveRecords posts. It holds 0 and null until the fetched own model or an
     * application-held pick is copied in.
     */
    private int choosenCarModelId;
    private String choosenCarModelName;

    /**
     * Filled only by the fetch's onPostExecute, so these stay 0 and null until the request returns
     * usable JSON.
     */
    private int myCarModelId;
    private String myCarModelName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_record_choose_carmodel_view);
        application = (MyApplication) getApplication();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // getIntent returns the launching intent, so each resume re-parses the same records and
        // distance.
        intent = getIntent();
        try {
            recordArr = new JSONArray(intent.getStringExtra("recordArr"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        raceDistance = intent.getIntExtra("raceDistance", 50);

        application = (MyApplication) getApplication();
        // A non-null drawable on the application object counts as a model picked elsewhere. It
        // moves the check mark to the other-model row and overrides the own model.
        Drawable carModelDrawable = application.getChooseCarModelDrawable();
        if (carModelDrawable != null) {
            choosenCarModelLayout.setVisibility(View.VISIBLE);
            choosenCarModelBtn.setText(application.getChooseCarModel().getName());
            choosenCarModelImage.setImageDrawable(carModelDrawable);
            isChoosenMyCarModelImage.setVisibility(View.INVISIBLE);
            isChoosenOtherCarModelImage.setVisibility(View.VISIBLE);

            // The application stores the id as a string. A non-numeric id throws
            // NumberFormatException here.
            choosenCarModelId = Integer.parseInt(application.getChooseCarModel().getId());
            choosenCarModelName = application.getChooseCarModel().getName();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_record_choose_carmodel_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // The fields are copied only when "islogin" is true, and each missing key becomes an empty
        // string. TestResultActivity opens this screen only after that flag is checked.
        SharedPreferences sprefs = getSharedPreferences("System", Context.MODE_PRIVATE);
        if (sprefs.getBoolean("islogin", false)) {
            userInfo = new LoginUserInfo();
            userInfo.setId(sprefs.getString("id",""));
            userInfo.setName(sprefs.getString("name",""));
            userInfo.setPassword(sprefs.getString("password",""));
            userInfo.setHeadUrl(sprefs.getString("headUrl",""));
            userInfo.setCreatTime(sprefs.getString("createTime",""));
            userInfo.setLocal(sprefs.getString("local",""));
            userInfo.setPhoneNum(sprefs.getString("phoneNum",""));
            userInfo.setStatus(sprefs.getString("status",""));
        }

        myCarModelLable = (TextView) findViewById(R.id.myCarModelLable);
        myCarModelImage = (ImageView) findViewById(R.id.myCarModelImage);

        choosenCarModelLayout = (RelativeLayout) findViewById(R.id.choosenCarModelLayout);
        choosenCarModelImage = (ImageView) findViewById(R.id.choosenCarModelImage);
        choosenCarModelBtn = (Button) findViewById(R.id.choosenCarModelBtn);

        isChoosenMyCarModelImage = (ImageView) findViewById(R.id.isChoosenMyCarModelImage);
        isChoosenOtherCarModelImage = (ImageView) findViewById(R.id.isChoosenOtherCarModelImage);
        // The fetch runs asynchronously. Its result becomes the selection only while the own
        // model's check mark shows, so a model picked in onResume stays chosen.
        getCarModel();
    }


    private void getCarModel() {
        String strUrlHost = getResources().getString(R.string.api_host);
        String strUrlV = getResources().getString(R.string.api_host_version);
        String strUrlApi = getResources().getString(R.string.personal_car_model);
        // For user id "17" the URL is host + version + path + "?userId=17". The id is appended as
        // is, with no encoding.
        String strUrl = strUrlHost + strUrlV + strUrlApi + "?userId=" + userInfo.getId();
        new getCarModelFromJsonNetWork().execute(strUrl);
    }

    /**
     * Click handler for the own-model row. If the fetch has not finished, it copies 0 and null.
     * The fetch then fills them in later, because this check mark is still visible.
     */
    public void choosenMyCarModel(View v) {
        isChoosenMyCarModelImage.setVisibility(View.VISIBLE);
        isChoosenOtherCarModelImage.setVisibility(View.INVISIBLE);
        choosenCarModelId = myCarModelId;
        choosenCarModelName = myCarModelName;
    }



    /**
     * Posts the current selection as form parameters. The numbered debug logs show how far the
     * call got, and numbers become strings through "" + concatenation.
     */
    public void saveRecords(View v) {
        String strUrlHost = getResources().getString(R.string.api_host);
        String strUrlV = getResources().getString(R.string.api_host_version);
        String strUrlApi = getResources().getString(R.string.save_race_records);
        String path = strUrlHost + strUrlV + strUrlApi;
        Log.i("debugstep","1");
        AsyncHttpClient client = new AsyncHttpClient();
        Log.i("debugstep","2");
        RequestParams params = new RequestParams();
        Log.i("debugstep","3");
        params.add("userId",userInfo.getId());
        Log.i("debugstep","4");
        params.add("userName", userInfo.getName());
        Log.i("debugstep","5");
        params.add("cityId",userInfo.getLocal());
        Log.i("debugstep","6");
        // Holds 0 if neither the fetch nor a pick has set the selection yet.
        params.add("carModelId","" + choosenCarModelId);
        Log.i("debugstep","7");
        params.add("carModelName", choosenCarModelName);
        Log.i("debugstep","8");
        params.add("type", "" + raceDistance);
        Log.i("debugstep", "9");
        params.add("deviceType", "" + application.getDeviceType());
        Log.i("debugstep", "10");
        params.add("appVersion", application.getVersion());
        Log.i("debugstep", "11");
        params.add("records", recordArr.toString());
        Log.i("debugstep", "12");

        // AsyncHttpClient sends the request asynchronously, so this method returns at once. The
        // result arrives only in the handler below.
        client.post(path, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("debugstep", "13");
                Toast.makeText(SaveRecordChooseCarmodelViewActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                application.setIsGoOpenMyRecords(true);

                Intent intent = new Intent(SaveRecordChooseCarmodelViewActivity.this, MainActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task comes to the
                // front, and the activities above it, this one included, are finished.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("debugstep", "14");
                // A null response body shows as "null" through string concatenation.
                Toast.makeText(SaveRecordChooseCarmodelViewActivity.this, "保存失败:" + responseString, Toast.LENGTH_SHORT).show();
                Log.i("post", String.valueOf(responseString));
            }

        });
    }

    /**
     * Request code 1 is the one that onActivityResult matches.
     */
    public void ToBrands(View v)
    {
        Intent intent = new Intent();
        intent.setClass(this, ManufactureListActivity.class);
        startActivityForResult(intent,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The pick is read from the application object, not from data. Android calls this before
        // onResume, so onResume repeats the same update, which leaves it unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            Drawable carModelDrawable = application.getChooseCarModelDrawable();
            if (carModelDrawable != null) {
                choosenCarModelLayout.setVisibility(View.VISIBLE);
                choosenCarModelBtn.setText(application.getChooseCarModel().getName());
                choosenCarModelImage.setImageDrawable(carModelDrawable);
                isChoosenMyCarModelImage.setVisibility(View.INVISIBLE);
                isChoosenOtherCarModelImage.setVisibility(View.VISIBLE);

                choosenCarModelId = Integer.parseInt(application.getChooseCarModel().getId());
                choosenCarModelName = application.getChooseCarModel().getName();
            }
        }
    }

    //图片地址转化成ImageView
    public void setViewImage(ImageView v, String value) {
        // Argument order matters: index 0 is the URL string and index 1 is the target view, as
        // doInBackground casts them.
        new ImageDownloadTask().execute(value, v);
    }
    private class ImageDownloadTask extends AsyncTask<Object, Object, Bitmap> {
        /**
         * Set on the background thread and read in onPostExecute on the main thread after
         * decoding.
         */
        private ImageView imageView = null;

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Stays null on a malformed URL, a failed read or an undecodable stream. Passing null
            // to setImageBitmap then clears the view.
            Bitmap bmp = null;
            imageView = (ImageView) params[1];
            try {
                URL url = new URL((String) params[0]);
                // try-with-resources closes the stream even when decoding throws.
                try (InputStream in = url.openStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }


    private class getCarModelFromJsonNetWork extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            // A null result is ignored in onPostExecute, so the own-model fields keep their
            // defaults.
            return Network.get(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {
                    String strUrlHost = getString(R.string.api_host);
                    String strCarModelUrl = getString(R.string.get_car_model_img);
                    String strCarImg = getString(R.string.img_jpg);
                    // Unlike the API URLs, this one has no version segment. With id 42 it is host
                    // + model-image path + "42" + the image suffix.
                    String str_imgurl = strUrlHost + strCarModelUrl + result.get("id") + strCarImg;
                    setViewImage(myCarModelImage, str_imgurl);
                    myCarModelLable.setText(result.getString("name"));

                    // The image and label are set before these lines. If "id" is not an int,
                    // getInt throws and the stored id and name stay unset.
                    myCarModelId = result.getInt("id");
                    myCarModelName = result.getString("name");
                    // The check mark decides whether the fetched model becomes the selection. If a
                    // pick already made the other row visible, that pick is kept.
                    if (isChoosenMyCarModelImage.getVisibility() == View.VISIBLE) {
                        choosenCarModelId = myCarModelId;
                        choosenCarModelName = myCarModelName;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }




}
