/*
 * Checks the home ranking list. Two users each save one time for model id 101 and type 100, and
 * MainActivity's list must put the smaller time first, with that row's user, city name, model,
 * time text and first-place badge. A second test expects Network.get to give null for a ranking
 * query whose answer the test name describes as not being a JSON object.
 */
package com.raltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.raltevik.Host.text;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.view.View;

import com.raltevik.utils.Network;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

	@ClassRule
	public static ApiServer server = new ApiServer();

	@Test
	public void homeListsTheSavedTimesFastestFirst() throws Exception {
		// The first save is 7.25 and the second is 6.5, so 6.5 coming out first shows the list is
		// ordered by time and not by insertion. City code 310100 is expected to show as 上海 below.
		Host.save(Host.register("张三", "13900000001", "x", "110100"), "101", "高尔夫", 100, 7.25);
		Host.save(Host.register("李四", "13900000002", "x", "310100"), "101", "高尔夫", 100, 6.5);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView_rank);
		// The rows and their images fill in after setup. The checks therefore wait until both rows
		// exist and the first row's car image is set.
		Host.waitUntil(() -> list.getAdapter() != null && list.getChildCount() == 2 && ((ImageView) list.getChildAt(0)
				.findViewById(R.id.imageView_car_model_result)).getDrawable() != null);

		View first = list.getChildAt(0);
		assertEquals("李四", text(first, R.id.textView_result_user));
		assertEquals("上海", text(first, R.id.textView_result_city));
		assertEquals("高尔夫", text(first, R.id.textView_resutl_car_model));
		// Times are shown with three decimals and the 秒 suffix, so 6.5 becomes "6.500秒".
		assertEquals("6.500秒", text(first, R.id.textView_result_time_spend));
		assertEquals(R.drawable.home_ranking_1, shadowOf(((ImageView) first.findViewById(R.id.imageView_rank))
				.getDrawable()).getCreatedFromResId());
		assertEquals("张三", text(list.getChildAt(1), R.id.textView_result_user));
		assertEquals("7.250秒", text(list.getChildAt(1), R.id.textView_result_time_spend));
	}

	@Test
	public void anAnswerThatIsNoJsonObjectGivesNull() {
		// Network.get must return null here rather than throw.
		assertNull(Network.get(Host.API + "ranking?type=100"));
	}
}
