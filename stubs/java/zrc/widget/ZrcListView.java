package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for ZrcListView (the library is not served): a ListView with a refresh header and a
 * load-more footer. refresh() shows the header and calls the refresh listener; setRefreshSuccess
 * shows its message briefly, then hides the header. After startLoadMore(), seeing the last item
 * (on scroll or layout) calls the load-more listener once until setLoadMoreSuccess(); it calls it
 * again only when the item count changed or the end went out of view meanwhile.
 */
public class ZrcListView extends ListView {

	public interface OnStartListener {
		void onStart();
	}

	private static final long HIDE_DELAY = 800;
	private SimpleHeader header;
	private SimpleFooter footer;
	private OnStartListener refreshListener, loadMoreListener;
	private boolean loadMoreOn, loading;
	private int firedCount = -1;
	private int topIn, bottomIn, lastFirst = -1, lastLast = -1;
	private final Runnable hideHeader = new Runnable() {
		@Override
		public void run() {
			header.setVisibility(View.GONE);
		}
	};

	public ZrcListView(Context context) {
		this(context, null);
	}

	public ZrcListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ZrcListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				animateNewItems(first, first + visible - 1);
				checkEnd();
			}
		});
	}

	public void setHeadable(SimpleHeader header) {
		this.header = header;
		addHeaderView(wrap(header), null, false);
	}

	public void setFootable(SimpleFooter footer) {
		this.footer = footer;
		addFooterView(wrap(footer), null, false);
	}

	public void setOnRefreshStartListener(OnStartListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadMoreStartListener(OnStartListener listener) {
		loadMoreListener = listener;
	}

	public void setItemAnimForTopIn(int animRes) {
		topIn = animRes;
	}

	public void setItemAnimForBottomIn(int animRes) {
		bottomIn = animRes;
	}

	public void refresh() {
		if (header != null) {
			removeCallbacks(hideHeader);
			header.setText("正在刷新…");
			header.setVisibility(View.VISIBLE);
			setSelection(0);
		}
		if (refreshListener != null) {
			refreshListener.onStart();
		}
	}

	public void setRefreshSuccess(String msg) {
		if (header != null) {
			header.setText(msg);
			removeCallbacks(hideHeader);
			postDelayed(hideHeader, HIDE_DELAY);
		}
	}

	public void startLoadMore() {
		loadMoreOn = true;
		checkEnd();
	}

	public void setLoadMoreSuccess() {
		loading = false;
		if (footer != null) {
			footer.setVisibility(View.GONE);
		}
	}

	private View wrap(View view) {
		view.setVisibility(View.GONE);
		FrameLayout box = new FrameLayout(getContext());
		box.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		return box;
	}

	/** Calls the load-more listener when the last item is on screen and no load is open. */
	private void checkEnd() {
		ListAdapter adapter = getAdapter();
		int all = adapter == null ? 0 : adapter.getCount();
		int items = all - getHeaderViewsCount() - getFooterViewsCount();
		boolean atEnd = items > 0 && getChildCount() > 0
				&& getLastVisiblePosition() >= all - 1 - getFooterViewsCount();
		if (!atEnd) {
			firedCount = -1;
			return;
		}
		if (loadMoreOn && !loading && items != firedCount && loadMoreListener != null) {
			loading = true;
			firedCount = items;
			if (footer != null) {
				footer.setVisibility(View.VISIBLE);
			}
			loadMoreListener.onStart();
		}
	}

	private void animateNewItems(int first, int last) {
		if (getChildCount() > 0) {
			if (topIn != 0 && lastFirst >= 0 && first < lastFirst) {
				getChildAt(0).startAnimation(AnimationUtils.loadAnimation(getContext(), topIn));
			}
			if (bottomIn != 0 && lastLast >= 0 && last > lastLast) {
				getChildAt(getChildCount() - 1).startAnimation(AnimationUtils.loadAnimation(getContext(), bottomIn));
			}
		}
		lastFirst = first;
		lastLast = last;
	}
}
