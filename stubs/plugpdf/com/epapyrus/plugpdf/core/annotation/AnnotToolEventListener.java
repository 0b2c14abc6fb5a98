// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): touches while an annotation tool is in use. Called on the main thread.
package com.epapyrus.plugpdf.core.annotation;

import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;

public interface AnnotToolEventListener {

    void onTouchBegin(int x, int y, BaseAnnotTool tool);

    void onTouchMove(int x, int y, BaseAnnotTool tool);

    void onTouchEnd(int x, int y, BaseAnnotTool tool);

    /**
     * A note is to be edited: a new one (objID -1, at the tapped point) or a tapped one. True
     * means the listener shows its own editor.
     */
    boolean onShowContentsBox(AnnotNote note);
}
