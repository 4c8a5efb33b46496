package com.lorritec.ui;

import static org.junit.Assert.assertEquals;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.RadioGroup;

import com.lorritec.TestSupport;
import com.lorritec.bean.EmThing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import zrc.widget.ZrcListView;

/** Each of the twelve lists, reached as a user does: main tab, then list tab. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListsTest {

	@Parameters(name = "{0}")
	public static List<Object[]> lists() {
		return Arrays.asList(new Object[][] {
				{ "0xFF001019", 0, R.id.rbtn_tab_embarrassedthings_cream, R.id.em_cream_list },
				{ "0xFF001018", 0, R.id.rbtn_tab_embarrassedthings_news, R.id.em_news_list },
				{ "0xFF00101b", 0, R.id.rbtn_tab_embarrassedthings_through, R.id.em_images_list },
				{ "0xFF001013", 1, R.id.rbtn_tab_kidding_cream, R.id.kidding_cream_list },
				{ "0xFF001012", 1, R.id.rbtn_tab_kidding_news, R.id.kidding_news_list },
				{ "0xFF00101c", 1, R.id.rbtn_tab_kidding_through, R.id.kidding_through_list },
				{ "0xFF001015", 2, R.id.rbtn_tab_image_cream, R.id.image_cream_list },
				{ "0xFF001014", 2, R.id.rbtn_tab_image_news, R.id.image_news_list },
				{ "0xFF00101d", 2, R.id.rbtn_tab_image_through, R.id.image_through_list },
				{ "0xFF001017", 3, R.id.rbtn_tab_video_cream, R.id.video_cream_list },
				{ "0xFF001016", 3, R.id.rbtn_tab_video_news, R.id.video_news_list },
				{ "0xFF00101e", 3, R.id.rbtn_tab_video_through, R.id.video_through_list } });
	}

	private final String command;
	private final int tab, button, listId;

	public ListsTest(String command, int tab, int button, int listId) {
		this.command = command;
		this.tab = tab;
		this.button = button;
		this.listId = listId;
	}

	@Before
	public void setUp() {
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		TestSupport.stopServer();
	}

	@Test
	public void refreshesThenLoadsTheNextPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.main_tabs)).getChildAt(tab).performClick();
		TestSupport.idle();
		main.findViewById(button).performClick();
		final ZrcListView list = (ZrcListView) main.findViewById(listId);
		final List<String> first = serverIds(command, null);
		TestSupport.waitFor(() -> ids(list).equals(first));

		final List<String> all = new ArrayList<String>(first);
		all.addAll(serverIds(command, first.get(first.size() - 1)));
		TestSupport.waitFor(() -> {
			list.setSelection(list.getCount() - 2);
			return ids(list).equals(all);
		});
	}

	/** The content ids of the posts a list holds, in order. */
	static List<String> ids(ZrcListView list) {
		List<String> ids = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			ids.add(((EmThing) adapter.getItem(i)).getContentId());
		}
		return ids;
	}

	static List<String> serverIds(String command, String lastId) {
		JSONArray page = TestSupport.serverPage(command, lastId);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < page.length(); i++) {
			ids.add(page.optJSONObject(i).optString("contentId"));
		}
		return ids;
	}
}
