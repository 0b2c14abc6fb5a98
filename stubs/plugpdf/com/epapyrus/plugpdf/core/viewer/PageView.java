// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): one page of the ReaderView, where annotations are added and removed.
package com.epapyrus.plugpdf.core.viewer;

import android.graphics.PointF;
import android.graphics.RectF;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each change is drawn at once and reported through the PageViewListener's onAnnotationEdited.
 * Points and rectangles are in page points, origin top left.
 */
public class PageView {

    private final ReaderView readerView;
    private final int pageIdx;

    PageView(ReaderView readerView, int pageIdx) {
        this.readerView = readerView;
        this.pageIdx = pageIdx;
    }

    public void addTextMarkupAnnot(RectF[] rects, BaseAnnotTool.AnnotToolType type, int color) {
        add(new BaseAnnot(pageIdx, type, color, AnnotSetting.instance().getLineWidth(type), Arrays.asList(rects), null));
    }

    public void addNoteAnnot(PointF pos, String title, String contents) {
        add(new AnnotNote(pageIdx, pos, title, contents, AnnotSetting.instance().getLineColor(BaseAnnotTool.AnnotToolType.NOTE)));
    }

    public void addInkAnnot(int color, float width, ArrayList<ArrayList<PointF>> strokes) {
        List<List<PointF>> inkList = new ArrayList<List<PointF>>(strokes);
        add(new BaseAnnot(pageIdx, BaseAnnotTool.AnnotToolType.INK, color, width, null, inkList));
    }

    public void removeAnnotFromPDF(int objID) {
        PDFDocument document = readerView.getDocument();
        if (document != null && document.removeAnnot(pageIdx, objID)) {
            readerView.annotationsEdited(pageIdx, 1);
        }
    }

    private void add(BaseAnnot annot) {
        PDFDocument document = readerView.getDocument();
        if (document != null) {
            document.addAnnot(annot);
            readerView.annotationsEdited(pageIdx, 0);
        }
    }
}
