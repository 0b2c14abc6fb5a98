/*
 * Shows categories as grid cells that hold only the name. A tap opens CategoryDetail with the
 * extras "nama_kategori", "id_kategori" and "data", taken from the map keys "nama_kategori",
 * "id_kategori" and "data_sub_kategori". Unlike the list-style category rows, no color is applied.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk6143607.CategoryDetail;
import id.weldelin.kbk6143607.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<HashMap<String, String>> items;

    public CategoryGridAdapter(ArrayList<HashMap<String, String>> items, final Context context) {
        this.items = items;
        this.context = context;
    }

    public class CategoryGridViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView name;

        public CategoryGridViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            name = view.findViewById(R.id.categoryName);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.category_grid_item, parent, false);
        return new CategoryGridViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        HashMap<String, String> data = items.get(position);
        CategoryGridViewHolder categoryGridViewHolder = (CategoryGridViewHolder) holder;
        // The values are captured as final locals at bind time; the anonymous click handler below
        // reads these copies, not the map.
        final String categoryId = data.get("id_kategori");
        final String categoryName = data.get("nama_kategori");
        final String subCategoryData = data.get("data_sub_kategori");
        // This gives the same string as categoryName, because both come from the "nama_kategori"
        // key.
        categoryGridViewHolder.name.setText(data.get("nama_kategori"));

        categoryGridViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent subcategory = new Intent(context, CategoryDetail.class);
                subcategory.putExtra("nama_kategori", categoryName);
                subcategory.putExtra("id_kategori", categoryId);
                // The raw subcategory string goes to CategoryDetail unchanged, under "data".
                subcategory.putExtra("data", subCategoryData);

                context.startActivity(subcategory);
            }
        });
    }
}
