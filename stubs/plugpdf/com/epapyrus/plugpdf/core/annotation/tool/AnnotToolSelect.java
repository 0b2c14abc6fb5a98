// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): the text selection tool's listener.
package com.epapyrus.plugpdf.core.annotation.tool;

import android.graphics.RectF;

import java.util.List;

public class AnnotToolSelect {

    /**
     * Told of text selected with the TEXT_SELECT tool: one rectangle per line (page points, origin
     * top left) and the text.
     */
    public interface TextSelectListener {
        boolean onSelectedText(List<RectF> rects, String text);
    }
}
