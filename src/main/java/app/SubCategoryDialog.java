/*
 * Shows a bottom sheet with a two-column grid of subcategories and reports the tapped one to a
 * listener. The caller creates the sheet with newInstance, supplies a "data" argument holding a
 * JSON array, and assigns listener. onCreate gets the context and ApiClient. onViewCreated turns
 * the array into row maps with fillList and hands them to SubCategoryAdapter, which binds each
 * row's name and, on a tap, passes the row's id and name to listener.
 */
package app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.util.ApiClient;

import app.ui.CategoryAdapter;

import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SubCategoryDialog extends BottomSheetDialogFragment {
    /**
     * Cleared in onViewCreated before refilling, so a recreated view does not repeat rows.
     */
    public ArrayList<HashMap<String,String>> items = new ArrayList<>();
    public GridLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public SubCategoryAdapter adapter;

    public OnSubCategoryClickListener listener;
    public Context context;
    public ApiClient apiClient;

    public static SubCategoryDialog newInstance(){
        return new SubCategoryDialog();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        apiClient = ApiClient.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sub_category_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        layoutManager = new GridLayoutManager(context,2);
        recyclerView.setLayoutManager(layoutManager);
        try {
            items.clear();
            // A malformed "data" string throws JSONException here. The error is only printed, and
            // the grid is left without an adapter.
            JSONArray subCategories = new JSONArray(getArguments().getString("data"));
            apiClient.fillList(items,subCategories);
            adapter = new SubCategoryAdapter(items,context);
            recyclerView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface OnSubCategoryClickListener{
        void onSubCategorySelected(String id,String name);
    }

    /**
     * Declared as an inner class so its click handlers can read the dialog's listener field when a
     * tap happens.
     */
    public class SubCategoryAdapter extends CategoryAdapter {

        public SubCategoryAdapter(ArrayList<HashMap<String, String>> items, Context context) {
            super(items, context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            HashMap<String, String> item = items.get(position);
            // Each row map is expected to carry "id_sub_kategori" and "nama_sub_kategori". A
            // missing key gives null for that value.
            final String id = item.get("id_sub_kategori");
            final String name = item.get("nama_sub_kategori");
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            categoryHolder.name.setText(item.get("nama_sub_kategori"));
            categoryHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener is read at tap time, so it must be assigned before any row is
                    // tapped.
                    listener.onSubCategorySelected(id,name);
                }
            });

        }
    }
}
