/*
 * Gives every row bottom, left and right offsets from the constructor values, and gives a top
 * offset only to the first row. Each gap between rows is therefore one space, not two.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for vertical lists, in pixels: space below every row, horizontal on both sides.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
	public int space;
	public int horizontal;

	public SpaceItemDecoration(int space, int horizontal) {
		this.space = space;
		this.horizontal = horizontal;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.bottom = space;
		outRect.left = horizontal;
		outRect.right = horizontal;
		// For example, with space 8 the first row has 8 px above and below it, and later rows get
		// only 8 px below.
		if (parent.getChildAdapterPosition(view) == 0) {
			outRect.top = space;
		}
	}
}
