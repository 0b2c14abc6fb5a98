// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): a note (sticky comment) at a point of a page.
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public class AnnotNote extends BaseAnnot {

    /**
     * Side of the note's icon, in page points.
     */
    public static final float ICON_SIZE = 20f;

    private final PointF pos;
    private String title;
    private String contents;

    public AnnotNote(int pageIdx, PointF pos, String title, String contents, int color) {
        super(pageIdx, BaseAnnotTool.AnnotToolType.NOTE, color, 1f, null, null);
        this.pos = new PointF(pos.x, pos.y);
        this.title = title;
        this.contents = contents;
    }

    /**
     * The icon's top left corner.
     */
    public PointF getPos() {
        return new PointF(pos.x, pos.y);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    @Override
    public RectF getBounds() {
        return new RectF(pos.x, pos.y, pos.x + ICON_SIZE, pos.y + ICON_SIZE);
    }
}
