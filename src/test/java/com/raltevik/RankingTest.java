package com.raltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.raltevik.utils.Network;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

	@ClassRule
	public static ApiServer server = new ApiServer();

	private static final String API = "http://api.carapp.example/V2/";

	private static String register(String name, String phone, String city) throws Exception {
		File head = File.createTempFile("head", ".jpg");
		try (FileOutputStream out = new FileOutputStream(head)) {
			out.write(new byte[]{1, 2, 3});
		}
		String answer = Network.postWithMP(API + "register", Arrays.asList(
				new BasicNameValuePair("u", name), new BasicNameValuePair("s", "x"),
				new BasicNameValuePair("c", city), new BasicNameValuePair("cm", "101"),
				new BasicNameValuePair("pn", phone),
				new BasicNameValuePair("userHeadFile", head.getPath())), null);
		return new JSONObject(answer).getJSONObject("data").getString("id");
	}

	private static void save(String userId, String name, String city, double spend) {
		Network.post(API + "saveRaceRecords", Arrays.asList(
				new BasicNameValuePair("userId", userId), new BasicNameValuePair("userName", name),
				new BasicNameValuePair("cityId", city), new BasicNameValuePair("carModelId", "101"),
				new BasicNameValuePair("carModelName", "高尔夫"), new BasicNameValuePair("type", "100"),
				new BasicNameValuePair("records", "[{\"date\":\"2026-12-01 10:00:00\",\"spend\":" + spend + "}]")), null);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void homeListsTheSavedTimesFastestFirst() throws Exception {
		save(register("张三", "13900000001", "110100"), "张三", "110100", 7.25);
		save(register("李四", "13900000002", "310100"), "李四", "310100", 6.5);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView_rank);
		Host.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 2);

		View first = list.getChildAt(0);
		assertEquals("李四", text(first, R.id.textView_result_user));
		assertEquals("上海", text(first, R.id.textView_result_city));
		assertEquals("高尔夫", text(first, R.id.textView_resutl_car_model));
		assertEquals("6.500秒", text(first, R.id.textView_result_time_spend));
		assertEquals(R.drawable.home_ranking_1, shadowOf(((ImageView) first.findViewById(R.id.imageView_rank))
				.getDrawable()).getCreatedFromResId());
		assertNotNull(((ImageView) first.findViewById(R.id.imageView_car_model_result)).getDrawable());
		assertEquals("张三", text(list.getChildAt(1), R.id.textView_result_user));
		assertEquals("7.250秒", text(list.getChildAt(1), R.id.textView_result_time_spend));
	}
}
