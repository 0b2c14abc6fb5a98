// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): an opened document, its pages' text and its annotations.
package com.epapyrus.plugpdf.core;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool.AnnotToolType;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Page sizes and text (with each character's box) are read once with PDFBox when the document is
 * opened; annotations live here, in page points with the origin at the top left, and travel as
 * XFDF (PDF coordinates, origin bottom left).
 */
public class PDFDocument {

    private static final String TAG = "PlugPDF";

    private final List<Page> pages = new ArrayList<>();
    private final List<List<BaseAnnot>> annots = new ArrayList<>();
    private int nextObjID = 1;

    /**
     * One page: its size and its text, where charRects[i] is the box of text.charAt(i) (null for
     * the spaces and line breaks put between words and lines).
     */
    public static class Page {
        public final float width, height;
        public final String text;
        public final RectF[] charRects;

        Page(float width, float height, String text, RectF[] charRects) {
            this.width = width;
            this.height = height;
            this.text = text;
            this.charRects = charRects;
        }
    }

    /**
     * No page image is ever drawn here, unlike the library, which renders its pages itself.
     */
    public PDFDocument(byte[] data, int length, String password) throws IOException {
        byte[] bytes = length == data.length ? data : Arrays.copyOf(data, length);
        try (PDDocument document = PDDocument.load(bytes, password)) {
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                PDRectangle box = document.getPage(i).getCropBox();
                PageText stripper = new PageText();
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                stripper.writeText(document, new StringWriter());
                pages.add(new Page(box.getWidth(), box.getHeight(), stripper.text.toString(),
                        stripper.rects.toArray(new RectF[0])));
                annots.add(new ArrayList<BaseAnnot>());
            }
        }
    }

    private static class PageText extends PDFTextStripper {
        final StringBuilder text = new StringBuilder();
        final List<RectF> rects = new ArrayList<>();

        PageText() throws IOException {
            setSortByPosition(true);
        }

        @Override
        protected void writeString(String string, List<TextPosition> positions) {
            for (TextPosition position : positions) {
                float height = position.getHeightDir() > 0 ? position.getHeightDir() : position.getFontSizeInPt();
                RectF rect = new RectF(position.getXDirAdj(), position.getYDirAdj() - height,
                        position.getXDirAdj() + position.getWidthDirAdj(), position.getYDirAdj());
                String unicode = position.getUnicode();
                for (int i = 0; i < unicode.length(); i++) {
                    text.append(unicode.charAt(i));
                    rects.add(rect);
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            text.append(' ');
            rects.add(null);
        }

        @Override
        protected void writeLineSeparator() {
            text.append('\n');
            rects.add(null);
        }
    }

    public int getPageCount() {
        return pages.size();
    }

    public Page getPage(int pageIdx) {
        return pages.get(pageIdx);
    }

    // ---------------------------------------------------------------- text

    /**
     * Every case-insensitive occurrence of keyword on the page, as {start, end} character indexes.
     */
    public List<int[]> find(int pageIdx, String keyword) {
        List<int[]> hits = new ArrayList<>();
        String text = pages.get(pageIdx).text.toLowerCase(Locale.ROOT);
        String word = keyword.toLowerCase(Locale.ROOT);
        for (int at = text.indexOf(word); at >= 0 && !word.isEmpty(); at = text.indexOf(word, at + 1)) {
            hits.add(new int[]{at, at + word.length()});
        }
        return hits;
    }

    /**
     * The text between the characters nearest to two points, as {start, end} character indexes;
     * null on a page without text.
     */
    public int[] select(int pageIdx, PointF from, PointF to) {
        int first = charAt(pageIdx, from);
        int last = charAt(pageIdx, to);
        if (first < 0 || last < 0) {
            return null;
        }
        return new int[]{Math.min(first, last), Math.max(first, last) + 1};
    }

    private int charAt(int pageIdx, PointF point) {
        RectF[] rects = pages.get(pageIdx).charRects;
        int nearest = -1;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < rects.length; i++) {
            if (rects[i] == null) {
                continue;
            }
            double dx = Math.max(0, Math.max(rects[i].left - point.x, point.x - rects[i].right));
            double dy = Math.max(0, Math.max(rects[i].top - point.y, point.y - rects[i].bottom));
            double distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }

    public String getText(int pageIdx, int start, int end) {
        return pages.get(pageIdx).text.substring(start, end);
    }

    /**
     * The boxes of the characters start..end-1, joined into one rectangle per line.
     */
    public List<RectF> lineRects(int pageIdx, int start, int end) {
        RectF[] rects = pages.get(pageIdx).charRects;
        List<RectF> lines = new ArrayList<>();
        RectF line = null;
        for (int i = start; i < end; i++) {
            RectF rect = rects[i];
            if (rect == null) {
                continue;
            }
            if (line != null && Math.abs(rect.centerY() - line.centerY()) < line.height() / 2) {
                line.union(rect);
            } else {
                line = new RectF(rect);
                lines.add(line);
            }
        }
        return lines;
    }

    // ---------------------------------------------------------------- annotations

    public List<BaseAnnot> getAnnots(int pageIdx) {
        return new ArrayList<>(annots.get(pageIdx));
    }

    public int getAnnotCount(int pageIdx) {
        return annots.get(pageIdx).size();
    }

    /**
     * Gives the annotation its objID and puts it on its page.
     */
    public BaseAnnot addAnnot(BaseAnnot annot) {
        annot.setObjID(nextObjID++);
        annots.get(annot.getPageIdx()).add(annot);
        return annot;
    }

    public boolean removeAnnot(int pageIdx, int objID) {
        for (BaseAnnot annot : annots.get(pageIdx)) {
            if (annot.getObjID() == objID) {
                return annots.get(pageIdx).remove(annot);
            }
        }
        return false;
    }

    /**
     * The topmost annotation within a few points of a point, or null.
     */
    public BaseAnnot annotAt(int pageIdx, PointF point) {
        List<BaseAnnot> list = annots.get(pageIdx);
        for (int i = list.size() - 1; i >= 0; i--) {
            RectF bounds = list.get(i).getBounds();
            bounds.inset(-4, -4);
            if (bounds.contains(point.x, point.y)) {
                return list.get(i);
            }
        }
        return null;
    }

    /**
     * subtype: "Highlight", "Underline" or "StrikeOut".
     */
    public void insertTextMarkupAnnot(int pageIdx, RectF[] rects, int r, int g, int b, String subtype) {
        AnnotToolType type = subtype.equalsIgnoreCase("Highlight") ? AnnotToolType.HIGHLIGHT
                : subtype.equalsIgnoreCase("Underline") ? AnnotToolType.UNDERLINE : AnnotToolType.STRIKEOUT;
        addAnnot(new BaseAnnot(pageIdx, type, argb(255, r, g, b), AnnotSetting.instance().getLineWidth(type),
                Arrays.asList(rects), null));
    }

    public void insertNoteAnnot(int pageIdx, PointF pos, String title, String contents) {
        addAnnot(new AnnotNote(pageIdx, pos, title, contents, AnnotSetting.instance().getLineColor(AnnotToolType.NOTE)));
    }

    public void insertInkAnnot(int pageIdx, PointF[][] strokes, int r, int g, int b, int a, float width) {
        List<List<PointF>> inkList = new ArrayList<>();
        for (PointF[] stroke : strokes) {
            inkList.add(Arrays.asList(stroke));
        }
        addAnnot(new BaseAnnot(pageIdx, AnnotToolType.INK, argb(a, r, g, b), width, null, inkList));
    }

    private static int argb(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    // ---------------------------------------------------------------- XFDF

    private static final String[] XFDF_TAGS = {"highlight", "underline", "strikeout", "ink", "text"};
    private static final AnnotToolType[] XFDF_TYPES = {AnnotToolType.HIGHLIGHT, AnnotToolType.UNDERLINE,
            AnnotToolType.STRIKEOUT, AnnotToolType.INK, AnnotToolType.NOTE};

    /**
     * Writes every annotation of the document to an XFDF file.
     */
    public boolean exportAnnotToXFDF(String path) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\">\n<annots>\n");
        for (int p = 0; p < pages.size(); p++) {
            // page y turned to PDF y in double, so that reading it back gives the same float
            double height = pages.get(p).height;
            for (BaseAnnot annot : annots.get(p)) {
                String tag = XFDF_TAGS[Arrays.asList(XFDF_TYPES).indexOf(annot.getType())];
                RectF bounds = annot.getBounds();
                xml.append('<').append(tag)
                        .append(" page=\"").append(p)
                        .append("\" name=\"").append(annot.getObjID())
                        .append("\" rect=\"").append(bounds.left).append(',').append(height - bounds.bottom).append(',')
                        .append(bounds.right).append(',').append(height - bounds.top)
                        .append("\" color=\"").append(String.format("#%06X", annot.getColor() & 0xFFFFFF))
                        .append("\" opacity=\"").append((annot.getColor() >>> 24) / 255f)
                        .append("\" width=\"").append(annot.getLineWidth()).append('"');
                if (annot instanceof AnnotNote) {
                    AnnotNote note = (AnnotNote) annot;
                    xml.append(" title=\"").append(escape(note.getTitle())).append("\" icon=\"Comment\"><contents>")
                            .append(escape(note.getContents())).append("</contents>");
                } else if (annot.getType() == AnnotToolType.INK) {
                    xml.append("><inklist>");
                    for (List<PointF> stroke : annot.getInkList()) {
                        xml.append("<gesture>");
                        for (int i = 0; i < stroke.size(); i++) {
                            xml.append(i == 0 ? "" : ";").append(stroke.get(i).x).append(',').append(height - stroke.get(i).y);
                        }
                        xml.append("</gesture>");
                    }
                    xml.append("</inklist>");
                } else {
                    // quadpoints per line: upper left, upper right, lower left, lower right
                    xml.append(" coords=\"");
                    List<RectF> rects = annot.getRects();
                    for (int i = 0; i < rects.size(); i++) {
                        RectF r = rects.get(i);
                        double top = height - r.top;
                        double bottom = height - r.bottom;
                        xml.append(i == 0 ? "" : ",").append(r.left).append(',').append(top).append(',').append(r.right)
                                .append(',').append(top).append(',').append(r.left).append(',').append(bottom).append(',')
                                .append(r.right).append(',').append(bottom);
                    }
                    xml.append("\">");
                }
                xml.append("</").append(tag).append(">\n");
            }
        }
        xml.append("</annots>\n</xfdf>\n");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            out.write(xml.toString());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "XFDF export failed", e);
            return false;
        }
    }

    /**
     * Adds the annotations of an XFDF file (as exportAnnotToXFDF writes them) to the document.
     */
    public boolean importAnnotFromXFDF(String path) {
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                    .getElementsByTagName("annots");
            if (list.getLength() == 0) {
                return true;
            }
            for (Node node = list.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element) {
                    importAnnot((Element) node);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "XFDF import failed", e);
            return false;
        }
    }

    private void importAnnot(Element element) {
        int index = Arrays.asList(XFDF_TAGS).indexOf(element.getTagName().toLowerCase(Locale.ROOT));
        int pageIdx = Integer.parseInt(element.getAttribute("page"));
        if (index < 0 || pageIdx < 0 || pageIdx >= pages.size()) {
            return;
        }
        AnnotToolType type = XFDF_TYPES[index];
        double height = pages.get(pageIdx).height;
        int alpha = element.hasAttribute("opacity") ? Math.round(Float.parseFloat(element.getAttribute("opacity")) * 255) : 255;
        int color = alpha << 24 | Integer.parseInt(element.getAttribute("color").substring(1), 16);
        float width = element.hasAttribute("width") ? Float.parseFloat(element.getAttribute("width")) : 1f;
        if (type == AnnotToolType.NOTE) {
            double[] rect = numbers(element.getAttribute("rect"), ",");
            NodeList contents = element.getElementsByTagName("contents");
            addAnnot(new AnnotNote(pageIdx, new PointF((float) rect[0], (float) (height - rect[3])), element.getAttribute("title"),
                    contents.getLength() > 0 ? contents.item(0).getTextContent() : "", color));
        } else if (type == AnnotToolType.INK) {
            List<List<PointF>> inkList = new ArrayList<>();
            NodeList gestures = element.getElementsByTagName("gesture");
            for (int i = 0; i < gestures.getLength(); i++) {
                double[] xy = numbers(gestures.item(i).getTextContent(), "[,;]");
                List<PointF> stroke = new ArrayList<>();
                for (int j = 0; j + 1 < xy.length; j += 2) {
                    stroke.add(new PointF((float) xy[j], (float) (height - xy[j + 1])));
                }
                inkList.add(stroke);
            }
            addAnnot(new BaseAnnot(pageIdx, type, color, width, null, inkList));
        } else {
            double[] coords = numbers(element.getAttribute("coords"), ",");
            List<RectF> rects = new ArrayList<>();
            for (int i = 0; i + 7 < coords.length; i += 8) {
                rects.add(new RectF((float) Math.min(coords[i], coords[i + 4]), (float) (height - Math.max(coords[i + 1], coords[i + 5])),
                        (float) Math.max(coords[i + 2], coords[i + 6]), (float) (height - Math.min(coords[i + 1], coords[i + 5]))));
            }
            addAnnot(new BaseAnnot(pageIdx, type, color, width, rects, null));
        }
    }

    private static double[] numbers(String text, String separator) {
        String[] parts = text.trim().split(separator);
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = parts[i].trim().isEmpty() ? 0 : Double.parseDouble(parts[i].trim());
        }
        return values;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }
}
