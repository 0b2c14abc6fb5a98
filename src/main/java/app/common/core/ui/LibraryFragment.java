/*
 * Lists the home sections as a vertical list. The rows are built from the "data" argument, which
 * is a JSON array at the top level, unlike the news and search arguments that wrap their list
 * under "data". Each row is handed to HomeSectionAdapter.
 */
package app.common.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.HomeSectionAdapter;
import app.util.ApiClient;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Library tab of Main: the home sections Main loaded (banner, top readers, categories and the
 * homepage sections), passed as a JSON array string in the "data" argument. Each entry's "type"
 * picks its row layout in HomeSectionAdapter.
 */
public class LibraryFragment extends Fragment {
    public Context context;
    public ApiClient api;
    public RecyclerView recyclerView;
    public HomeSectionAdapter adapter;
    /**
     * Kept by the fragment across view recreations, which is why onViewCreated clears it first.
     */
    public ArrayList<HashMap<String, String>> sections = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext();
        api = ApiClient.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.library_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // The view can be created again for the same fragment, so the rows are rebuilt from the
        // argument each time. Nested lists stay JSON text in the row, as the adapter reads them.
        sections.clear();
        try {
            // Any entry after a parse error is not added, and the rows built before it stay in the
            // list.
            api.fillList(sections, new JSONArray(getArguments().getString("data")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A new adapter is built each time over the same list, so it always shows the rebuilt
        // rows.
        adapter = new HomeSectionAdapter(sections, context);
        recyclerView.setAdapter(adapter);
    }
}
