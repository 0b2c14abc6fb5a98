/*
 * Checks on every offset request whether the item is the adapter's last. Between two items only
 * the left spacing of the next one separates them, so the last item alone also gets right spacing.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives every item left, top and bottom spacing in pixels. The last item also gets right
 * spacing so it does not touch the end edge. With 16, the last item has 16 on all four sides.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
	public int spacing;

	public SpacingDecoration(int space) {
		this.spacing = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// For example, with 5 items, positions 0 to 3 get no right offset and position 4 does.
		if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
			outRect.left = this.spacing;
			outRect.top = this.spacing;
			outRect.bottom = this.spacing;
		} else {
			outRect.right = this.spacing;
			outRect.left = this.spacing;
			outRect.top = this.spacing;
			outRect.bottom = this.spacing;
		}
	}
}
