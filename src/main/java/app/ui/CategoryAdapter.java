/*
 * Lists categories as rows, each showing its name beside a divider line in a color drawn at
 * random. A tap opens CategoryDetail with the category's name, id and raw subcategory data as
 * intent extras. The values are taken from the map keys "nama_kategori", "id_kategori" and
 * "data_sub_kategori" and passed on unchanged.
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
import java.util.Random;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public ArrayList<HashMap<String, String>> items;

    public CategoryAdapter(ArrayList<HashMap<String, String>> items, final Context context) {
        this.items = items;
        this.context = context;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public TextView name;
        public View line;

        public CategoryViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            name = view.findViewById(R.id.categoryName);
            line = view.findViewById(R.id.viewLine);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        HashMap<String, String> item = items.get(position);
        final String categoryId = item.get("id_kategori");
        final String categoryName = item.get("nama_kategori");
        // The three values are captured as final locals so the click handler uses what the map
        // held when this row was bound.
        final String subCategoryData = item.get("data_sub_kategori");

        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
        categoryViewHolder.name.setText(categoryName);

        // A new color is drawn on every bind, so a row's line can change color when it scrolls
        // back into view. With five colors, for example, nextInt(5) returns an index from 0 to 4.
        // The array must not be empty, because nextInt(0) throws IllegalArgumentException.
        int[] colors = context.getResources().getIntArray(R.array.category_colors);
        int color = colors[new Random().nextInt(colors.length)];
        categoryViewHolder.line.setBackgroundColor(color);

        categoryViewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent subcategory = new Intent(context, CategoryDetail.class);
                subcategory.putExtra("nama_kategori", categoryName);
                subcategory.putExtra("id_kategori", categoryId);
                // The subcategory payload is forwarded under "data" as the same string, without
                // being parsed here.
                subcategory.putExtra("data", subCategoryData);

                context.startActivity(subcategory);
            }
        });
    }
}
