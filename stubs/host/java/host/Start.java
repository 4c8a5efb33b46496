package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorritec.common.Url;
import com.lorritec.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import zrc.widget.ZrcListView;

/**
 * Stand-in for the device (the host program): starts the stub server, points Url.URL_HEAD at it,
 * launches MainActivity under Robolectric and prints what the first screen shows. Run it with
 * the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		Url.URL_HEAD = server.url();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		ZrcListView list = null;
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			list = find(root, ZrcListView.class);
			if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 2) {
				break;
			}
		}
		List<RadioButton> tabs = new ArrayList<RadioButton>();
		collect(root, RadioButton.class, tabs);
		StringBuilder out = new StringBuilder("== first screen ==\ntabs:");
		for (RadioButton tab : tabs) {
			if (tab.isShown()) {
				out.append(tab.isChecked() ? " [" + tab.getText() + "]" : " " + tab.getText());
			}
		}
		out.append("\nrows:\n");
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount() && i < 8; i++) {
			List<TextView> texts = new ArrayList<TextView>();
			collect(adapter.getView(i, null, list), TextView.class, texts);
			out.append(" -");
			for (TextView t : texts) {
				if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) {
					out.append(" | ").append(t.getText());
				}
			}
			out.append('\n');
		}
		System.out.println(out);
		server.stop();
	}

	private static <T extends View> T find(View v, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(v, type, found);
		for (T t : found) {
			if (t.isShown()) {
				return t;
			}
		}
		return null;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}
}
