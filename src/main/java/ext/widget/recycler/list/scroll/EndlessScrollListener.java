package ext.widget.recycler.list.scroll;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled to within visibleThreshold rows of its end,
 * once per growth of the list.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	private final int visibleThreshold;
	private final LinearLayoutManager layoutManager;
	private int currentPage = 1;
	private int previousTotal = 0;
	private boolean waiting = true;

	public EndlessScrollListener(int visibleThreshold, LinearLayoutManager layoutManager) {
		this.visibleThreshold = visibleThreshold;
		this.layoutManager = layoutManager;
	}

	public abstract void onLoadMore(int page);

	@Override
	public void onScrolled(RecyclerView view, int dx, int dy) {
		int total = layoutManager.getItemCount();
		if (total < previousTotal) {
			// the list was reloaded from its first page: its rows count as new growth
			currentPage = 1;
			previousTotal = 0;
		}
		if (waiting && total > previousTotal) {
			waiting = false;
			previousTotal = total;
		}
		if (!waiting && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= total) {
			currentPage++;
			waiting = true;
			onLoadMore(currentPage);
		}
	}
}
