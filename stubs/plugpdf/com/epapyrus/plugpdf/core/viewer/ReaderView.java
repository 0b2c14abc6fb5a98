// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): the document view. It draws a page as its text on a blank sheet.
package com.epapyrus.plugpdf.core.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.AnnotToolEventListener;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotToolSelect;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows one page at a time, fitted to the view. In VIEW gestures a swipe turns the page (vertical
 * or horizontal by display mode), taps and long presses go to the listeners; in EDIT gestures the
 * touches drive the annotation tool. Listeners are called on the main thread.
 */
public class ReaderView extends View {

    private static final int THUMBNAIL_COLUMNS = 3;

    private volatile PDFDocument document;
    private volatile DocumentState.OPEN openState;
    private boolean openReported;
    private volatile int pageIdx;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.VERTICAL;
    private BaseGestureProcessor.GestureType gestureType = BaseGestureProcessor.GestureType.VIEW;
    private BaseAnnotTool.AnnotToolType toolType;
    private final BasePlugPDFDisplay display = new BasePlugPDFDisplay(this);

    private ReaderListener readerListener;
    private AnnotEventListener annotEventListener;
    private AnnotToolEventListener annotToolListener;
    private PageViewListener pageViewListener;
    private AnnotToolSelect.TextSelectListener textSelectListener;

    private AlertDialog.Builder searchFinishAlertBuilder;
    private AlertDialog searchFinishAlert;
    private String searchKeyword;
    private int searchPage = -1, searchStart, searchEnd;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private float dragX, dragY, thumbnailScroll;
    private PointF touchStart;
    private final List<PointF> stroke = new ArrayList<>();
    private List<RectF> selection = Collections.emptyList();

    private float scale = 1, offsetX, offsetY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new Gestures());
    }

    // ---------------------------------------------------------------- document

    /**
     * Opens a PDF held in memory; may run off the main thread. The first page is reported to the
     * ReaderListener (onLoadFinish, then onGoToPage) once one is set.
     */
    public void openData(byte[] data, int length, String password) {
        try {
            document = new PDFDocument(data, length, password);
            openState = DocumentState.OPEN.SUCCESS;
        } catch (IOException e) {
            Log.e("PlugPDF", "The document could not be opened", e);
            openState = DocumentState.OPEN.FAILURE;
        }
        pageIdx = 0;
        postInvalidate();
        handler.post(this::reportOpened);
    }

    private void reportOpened() {
        if (readerListener == null || openState == null || openReported) {
            return;
        }
        openReported = true;
        readerListener.onLoadFinish(openState);
        if (document != null) {
            pageShown(pageIdx);
        }
    }

    public PDFDocument getDocument() {
        return document;
    }

    public BasePlugPDFDisplay getPlugPDFDisplay() {
        return display;
    }

    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    /**
     * 0-based.
     */
    public int getPageIdx() {
        return pageIdx;
    }

    public void goToPage(int idx) {
        if (document == null) {
            return;
        }
        final int page = Math.max(0, Math.min(idx, document.getPageCount() - 1));
        pageIdx = page;
        selection = Collections.emptyList();
        invalidate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                pageShown(page);
            }
        });
    }

    private void pageShown(int page) {
        if (readerListener != null) {
            readerListener.onGoToPage(page, document.getPageCount());
        }
        if (pageViewListener != null) {
            pageViewListener.onPageLoadFinish(page);
            pageViewListener.onAnnotationList(page, document.getAnnots(page));
            pageViewListener.onFieldList(page, new ArrayList<BaseField>());
        }
    }

    /**
     * Called by PageView after a change to a page's annotations.
     */
    void annotationsEdited(int page, int state) {
        invalidate();
        if (pageViewListener != null) {
            pageViewListener.onAnnotationEdited(page, document.getAnnots(page), state);
        }
    }

    public boolean exportAnnotToXFDF(String path) {
        return document != null && document.exportAnnotToXFDF(path);
    }

    // ---------------------------------------------------------------- modes

    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
        thumbnailScroll = 0;
        invalidate();
    }

    public BasePlugPDFDisplay.PageDisplayMode getPageDisplayMode() {
        return displayMode;
    }

    public void changeGestureType(BaseGestureProcessor.GestureType type) {
        gestureType = type;
        touchStart = null;
        stroke.clear();
    }

    public void setAnnotationTool(BaseAnnotTool.AnnotToolType type) {
        toolType = type;
        selection = Collections.emptyList();
        invalidate();
    }

    /**
     * Lays out and draws again, e.g. after a night mode change.
     */
    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    // ---------------------------------------------------------------- search

    public void setSearchFinishAlertBuilder(AlertDialog.Builder builder) {
        searchFinishAlertBuilder = builder;
        searchFinishAlert = null;
    }

    /**
     * Finds the next (direction 1) or previous (-1) occurrence of keyword, from the hit shown on
     * the current page or else from the current page's start or end, goes to its page and marks
     * it. With none left, shows the finish alert and fires onSearchFinish.
     */
    public void search(String keyword, int direction) {
        if (document == null || keyword == null || keyword.isEmpty()) {
            return;
        }
        int step = direction < 0 ? -1 : 1;
        boolean fromHit = keyword.equalsIgnoreCase(searchKeyword) && searchPage == pageIdx;
        int from = fromHit ? searchStart : (step > 0 ? -1 : Integer.MAX_VALUE);
        searchKeyword = keyword;
        for (int page = pageIdx; page >= 0 && page < document.getPageCount(); page += step) {
            List<int[]> hits = document.find(page, keyword);
            if (step < 0) {
                Collections.reverse(hits);
            }
            for (int[] hit : hits) {
                if (page != pageIdx || (step > 0 ? hit[0] > from : hit[0] < from)) {
                    searchPage = page;
                    searchStart = hit[0];
                    searchEnd = hit[1];
                    if (page != pageIdx) {
                        goToPage(page);
                    } else {
                        invalidate();
                    }
                    return;
                }
            }
        }
        searchPage = -1;
        invalidate();
        if (searchFinishAlertBuilder != null) {
            // the builder's view can only be in one dialog, so the alert is built once
            if (searchFinishAlert == null) {
                searchFinishAlert = searchFinishAlertBuilder.create();
            }
            searchFinishAlert.show();
        }
        if (readerListener != null) {
            readerListener.onSearchFinish(true);
        }
    }

    // ---------------------------------------------------------------- listeners

    public void setReaderListener(ReaderListener listener) {
        readerListener = listener;
        handler.post(this::reportOpened);
    }

    public void setAnnotEventListener(AnnotEventListener listener) {
        annotEventListener = listener;
    }

    public void setAnnotToolListener(AnnotToolEventListener listener) {
        annotToolListener = listener;
    }

    public void setPageViewListener(PageViewListener listener) {
        pageViewListener = listener;
    }

    public void setTextSelectListener(AnnotToolSelect.TextSelectListener listener) {
        textSelectListener = listener;
    }

    // ---------------------------------------------------------------- touch

    private PointF toPage(float x, float y) {
        layoutPage();
        return new PointF((x - offsetX) / scale, (y - offsetY) / scale);
    }

    private void layoutPage() {
        PDFDocument.Page page = document.getPage(pageIdx);
        scale = getWidth() > 0 && getHeight() > 0 ? Math.min(getWidth() / page.width, getHeight() / page.height) : 1;
        offsetX = (getWidth() - page.width * scale) / 2;
        offsetY = (getHeight() - page.height * scale) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (document == null) {
            return false;
        }
        if (gestureType == BaseGestureProcessor.GestureType.EDIT && toolType != null
                && displayMode != BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
            toolTouch(event);
            return true;
        }
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            endDrag();
        }
        return true;
    }

    private void endDrag() {
        // REALISTIC is handled here exactly like HORIZONTAL, so a horizontal drag of more than a
        // quarter of the view width turns the page with no page-flip effect, unlike PlugPDF, where
        // that mode animates the turn.
        float distance = displayMode == BasePlugPDFDisplay.PageDisplayMode.VERTICAL ? dragY : dragX;
        float threshold = Math.max(displayMode == BasePlugPDFDisplay.PageDisplayMode.VERTICAL ? getHeight() : getWidth(), 4) / 4f;
        if (displayMode != BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL && Math.abs(distance) > threshold) {
            int next = pageIdx + (distance < 0 ? 1 : -1);
            if (next >= 0 && next < document.getPageCount()) {
                goToPage(next);
            }
        }
        dragX = 0;
        dragY = 0;
    }

    /**
     * These gestures only turn pages, scroll the thumbnail grid and pass taps and long presses on.
     * The stub has no pinch zoom and never calls onChangeZoom, unlike PlugPDF, whose viewer zooms
     * and reports each zoom change through that callback.
     */
    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            dragX = 0;
            dragY = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            dragX -= distanceX;
            dragY -= distanceY;
            if (displayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
                thumbnailScroll = Math.max(0, thumbnailScroll + distanceY);
                invalidate();
            }
            if (readerListener != null) {
                readerListener.onScroll((int) dragX, (int) dragY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (displayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
                pickThumbnail(e.getX(), e.getY());
                return true;
            }
            BaseAnnot annot = document.annotAt(pageIdx, toPage(e.getX(), e.getY()));
            if (annot != null && annotEventListener != null && !annotEventListener.onTapUp(annot)) {
                if (annot instanceof AnnotNote) {
                    if (annotToolListener != null) {
                        annotToolListener.onShowContentsBox((AnnotNote) annot);
                    }
                } else {
                    annotEventListener.onDoEditMenu(annot, (int) e.getX(), (int) e.getY());
                }
            }
            if (readerListener != null) {
                readerListener.onSingleTapUp(e);
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (readerListener != null) {
                readerListener.onDoubleTapUp(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (displayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
                return;
            }
            BaseAnnot annot = document.annotAt(pageIdx, toPage(e.getX(), e.getY()));
            if (annot != null && annotEventListener != null) {
                annotEventListener.onLongPressDown(annot);
            } else if (readerListener != null) {
                readerListener.onLongPress(e);
            }
        }
    }

    private void pickThumbnail(float x, float y) {
        float cell = getWidth() / (float) THUMBNAIL_COLUMNS;
        int idx = (int) ((y + thumbnailScroll) / (cell * 1.4f)) * THUMBNAIL_COLUMNS + (int) (x / Math.max(cell, 1));
        if (idx < 0 || idx >= document.getPageCount()) {
            return;
        }
        BasePlugPDFDisplay.PageDisplayMode mode = PropertyManager.getPageDisplayModeAfterThumbnail();
        setPageDisplayMode(mode);
        if (readerListener != null) {
            readerListener.onChangeDisplayMode(mode, idx);
        } else {
            goToPage(idx);
        }
    }

    private void toolTouch(MotionEvent event) {
        PointF point = toPage(event.getX(), event.getY());
        BaseAnnotTool tool = new BaseAnnotTool(toolType);
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStart = point;
                stroke.clear();
                stroke.add(point);
                if (annotToolListener != null) {
                    annotToolListener.onTouchBegin(x, y, tool);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchStart == null) {
                    break;
                }
                stroke.add(point);
                if (toolType != BaseAnnotTool.AnnotToolType.INK && toolType != BaseAnnotTool.AnnotToolType.NOTE) {
                    int[] range = document.select(pageIdx, touchStart, point);
                    selection = range == null ? Collections.<RectF>emptyList() : document.lineRects(pageIdx, range[0], range[1]);
                }
                if (annotToolListener != null) {
                    annotToolListener.onTouchMove(x, y, tool);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (touchStart == null) {
                    break;
                }
                stroke.add(point);
                if (annotToolListener != null) {
                    annotToolListener.onTouchEnd(x, y, tool);
                }
                finishTool(touchStart, point);
                touchStart = null;
                break;
            default:
                break;
        }
    }

    private void finishTool(PointF start, PointF end) {
        AnnotSetting setting = AnnotSetting.instance();
        PageView pageView = display.getPageView();
        int[] range = document.select(pageIdx, start, end);
        switch (toolType) {
            case NOTE:
                AnnotNote note = new AnnotNote(pageIdx, end, "", "", setting.getLineColor(toolType));
                if (annotToolListener == null || !annotToolListener.onShowContentsBox(note)) {
                    pageView.addNoteAnnot(end, "", "");
                }
                break;
            case INK:
                ArrayList<ArrayList<PointF>> strokes = new ArrayList<>();
                strokes.add(new ArrayList<>(stroke));
                pageView.addInkAnnot(setting.getLineColor(toolType), setting.getLineWidth(toolType), strokes);
                break;
            case TEXT_SELECT:
                if (range != null) {
                    List<RectF> rects = document.lineRects(pageIdx, range[0], range[1]);
                    String text = document.getText(pageIdx, range[0], range[1]);
                    selection = PropertyManager.isUseTextSelectPopUp() ? rects : Collections.<RectF>emptyList();
                    if (textSelectListener != null) {
                        textSelectListener.onSelectedText(rects, text);
                    }
                }
                break;
            default:
                selection = Collections.emptyList();
                if (range != null) {
                    List<RectF> rects = document.lineRects(pageIdx, range[0], range[1]);
                    pageView.addTextMarkupAnnot(rects.toArray(new RectF[0]), toolType, setting.getLineColor(toolType));
                }
                break;
        }
        stroke.clear();
        invalidate();
    }

    // ---------------------------------------------------------------- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        boolean night = PropertyManager.isEnableNightMode();
        canvas.drawColor(night ? Color.DKGRAY : Color.LTGRAY);
        PDFDocument doc = document;
        if (doc == null) {
            return;
        }
        int ink = night ? Color.LTGRAY : Color.BLACK;
        int sheet = night ? Color.BLACK : Color.WHITE;
        paint.setStyle(Paint.Style.FILL);
        if (displayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
            float cell = getWidth() / (float) THUMBNAIL_COLUMNS;
            for (int i = 0; i < doc.getPageCount(); i++) {
                float left = (i % THUMBNAIL_COLUMNS) * cell;
                float top = (i / THUMBNAIL_COLUMNS) * cell * 1.4f - thumbnailScroll;
                paint.setColor(i == pageIdx ? PropertyManager.getWrapTextColor() | 0xFF000000 : sheet);
                canvas.drawRect(left + 8, top + 8, left + cell - 8, top + cell * 1.4f - 8, paint);
                paint.setColor(ink);
                paint.setTextSize(cell / 4);
                canvas.drawText(String.valueOf(i + 1), left + cell / 3, top + cell * 0.8f, paint);
            }
            return;
        }
        PDFDocument.Page page = doc.getPage(pageIdx);
        layoutPage();
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        paint.setColor(sheet);
        canvas.drawRect(0, 0, page.width, page.height, paint);

        List<BaseAnnot> annots = doc.getAnnots(pageIdx);
        for (BaseAnnot annot : annots) {
            if (annot.getType() == BaseAnnotTool.AnnotToolType.HIGHLIGHT) {
                paint.setColor(annot.getColor());
                for (RectF rect : annot.getRects()) {
                    canvas.drawRect(rect, paint);
                }
            }
        }
        paint.setColor(PropertyManager.getWrapTextColor());
        if (searchPage == pageIdx) {
            for (RectF rect : doc.lineRects(pageIdx, searchStart, searchEnd)) {
                canvas.drawRect(rect, paint);
            }
        }
        for (RectF rect : selection) {
            canvas.drawRect(rect, paint);
        }

        paint.setColor(ink);
        for (int i = 0; i < page.charRects.length; i++) {
            RectF rect = page.charRects[i];
            if (rect != null) {
                paint.setTextSize(Math.max(rect.height(), 1));
                canvas.drawText(page.text, i, i + 1, rect.left, rect.bottom, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        for (BaseAnnot annot : annots) {
            paint.setColor(annot.getColor());
            paint.setStrokeWidth(annot.getLineWidth());
            if (annot.getType() == BaseAnnotTool.AnnotToolType.UNDERLINE || annot.getType() == BaseAnnotTool.AnnotToolType.STRIKEOUT) {
                for (RectF rect : annot.getRects()) {
                    float y = annot.getType() == BaseAnnotTool.AnnotToolType.UNDERLINE ? rect.bottom : rect.centerY();
                    canvas.drawLine(rect.left, y, rect.right, y, paint);
                }
            } else if (annot.getType() == BaseAnnotTool.AnnotToolType.INK) {
                for (List<PointF> points : annot.getInkList()) {
                    canvas.drawPath(path(points), paint);
                }
            } else if (annot instanceof AnnotNote) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(annot.getBounds(), paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
        if (gestureType == BaseGestureProcessor.GestureType.EDIT && toolType == BaseAnnotTool.AnnotToolType.INK && stroke.size() > 1) {
            paint.setColor(AnnotSetting.instance().getLineColor(toolType));
            paint.setStrokeWidth(AnnotSetting.instance().getLineWidth(toolType));
            canvas.drawPath(path(stroke), paint);
        }
        canvas.restore();
    }

    private static Path path(List<PointF> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).x, points.get(i).y);
            } else {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        }
        return path;
    }
}
