/*
 * Puts half the spacing on every side of each cell. Two neighbours then add up to the full spacing
 * between them, while the outer edges get only half.
 */
package app.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing around grid cells; the spacing is given in dp.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	public int halfSpacing;

	public GridSpacingDecoration(int spacing, Context context) {
		// Converts dp to px, then halves. For example, 16 dp on a density-2 screen gives
		// round(16*2/2) = 16 px per side and 32 px between cells.
		this.halfSpacing = Math.round(spacing * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
