/*
 * Lists the race records passed in as a JSON string and offers going back, racing again or saving.
 * Saving needs login. A logged-in user goes straight to the car model screen with the records and
 * the distance. Anyone else is sent to LoginActivity for a result, and after an OK return the
 * login flag is checked again before the same hand-off.
 */
package com.raltevik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.raltevik.util.MyActivity;
import com.raltevik.utils.TestResultAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class TestResultActivity extends MyActivity{

    private Intent intent;
    private ListView listView;
    private Bundle bundle;

    private TestResultAdapter adapter;

    private JSONArray recordArr;

    private int raceDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);

        listView = (ListView) findViewById(R.id.test_result_list_view);

        initViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.test_result, menu);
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


    private void initViews(){
        intent = getIntent();
        bundle = intent.getExtras();

        try {
            // If the extra is not valid JSON, no adapter is set, so the list stays empty and
            // recordArr stays null. A missing "raceDistance" becomes 0.
            recordArr = new JSONArray(bundle.getString("recordArr"));
            raceDistance = bundle.getInt("raceDistance", 0);
            adapter = new TestResultAdapter(this, recordArr, raceDistance);
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void goToBack(View view){
        finish();
    }

    public void reRace(View view){
        Intent intent = new Intent(this, MainActivity.class);
        // This returns to an existing MainActivity in the task and finishes this screen for a new
        // race.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void saveRecords(View view){

        SharedPreferences sprefs = getSharedPreferences("System", Context.MODE_PRIVATE);
        if (sprefs.getBoolean("islogin", false)) {

            Intent intent = new Intent();
            intent.setClass(this, SaveRecordChooseCarmodelViewActivity.class);
            // The records travel as JSON text because JSONArray cannot be put in an intent
            // directly. The receiving screen parses them again.
            intent.putExtra("recordArr", recordArr.toString());
            intent.putExtra("raceDistance", raceDistance);
            startActivity(intent);

        } else {

            Intent intent = new Intent();
            intent.setClass(this,LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 ties this call to the check in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("TestResultActivity","onActivityResult:requestCode:" + requestCode);
        Log.i("TestResultActivity","onActivityResult:resultCode:" + resultCode);
        // Only an OK result for code 1 continues. The preferences are read again, so saving goes
        // ahead only if login actually set "islogin".
        if (requestCode == 1 && resultCode == RESULT_OK) {

            SharedPreferences sprefs = getSharedPreferences("System", Context.MODE_PRIVATE);
            if (sprefs.getBoolean("islogin", false)) {

                Intent intent = new Intent();
                intent.setClass(this, SaveRecordChooseCarmodelViewActivity.class);
                intent.putExtra("recordArr", recordArr.toString());
                intent.putExtra("raceDistance", raceDistance);
                startActivity(intent);
            }
        }
    }
}
