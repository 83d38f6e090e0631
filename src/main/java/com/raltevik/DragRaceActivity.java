/*
 * Runs a phone-based acceleration test for a car. A countdown first averages resting accelerometer
 * readings into a baseline. Baseline-corrected acceleration is then integrated into a speed in
 * km/h, and a run ends once that speed exceeds raceDistance. Sensor callbacks move each run
 * through the flags isRacing, isRuning, isRecorded and isCancel: a gyroscope spike or a speed drop
 * cancels a run, and a GPS displacement check rejects runs where the phone barely moved. Baidu
 * location fixes supply position, satellite count and speed, and two slow fixes after an ended run
 * re-arm the next one through initRace. Finished runs are listed on screen and handed to
 * TestResultActivity when the user presses stop.
 */
package com.raltevik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.raltevik.util.MyActivity;
import com.raltevik.utils.adapter.TableSimpleRowAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DragRaceActivity extends MyActivity {

    /**
     * Created in onCreate, started by InitLocation and onResume, and stopped in onPause and
     * onStop.
     */
    public LocationClient mLocationClient = null;
    public MyLocationListener mMyLocationListener;
    /**
     * Compared against the absolute value of each gyroscope axis during a run. The platform
     * reports gyroscope rates in rad/s, so any axis above 6 ends the run as a turn.
     */
    private double GYROValue = 6;//角速度(左右抖动)
    private double AlertDegree = 40;//偏转角
    private double StandDegree = 0;
    /**
     * Minimum satellite count: the location listener ignores fixes with fewer satellites, and the
     * start button refuses to begin while the latest count is below it.
     */
    private int SatelliteNumber = 8;//卫星数

    StringBuilder builder = new StringBuilder();
    private Timer timer = new Timer();
    private XYSeries series;
    private XYMultipleSeriesDataset mDataset;
    private GraphicalView chart;
    private XYMultipleSeriesRenderer renderer;
    private Context context;
    private String title = "Signal Strength";
    private double addX = -1, addY;
    /**
     * Scratch buffers for updateChart, sized to its 500-point copy limit.
     */
    float[] xv = new float[500];
    float[] yv = new float[500];
    /**
     * Speed of the previous accepted fix. Starting at 1 keeps the very first fix from pairing with
     * it as a stationary reading.
     */
    float oldLocationSpeed = 1;
    float gpsSpeed = 0;
    double gpsLatitude = 0;
    double gpsLongitude = 0;
    double beginGpsLatitude = 0;
    double beginGpsLongitude = 0;
    /**
     * Counts accepted fixes. The re-arm in the location listener needs more than one.
     */
    int gpsCount = 0;
    /**
     * Any baseline-corrected axis reaching 0.5 (m/s², as the accelerometer reports) marks the
     * start of a run.
     */
    private double beginAcc = 0.5;//开始加速度
    /**
     * A fix whose location.getSpeed() is below this counts as stationary for the re-arm check.
     */
    private double GPS_NO_MOVE_SPEED = 0.15;
    /**
     * Read from the intent extra (default 50). A run ends when the integrated speed vv exceeds it,
     * and the values 50 and 100 also select the GPS displacement limits of 2 and 4 metres.
     */
    private int raceDistance;
    /**
     * Set at countdown tick 3, so that the accelerometer callback sums readings into the base
     * fields.
     */
    private boolean isBasing;
    /**
     * Countdown ticks remaining. initTimer and reRace set it to 7, and the runnable reposts itself
     * while it stays at 0 or above after each tick.
     */
    private int timerCount = 7;
    private Button beginAndStopBtn;
    /**
     * Mirrors the start/stop button. While it is false, the accelerometer callback skips all run
     * logic and charting.
     */
    private boolean beginAndStopBtnSelected = false;
    private TextView recordCountLable;
    /**
     * The record being built for the current run. It is replaced with a fresh object after each
     * stored run.
     */
    private JSONObject recordDic = new JSONObject();
    /**
     * All finished runs of this session. Each entry is a copy of recordDic holding date, accArr,
     * speedArr, timeArr and the adjusted spend time.
     */
    private JSONArray recordArr = new JSONArray();

    /**
     * Per-sample series of the current run, appended on every accelerometer event while running.
     * They are cleared when a run is stored, re-armed or reset.
     */
    private List<Double> accArr = new ArrayList<Double>();
    private List<Double> speedArr = new ArrayList<Double>();
    private List<Double> timeArr = new ArrayList<Double>();
    private Animation operatingAnim;
    private ImageView ring1Image;
    private ImageView ring2Image;
    // 初始值
    private double baseX;
    private double baseY;
    private double baseZ;
    private double baseYaw;
    private double basePitch;
    private double baseRoll;
    /**
     * Wall-clock start of the current run in seconds. Every value in timeArr is measured from it.
     */
    private double baseT;
    /**
     * Number of samples summed into baseX, baseY and baseZ during the countdown. During the
     * countdown the base fields hold running sums; from tick 0 on they hold averages, which are
     * subtracted from each reading to remove gravity and the mounting tilt.
     */
    private int baseCount;
    // 当前值
    private double nowX;
    private double nowY;
    private double nowZ;
    private double yaw;
    private double pitch;
    private double roll;
    /**
     * True once acceleration crossed beginAcc. From then on each accelerometer event integrates
     * speed, even after the run has ended.
     */
    private boolean isRuning;
    /**
     * True once the countdown finishes. Until then, accelerometer readings only feed the baseline.
     */
    private boolean isRacing;
    /**
     * Time of the previous sample in seconds (milliseconds times 0.001), used for the step between
     * samples.
     */
    private double t0;
    private double ax0;
    private double ay0;
    private double az0;
    /**
     * Velocity components in km/h: each sample adds acceleration times seconds times 3.6.
     */
    private double vx0;
    private double vy0;
    private double vz0;
    private double vv;
    private TextView timerText;
    /**
     * Set when the current run ends, whether by success or by any cancel reason, so that only the
     * first ending is acted on.
     */
    private boolean isRecorded;
    private RelativeLayout guideLayout;
    private RelativeLayout guideStep1Layout;
    private RelativeLayout guideStep2Layout;
    private RelativeLayout guideStep3Layout;
    private RelativeLayout successLayout;
    private ImageView successLayoutImage;
    private TextView successLayoutTitle;
    private AlertDialog gpsAlertDialog;
    private TableSimpleRowAdapter adapter;
    /**
     * Highest vv seen in the current run. A drop of more than 1 below it cancels the run.
     */
    private double v_max;

    // 是否撤测
    private boolean isCancel;

    private ImageView waitImageView;
    private RelativeLayout errorLayout;
    private TextView errorLayoutMessage;

    /**
     * Sounds are played by sample ID: 1 at the end of the countdown and 2 on a successful run.
     */
    private SoundPool soundPool;

    /**
     * Largest raw Y acceleration seen since creation; it is never reset.
     */
    float maxY = 0;

    // 创建传感器管理对象
    private SensorManager sm = null;
    // 创建传感器对象
    private Sensor aSensor = null;
    private Sensor mSensor = null;
    private Sensor gSensor = null;
    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];
    float[] values = new float[3];
    float[] rotate = new float[9];
    /**
     * Latest accelerometer and magnetometer arrays. The magnetometer branch computes orientation
     * from whichever accelerometer values arrived last.
     */
    private float[] mGData = new float[3];
    private float[] mMData = new float[3];
    private float[] mGyData = new float[3];
    private float[] mR = new float[16];
    private float[] mI = new float[16];
    private float[] mOrientation = new float[3];

    private TimerTask task;
    private LocationManager lm;
    final SensorEventListener myListener = new SensorEventListener() {
        // One listener serves all three sensors and dispatches on type. State written in one
        // branch (mGData, yaw, pitch, roll) is read by the others.
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // 判断哪个传感器发出的sensor事件
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mMData = sensorEvent.values;
                // 计算偏航角yaw，翻滚角roll，俯仰角pitch
                SensorManager.getRotationMatrix(rotate, null, mGData, mMData);
                // getOrientation returns radians, which the next lines convert to degrees.
                SensorManager.getOrientation(rotate, values);
                yaw =  (float) Math.toDegrees(values[0]);
                pitch =  (float) Math.toDegrees(values[1]);
                roll =  (float) Math.toDegrees(values[2]);
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // 实例化加速度
                mGData = sensorEvent.values;
                float y = mGData[1];
                if(y > maxY){
                    maxY = y;
                }
                // The raw reading minus the baseline gives acceleration caused by motion. Before
                // isRacing is set, the base fields hold partial sums, so these differences only
                // mean motion once the countdown has finished.
                nowX = mGData[0];
                nowY = mGData[1];
                nowZ = mGData[2];
                ax0 = nowX - baseX;
                ay0 = nowY - baseY;
                az0 = nowZ - baseZ;
                if(beginAndStopBtnSelected){
                    if(isRacing){
                        if(!isRuning){
                            // Waiting for launch. While every axis stays under beginAcc the event
                            // returns early, which also skips the chart update below. Example: ax0
                            // 0.3, ay0 -0.2, az0 0.1 returns; ay0 0.6 starts the run.
                            if(Math.abs(ax0) < beginAcc && Math.abs(ay0) < beginAcc && Math.abs(az0) < beginAcc){
                                return;
                            }
                            successLayoutTitle.setText("测试中");
                            // The start position and satellite count are captured at launch for
                            // the displacement check at the finish.
                            beginGpsLatitude = gpsLatitude;
                            beginGpsLongitude = gpsLongitude;
                            satelliteNumber_S = satelliteNumber_E;
                            isRuning = true;
                            // t0 and baseT both start here, so the first integration step only
                            // covers the time until the next event.
                            t0 = (new Date()).getTime() * 0.001;
                            baseT = t0;
                        }else{
                            // Dead band: components under 0.01 are zeroed so that sensor noise
                            // adds no speed.
                            if(Math.abs(ax0) < 0.01) ax0 = 0;
                            if(Math.abs(ay0) < 0.01) ay0 = 0;
                            if(Math.abs(az0) < 0.01) az0 = 0;
                            double t1 = (new Date()).getTime() * 0.001;
                            double t = t1 - t0;
                            t0 = t1;
                            // Speed integration. For ax0 = 2 m/s² and t = 0.02 s, vx0 grows by 2 ×
                            // 0.02 × 3.6 = 0.144 km/h; vv is the magnitude of the three
                            // components.
                            vx0 = (vx0 + ax0 * t * 3.6);
                            vy0 = (vy0 + ay0 * t * 3.6);
                            vz0 = (vz0 + az0 * t * 3.6);
                            vv = Math.sqrt(vx0 * vx0 + vy0 * vy0 + vz0 * vz0);

                            // Acceleration magnitude divided by 10. It is shown as G and stored in
                            // accArr; the chart update below divides by 9.8 instead.
                            double aa = Math.sqrt(ax0 * ax0 + ay0 * ay0 + az0 * az0) / 10;
                            // After a run has ended, the speed and time labels are pinned to 0
                            // while integration carries on until initRace resets it.
                            if(isCancel){
                                TextView speedView = (TextView) findViewById(R.id.textView7);
                                speedView.setText("0");
                                TextView spendView = (TextView) findViewById(R.id.textView10);
                                spendView.setText("0");
                            }else{
                                Log.i("isCancel", "isCancel:" + isCancel);
                                TextView speedView = (TextView) findViewById(R.id.textView7);
                                String vvStr = String.format("%.3f", vv);
                                speedView.setText(vvStr);
                                TextView spendView = (TextView) findViewById(R.id.textView10);
                                String spendStr =String.format("%.3f", t1 - baseT);
                                spendView.setText(spendStr);
                                TextView gView = (TextView) findViewById(R.id.textView2);
                                String gStr =String.format("%.3f", aa);
                                gView.setText(gStr);
                            }
                            // Samples keep being stored after a run ends; initRace clears them
                            // before the next run.
                            accArr.add(aa);
                            speedArr.add(vv);
                            timeArr.add(t1 - baseT);

                            // Finish check: vv above raceDistance ends the run once. Because
                            // isRecorded then stays true, later samples fall through to the v_max
                            // branches, and the deceleration test there also needs !isRecorded.
                            if(vv > raceDistance && !isRecorded){
                                LatLng beginLatLng =  new LatLng(beginGpsLatitude,beginGpsLongitude);
                                LatLng endLatLng =  new LatLng(gpsLatitude,gpsLongitude);
                                // Straight-line distance in metres between the start coordinates
                                // and the current Baidu coordinates.
                                double distances = DistanceUtil.getDistance(beginLatLng,endLatLng);
                                Log.i("distances", "distances:" + distances);
                                // A 50 run with at most 2 m of GPS movement, or a 100 run with at
                                // most 4 m, is rejected as not a normal in-car test. Other
                                // raceDistance values never reach this rejection.
                                if((raceDistance == 50 && distances <= 2) || (raceDistance == 100 && distances <= 4)){
                                    // On this ending and on the others that set them, the
                                    // baselines are re-taken from the current reading and
                                    // orientation.
                                    isRecorded = true;
                                    // 撤测
                                    isCancel = true;
                                    // 重置isRuning为true
                                    isRuning = true;
                                    // 设置个初始值
                                    baseX = nowX;
                                    baseY = nowY;
                                    baseZ = nowZ;
                                    errorLayoutMessage.setText("非车内正常测试");
                                    errorLayout.setVisibility(View.VISIBLE);
                                    successLayout.setVisibility(View.INVISIBLE);
                                    //设置角度基准
                                    baseYaw = 0 - yaw;
                                    basePitch = 0 - pitch;
                                    baseRoll = 0 - roll;
                                    return;
                                }else{
                                    isRecorded = true;
                                    // 撤测
                                    isCancel = true;
                                    // 设置个初始值
                                    baseX = nowX;
                                    baseY = nowY;
                                    baseZ = nowZ;
                                    //设置角度基准
                                    baseYaw = 0 - yaw;
                                    basePitch = 0 - pitch;
                                    baseRoll = 0 - roll;
                                    successLayout.setVisibility(View.VISIBLE);
                                    successLayoutTitle.setText("成功");
                                    successLayoutImage.setImageResource(R.drawable.testing_s);
                                    Log.i("successLayout", "成功:VISIBLE");
                                    soundPool.play(2, 1, 1, 0, 0, 1);
                                    errorLayout.setVisibility(View.INVISIBLE);
                                    // The record is built from the sample lists before they are
                                    // cleared further down.
                                    try {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        recordDic.put("date",sdf.format(new Date()));
                                        recordDic.put("accArr",new JSONArray(accArr));
                                        recordDic.put("speedArr",new JSONArray(speedArr));
                                        recordDic.put("timeArr",new JSONArray(timeArr));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // timeArr is non-empty here because the current sample was
                                    // just appended. The last elapsed time is scaled by a factor
                                    // chosen per one-second band. Example: 6.5 s falls in [6, 7)
                                    // and becomes 6.5 × 1.0424 = 6.7756 s. Times under 4 s stay
                                    // unchanged, and 14 s or more get 1.18.
                                    double time = timeArr.get(timeArr.size() -1);
                                    if(time >= 4 && time<5){
                                        time = time * 1.02;
                                    }else if(time >= 5 && time<6){
                                        time = time * 1.03;
                                    }else if(time >= 6 && time<7){
                                        time = time * 1.0424;
                                    }else if(time >= 7 && time<8){
                                        time = time * 1.05;
                                    }else if(time >= 8 && time<9){
                                        time = time * 1.0575;
                                    }else if(time >= 9 && time<10){
                                        time = time * 1.06;
                                    }else if(time >= 10 && time<11){
                                        time = time* 1.08;
                                    }else if(time >= 11 && time<12){
                                        time = time*1.09;
                                    }else if(time >= 12 && time<13){
                                        time = time*1.1;
                                    }else if(time >= 13 && time<14){
                                        time = time*1.11;
                                    }else if(time >= 14){
                                        time = time*1.18;
                                    }
                                    try {
                                        recordDic.put("spend",time);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        // A parsed copy is stored, so the entry in recordArr is a
                                        // separate object from recordDic.
                                        JSONObject temp = new JSONObject(recordDic.toString());
                                        recordArr.put(temp);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Shows how many runs are stored.
                                    recordCountLable.setText(""+recordArr.length());
                                    accArr.clear();
                                    speedArr.clear();
                                    timeArr.clear();
                                    recordDic = new JSONObject();

                                    // After each success, the result list is rebound with a new
                                    // adapter over all stored records.
                                    ListView listView = (ListView) findViewById(R.id.listView);
                                    // 测试结果列表
                                    try {
                                        adapter = new TableSimpleRowAdapter(DragRaceActivity.this, getRecords());
                                        listView.setAdapter(adapter);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }else if(vv > v_max){
                                // Tracks the peak speed while the finish has not been reached.
                                v_max = vv;
                            }else if(vv < (v_max -1) && !isRecorded){
                                isRecorded = true;
                                // 撤测
                                isCancel = true;
                                errorLayoutMessage.setText("测试中有减速");
                                errorLayout.setVisibility(View.VISIBLE);
                                successLayout.setVisibility(View.INVISIBLE);
                                // 设置个初始值
                                baseX = nowX;
                                baseY = nowY;
                                baseZ = nowZ;
                                //设置角度基准
                                baseYaw = 0 - yaw;
                                basePitch = 0 - pitch;
                                baseRoll = 0 - roll;
                            }
                        }
                    }else{
                        //基本值
                        if(isBasing){
                            // From countdown tick 3 on, each reading and angle is summed;
                            // handleStartTimer turns the sums into averages at tick 0.
                            baseX += nowX;
                            baseY += nowY;
                            baseZ += nowZ;
                            baseRoll += roll;
                            basePitch += pitch;
                            baseYaw += yaw;
                            baseCount += 1;
                        }
                    }
                    // Every sample that gets this far, including countdown samples, is plotted as
                    // an acceleration magnitude in g.
                    double temp = Math.sqrt(ax0 * ax0 + ay0 * ay0 + az0 * az0);
                    updateChart(temp / 9.8);
                }

            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                mGyData = sensorEvent.values;
                // Only a run that is live and not yet ended can be cancelled by rotation.
                if(isRacing && isRuning && !isRecorded){
                    // Any axis beyond GYROValue ends the run with the turning message. Unlike the
                    // other endings, this one leaves the baselines unchanged.
                    if( Math.abs(mGyData[0]) > GYROValue
                            || Math.abs(mGyData[1]) > GYROValue
                            || Math.abs(mGyData[2]) > GYROValue){
                        isRecorded = true;
                        // 撤测
                        isCancel = true;
                        errorLayoutMessage.setText("测试中有转弯");
                        errorLayout.setVisibility(View.VISIBLE);
                        successLayout.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };
    /**
     * satelliteNumber_E holds the count from the latest accepted fix, and satelliteNumber_S copies
     * it when a run starts.
     */
    private int satelliteNumber_S;
    private int satelliteNumber_E;


    /**
     * Sets up location, sounds, views, the chart, a 500 ms timer and the sensor listeners. The
     * Baidu SDK is initialised before the LocationClient is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.initialize(getApplicationContext());
        mLocationClient = new LocationClient(getApplicationContext());
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);
        // Configures and starts the location client.
        InitLocation();

        // Keeps the screen on while the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i("getRunningActivityName",getRunningActivityName());

        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        // 播放1/2/3，出发，成功的音效
        soundPool.load(this, R.raw.race, 1);
        // Load order matters: the play calls use sample ID 1 for race and 2 for tishi.
        soundPool.load(this, R.raw.tishi, 2);

        Bundle bundle = getIntent().getExtras();
        // The intent must carry an extras bundle, because getExtras() is used without a null
        // check.
        raceDistance = bundle.getInt("raceDistance", 50);
        setContentView(R.layout.activity_drag_race);
        // The application context is used by the chart and by isGpsEnable, so this assignment must
        // run before either of them.
        context = getApplicationContext();
        waitImageView = (ImageView) findViewById(R.id.waitImageView);
        successLayout = (RelativeLayout) findViewById(R.id.successLayout);
        errorLayout = (RelativeLayout) findViewById(R.id.errorLayout);
        successLayoutImage = (ImageView) findViewById(R.id.successLayoutImage);
        successLayoutTitle = (TextView) findViewById(R.id.successLayoutTitle);
        errorLayoutMessage = (TextView) findViewById(R.id.errorLayoutMessage);
        guideLayout = (RelativeLayout) findViewById(R.id.guideLayout);
        guideStep1Layout = (RelativeLayout) findViewById(R.id.guideStep1Layout);
        guideStep2Layout = (RelativeLayout) findViewById(R.id.guideStep2Layout);
        guideStep3Layout = (RelativeLayout) findViewById(R.id.guideStep3Layout);
        timerText = (TextView) findViewById(R.id.timerText);
        ring1Image = (ImageView) findViewById(R.id.ring1Image);
        ring2Image = (ImageView) findViewById(R.id.ring2Image);
        beginAndStopBtn = (Button) findViewById(R.id.beginAndStopBtn);
        recordCountLable = (TextView) findViewById(R.id.recordCount);

        // Reused dialog that gpsCheckRunnable shows while the GPS provider is off.
        gpsAlertDialog = new AlertDialog.Builder(this)
                .setTitle("请打开GPS")
                .setMessage("设置-隐私-定位服务 开启").create();




        // Rotation animation for the two rings during the countdown; the linear interpolator keeps
        // its speed constant.
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);

        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
    //===G传感绘图
        series = new XYSeries(title);
        // A single series feeds the chart, and updateChart removes and re-adds it on every sample.
        mDataset = new XYMultipleSeriesDataset();
        mDataset.addSeries(series);
        int color = Color.BLUE;
        PointStyle style = PointStyle.CIRCLE;
        renderer = buildRenderer(color, style, true);
        // Visible range: x 0 to 50 samples and y -1 to 4 g. The axes are drawn gray inside
        // setChartSettings regardless of the axesColor argument.
        setChartSettings(renderer, "X", "Y", 0, 50, -1, 4, Color.WHITE, Color.WHITE);
        chart = ChartFactory.getLineChartView(context, mDataset, renderer);
        layout.addView(chart, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Replaces the handler from the field initializer, so the countdown runnable and the timer
        // messages both go through this handler. Messages with what 1 get only the default
        // handling.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
        task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // Fires every 500 ms after a 500 ms delay, until cancelStart or onDestroy cancels the
        // timer.
        timer.schedule(task, 500, 500);

        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // 加速度感应
        aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 磁场感应
        mSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        //陀螺仪
        gSensor = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // 给传感器的注册监听器，但是可以注册多次
        sm.registerListener(myListener, aSensor,SensorManager.SENSOR_DELAY_GAME);
        // Listeners are registered here and again in onResume. onPause unregisters myListener from
        // all sensors at once.
        sm.registerListener(myListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
        sm.registerListener(myListener, gSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onStop() {
        // Stops the countdown, the GPS check and location updates. onResume does not repost the
        // countdown runnable, so an interrupted countdown does not continue.
        handler.removeCallbacks(runnable);
        gpsCheckHandler.removeCallbacks(gpsCheckRunnable);
        mLocationClient.stop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor events stop while the activity is paused, so no run can progress in the
        // background.
        sm.unregisterListener(myListener);
        mLocationClient.stop();

    }

    @Override
    public void onDestroy(){
        // The timer and the sound pool are only created in onCreate, so after this they are gone
        // for good.
        timer.cancel();
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        sm.registerListener(myListener, aSensor, SensorManager.SENSOR_DELAY_GAME);
        sm.registerListener(myListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
        sm.registerListener(myListener, gSensor, SensorManager.SENSOR_DELAY_GAME);
        // Restarts location updates and, after 1 s, begins the GPS provider check.
        mLocationClient.start();
        gpsCheckHandler.postDelayed(gpsCheckRunnable, 1000);
        super.onResume();
    }

    /**
     * Builds one series renderer with the given colour and point style and 3 px lines.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style, boolean fill) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(color);
        r.setPointStyle(style);
        r.setFillPoints(fill);
        r.setLineWidth(3);
        renderer.addSeriesRenderer(r);
        return renderer;
    }
    /**
     * Only the range limits and labelsColor come from the parameters. The titles are fixed to Time
     * and G, and the axes are drawn gray.
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle,
                                    double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(Color.GRAY);
        renderer.setLabelsColor(labelsColor);
        renderer.setShowGrid(false);
        renderer.setGridColor(Color.BLUE);
        renderer.setXLabels(7);
        renderer.setYLabels(7);
        renderer.setLabelsTextSize(30);
        renderer.setXTitle("Time");
        renderer.setYTitle("G");
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        //把点设置
        renderer.setPointSize(2f);
        renderer.setShowLegend(false);
        renderer.setGridColor(Color.GRAY);
        renderer.setMarginsColor(Color.WHITE);
        renderer.setXLabelsColor(Color.BLACK);
        renderer.setYLabelsColor(0,Color.BLACK);
        // Pan and zoom are bounded to x 0–200 and y -1 to 4, and panning is disabled on both axes.
        renderer.setPanLimits(new double[]{0, 200, -1, 4});
        renderer.setZoomLimits(new double[]{0, 200, -1, 4});
        renderer.setPanEnabled(false, false);
    }

    /**
     * Scrolls the chart by moving each older point one step right and inserting the new value at x
     * 0. Example: points at x 0 and 1 move to x 1 and 2, and the new y goes in at x 0. At most 500
     * older points are copied, so the series holds up to 501 points.
     */
    private void updateChart(double y){
        addX = 0;
        addY = y;
        // 清除以前的数据
        mDataset.removeSeries(series);

        int length = series.getItemCount();
        if (length > 500) {
            length = 500;
        }
        for (int i = 0; i < length; i++) {
            xv[i] = (float) series.getX(i) + 1;
            yv[i] = (float) series.getY(i);
        }

        // The values are copied out first because clear() empties the series they are read from.
        series.clear();

        series.add(addX, addY);
        for (int k = 0; k < length; k++) {
            series.add(xv[k], yv[k]);
        }

        mDataset.addSeries(series);
        chart.invalidate();
    }

    /**
     * Builds the spend values of all stored records as strings with three decimals.
     */
    private List<String> getData() throws JSONException {
        Log.i("tableList","size:"+ recordArr.length());
        List<String> data = new ArrayList<String>();
        for ( int i = 0 ; i < recordArr.length(); i++ ) {
            JSONObject record = (JSONObject) recordArr.get(i);
            data.add(String.format("%.3f",record.get("spend")));
        }
        return data;
    }
    /**
     * Returns the stored records in order, as the same JSONObject instances that recordArr holds.
     */
    private List<JSONObject> getRecords() throws JSONException {
        List<JSONObject> data = new ArrayList<JSONObject>();
        for ( int i = 0 ; i < recordArr.length(); i++ ) {
            JSONObject record = (JSONObject) recordArr.get(i);
            data.add(record);
        }
        return data;
    }

    // 初始化
    private void initRace(){
        // 未测试
        isRecorded = false;
        // 重置isRuning为false
        isRuning = false;
        // 设置个初始值
        baseX = nowX;
        baseY = nowY;
        baseZ = nowZ;
        //设置角度基准
        baseYaw = 0 - yaw;
        basePitch = 0 - pitch;
        baseRoll = 0 - roll;

        // The location listener calls this once the car stands still after an ended run. isRacing
        // stays set, so the next push past beginAcc starts a new run without a countdown.
        vx0 = 0;
        vy0 = 0;
        vz0 = 0;
        accArr.clear();
        speedArr.clear();
        timeArr.clear();
        recordDic = new JSONObject();
        successLayoutImage.setImageResource(R.drawable.testing_s);
        successLayoutTitle.setText("测试准备");
        successLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);
        Log.i("successLayout", "开始:VISIBLE");
        // Clearing isCancel stops further re-arms until another run ends, and lets the speed
        // display update again.
        isCancel = false;
        v_max = 0;


    }
    /**
     * Runs when the result screen asks for a new series. It drops all stored runs and returns to
     * the state before a countdown, so the start button has to run a fresh countdown.
     */
    private void reRace(){
        Log.i("reRace", "1");

        recordDic = new JSONObject();
        Log.i("reRace", "2");
        // A new array replaces the stored runs; the result screen already received them as a
        // string.
        recordArr = new JSONArray();
        Log.i("reRace", "3");
        timeArr.clear();
        Log.i("reRace", "4");
        accArr.clear();
        Log.i("reRace", "5");
        speedArr.clear();
        Log.i("reRace", "6");
        recordCountLable.setText("0");
        Log.i("reRace", "7");

        isRacing = false;
        isRuning = false;
        isRecorded = false;
        Log.i("reRace", "8");
        // 设置个初始值
        baseX = 0;
        baseY = 0;
        baseZ = 0;
        //设置角度基准
        baseYaw = 0 - yaw;
        basePitch = 0 - pitch;
        baseRoll = 0 - roll;

        baseCount = 0;
        // Matches the starting value set by initTimer.
        timerCount = 7;

        ax0 = 0;
        vx0 = 0;
        ay0 = 0;
        vy0 = 0;
        az0 = 0;
        vz0 = 0;
        t0 = 0;
        vv = 0;
        Log.i("reRace", "9");

        // Rebinds the list to the now empty record set.
        try {
            ListView listView = (ListView) findViewById(R.id.listView);
            // 测试结果列表
            adapter = new TableSimpleRowAdapter(DragRaceActivity.this, getRecords());

            listView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Handler gpsCheckHandler = new Handler ();
    /**
     * While the GPS provider is disabled, this shows the dialog and checks again every 5 s. Once
     * GPS is enabled it stops posting itself.
     */
    private Runnable gpsCheckRunnable = new Runnable(){
        public void run() {
            //要做的事情
            boolean isGpsEnable = isGpsEnable();
            if(!isGpsEnable){
                gpsAlertDialog.show();
                gpsCheckHandler.postDelayed(this, 5000);
            }else{
                gpsCheckHandler.removeCallbacks(gpsCheckRunnable);
            }

        }
    };

    private Handler handler = new Handler ();
    /**
     * One countdown tick per second. It reposts itself only while timerCount is still 0 or more
     * after handleStartTimer has decremented it, so it stops after the tick at 0.
     */
    private Runnable runnable = new Runnable(){
        public void run() {
            //要做的事情
            handleStartTimer();
            if(timerCount >= 0){
                handler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Starts the countdown, with the first tick after 1 s, and zeroes the accelerometer sums so
     * that each countdown averages only its own samples.
     */
    private void initTimer(){
        guideLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(runnable, 1000);
        timerCount = 7;
        // Each countdown sums its own samples, from the tick at 3 on.
        isBasing = false;
        baseX = 0;
        baseY = 0;
        baseZ = 0;
        baseCount = 0;
        if (operatingAnim != null) {
            ring1Image.startAnimation(operatingAnim);
            ring2Image.startAnimation(operatingAnim);
        }
    }
    /**
     * Runs once per tick. The text shows timerCount minus 3, so ticks 7 to 3 show 4 down to 0.
     * Tick 3 starts baseline summing, tick 1 shows the last guide step, and tick 0 averages the
     * baseline and starts the race.
     */
    private void handleStartTimer(){
        Log.i("timer",""+timerCount);
        timerText.setText(""+(timerCount-3));
        if(timerCount == 3){
            guideStep2Layout.setVisibility(View.VISIBLE);
            guideStep1Layout.setVisibility(View.INVISIBLE);
            guideStep3Layout.setVisibility(View.INVISIBLE);
            isBasing = true;
            Log.i("base", "isBaseing:" + isBasing);
            Log.i("base", "isRacing:" + isRacing);
        }
        if(timerCount == 1){
            guideStep3Layout.setVisibility(View.VISIBLE);
            guideStep1Layout.setVisibility(View.INVISIBLE);
            guideStep2Layout.setVisibility(View.INVISIBLE);
        }
        if (timerCount == 0) {
            handler.removeCallbacks(runnable);
            guideLayout.setVisibility(View.INVISIBLE);
            guideStep1Layout.setVisibility(View.VISIBLE);
            guideStep2Layout.setVisibility(View.INVISIBLE);
            guideStep3Layout.setVisibility(View.INVISIBLE);
            // Dividing by baseCount turns about three seconds of summed samples into the resting
            // reading in the phone's frame.
            baseX = baseX / baseCount;
            baseY = baseY / baseCount;
            baseZ = baseZ / baseCount;
            Log.i("base", "baseX:" + baseX);
            Log.i("base", "baseY:" + baseY);
            Log.i("base", "baseZ:" + baseZ);
            // The orientation sums are averaged and negated, matching the 0 - angle form used
            // wherever these baselines are set.
            baseRoll = 0 - (baseRoll / baseCount);
            basePitch = 0 - (basePitch / baseCount);
            baseYaw = 0 - (baseYaw / baseCount);
            // From here on, the accelerometer callback waits for launch instead of summing.
            isRacing = true;

            soundPool.play(1, 1, 1, 0, 0, 1);
            ring1Image.clearAnimation();
            ring2Image.clearAnimation();
            timerText.setText("5");
        }
        // Decrementing after tick 0 leaves -1, which keeps the runnable from reposting.
        timerCount --;
    }

    /**
     * Aborts a countdown from the guide screen. It flips the selection flag back and removes the
     * runnable. It also cancels the 500 ms timer, which stays stopped for the life of the
     * activity, because a cancelled java.util.Timer cannot schedule again.
     */
    public void cancelStart(View v){
        timer.cancel();
        guideLayout.setVisibility(View.INVISIBLE);
        guideStep1Layout.setVisibility(View.VISIBLE);
        guideStep2Layout.setVisibility(View.INVISIBLE);
        guideStep3Layout.setVisibility(View.INVISIBLE);
        beginAndStopBtnSelected = !beginAndStopBtnSelected;
        beginAndStopBtn.setText("开始");
        timerCount = 7;
        timerText.setText("5");
        handler.removeCallbacks(runnable);
    }
    //开始和完成放在一个按钮上切换了，注意细节
    public void beginAndStopBtnClick(View button) {
        Log.i("MOV","beginAndStopBtnClick");
        // The flag is flipped first, and each refusal below flips it back so that the button stays
        // in the start state.
        beginAndStopBtnSelected = !beginAndStopBtnSelected;
        boolean isGpsEnable;
        if(beginAndStopBtnSelected){
            isGpsEnable = isGpsEnable();
            if(!isGpsEnable){
                Dialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("请打开GPS")
                        .setMessage("设置-隐私-定位服务 开启").create();
                alertDialog.show();
                beginAndStopBtnSelected = !beginAndStopBtnSelected;
            }else{
                Log.i("locationSpeed1","gpsLongitude " + gpsLongitude);
                Log.i("locationSpeed1","gpsLatitude " + gpsLatitude);
                // Refused when both coordinates are zero (no fix yet), when latitude equals
                // longitude, or when the latest fix has fewer than SatelliteNumber satellites.
                if((gpsLatitude == 0 && gpsLongitude == 0) || gpsLatitude == gpsLongitude || satelliteNumber_E < SatelliteNumber){
                    Dialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle("信号不足、请稍后重试")
                            .setMessage("加速测试需要精准的GPS信号").create();
                    alertDialog.show();
                    beginAndStopBtnSelected = !beginAndStopBtnSelected;
                }else{
                    ((Button)button).setText("停止");
                    initTimer();
                }
            }
        }else{
            ((Button)button).setText("开始");
            // Stopping with stored runs opens the result screen, passing them as a JSON string
            // plus raceDistance under request code 1. With no stored runs, the activity just
            // closes.
            if(recordArr.length()>0){
                Intent intent = new Intent();
                intent.putExtra("recordArr", recordArr.toString());
                intent.putExtra("raceDistance", raceDistance);
                intent.setClass(this, TestResultActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Log.i("recordArr", recordArr.toString());
                startActivityForResult(intent,1);
            }else{
                finish();
            }
        }

    }

    public void goToBack(View v) {
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data){
        // Only RESULT_OK is handled. In that case data must carry extras, and a true reRace flag
        // wipes the session.
        switch(resultCode) {
            case RESULT_OK:
                boolean reRace = data.getExtras().getBoolean("reRace");
                if (reRace) {
                    reRace();
                }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Takes the text between the last dot and the @ sign of the application context's toString; it
     * is only logged in onCreate.
     */
    private String getRunningActivityName(){
        String contextString = getApplicationContext().toString();
        return contextString.substring(contextString.lastIndexOf(".")+1,contextString.indexOf("@"));
    }
    /**
     * Checks only whether the GPS provider is switched on, not whether a fix exists. It needs the
     * context field set in onCreate.
     */
    private boolean isGpsEnable() {
        LocationManager manager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 设置相关参数
     */
    private void InitLocation() {
        // Requests GPS-only positioning in bd09ll coordinates once per second; DistanceUtil later
        // compares these coordinates. The client starts at once.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);//设置定位模式
        option.setCoorType("bd09ll");//返回的定位结果是百度经纬度
        option.setScanSpan(1000);//设置发起定位请求的间隔时间为1000ms
        option.setIsNeedAddress(false);//返回的定位结果不包含地址信息
        option.setOpenGps(true);//打开gps
        mLocationClient.setLocOption(option);
        mLocationClient.start(); // 调用此方法开始定位

    }

    /**
     * Receives Baidu fixes. Fixes with at least SatelliteNumber satellites update position, speed
     * and satellite count, and drive the re-arm after an ended run.
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {

            Log.i("location", "updateLocation");
           if(location != null){
               if(location.getSatelliteNumber()>=SatelliteNumber){
                   // Hides the waiting image at the first accepted fix.
                   if(waitImageView.getVisibility() == View.VISIBLE){
                       waitImageView.setVisibility(View.INVISIBLE);
                   }

                   gpsCount++;
                   gpsSpeed = location.getSpeed();

                   gpsLongitude = location.getLongitude();
                   gpsLatitude = location.getLatitude();
                   satelliteNumber_E = location.getSatelliteNumber();

                   Log.i("locationSpeed","gpsLongitude " + gpsLongitude);
                   Log.i("locationSpeed","gpsLatitude " + gpsLatitude);
                   Log.i("locationSpeed","SatelliteNumber " + location.getSatelliteNumber());

                   if(isCancel){
                       Log.i("locationSpeed","gpsLongitude " +  gpsLongitude);
                       Log.i("locationSpeed","gpsLatitude " + gpsLatitude);
                       Log.i("locationSpeed","isCancel " );
                       Log.i("locationSpeed","speed " + location.getSpeed());
                       // Two consecutive accepted fixes under GPS_NO_MOVE_SPEED mean the car has
                       // stopped, and with isCancel set that re-arms the run. Example: speeds 0.1
                       // then 0.05 with gpsCount 5 call initRace; 0.1 then 0.2 do not.
                       if(location.getSpeed() < GPS_NO_MOVE_SPEED && oldLocationSpeed < GPS_NO_MOVE_SPEED){
                           Log.i("locationSpeed","gpsCount " + gpsCount);
                           if(gpsCount > 1){
                               // 初始化
                               initRace();
                           }
                       }
                   }
                   // Saved only for accepted fixes, so a low-satellite fix arriving between two
                   // slow ones does not break the pair.
                   oldLocationSpeed = location.getSpeed();
               }
           }
            else{
                Log.i("locationSpeed","没有获取到定位对象Location");
            }
        }
    }
}
