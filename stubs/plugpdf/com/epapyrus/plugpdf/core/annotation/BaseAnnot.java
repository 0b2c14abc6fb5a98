// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): one annotation of a page, in page points (origin top left).
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A text markup (HIGHLIGHT, UNDERLINE, STRIKEOUT: one rectangle per line), an INK drawing (its
 * strokes) or, as AnnotNote, a NOTE. objID is -1 until the document holds it.
 */
public class BaseAnnot {

    private int objID = -1;
    private final int pageIdx;
    private final BaseAnnotTool.AnnotToolType type;
    private final int color;
    private final float lineWidth;
    private final List<RectF> rects;
    private final List<List<PointF>> inkList;

    public BaseAnnot(int pageIdx, BaseAnnotTool.AnnotToolType type, int color, float lineWidth,
                     List<RectF> rects, List<List<PointF>> inkList) {
        this.pageIdx = pageIdx;
        this.type = type;
        this.color = color;
        this.lineWidth = lineWidth;
        this.rects = rects == null ? Collections.<RectF>emptyList() : new ArrayList<>(rects);
        this.inkList = inkList == null ? Collections.<List<PointF>>emptyList() : new ArrayList<>(inkList);
    }

    public int getObjID() {
        return objID;
    }

    public void setObjID(int objID) {
        this.objID = objID;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public BaseAnnotTool.AnnotToolType getType() {
        return type;
    }

    /**
     * ARGB.
     */
    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public List<RectF> getRects() {
        return Collections.unmodifiableList(rects);
    }

    public List<List<PointF>> getInkList() {
        return Collections.unmodifiableList(inkList);
    }

    /**
     * The smallest rectangle holding every line rectangle or stroke point.
     */
    public RectF getBounds() {
        RectF bounds = null;
        for (RectF rect : rects) {
            if (bounds == null) {
                bounds = new RectF(rect);
            } else {
                bounds.union(rect);
            }
        }
        for (List<PointF> stroke : inkList) {
            for (PointF point : stroke) {
                if (bounds == null) {
                    bounds = new RectF(point.x, point.y, point.x, point.y);
                } else {
                    bounds.union(point.x, point.y);
                }
            }
        }
        return bounds == null ? new RectF() : bounds;
    }
}
