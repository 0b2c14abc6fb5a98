/*
 * Provides a fragment built on a shared scrolling layout. onCreateView inflates
 * base_scroll_layout, then onViewCreated calls initViews to look up the error, loading, content,
 * refresh, list and load-more views and store them in public fields. Those fields stay null until
 * onViewCreated has run.
 */
package app.ui.scroll;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ApiClient;

import id.weldelin.kbk6143607.R;

import pl.droidsonroids.gif.GifImageView;

public class BaseScrollFragment extends Fragment {

    public Context context;

    public ApiClient apiClient;

    public View connectionErrorLayout, loadingLayout;
    public GifImageView loadMoreView;

    public ConstraintLayout contentContainer;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;

    /**
     * Paging state starts at page 1, offset 0, total 0 and 100 items per page; this class only
     * sets these initial values.
     */
    public int currentPage = 1, offset = 0, totalCount = 0, pageSize = 100;

    public BaseScrollFragment() {
    }

    /**
     * Public, so another inflated layout can be bound, as long as it uses the same view ids; an id
     * the layout lacks leaves that field null.
     */
    public void initViews(View view) {
        connectionErrorLayout = view.findViewById(R.id.connectionErrorLayout);
        loadingLayout = view.findViewById(R.id.loadingLayout);

        contentContainer = view.findViewById(R.id.contentContainer);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        loadMoreView = view.findViewById(R.id.loadMore);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_scroll_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }
}
