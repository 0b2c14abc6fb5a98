// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): an annotation tool and the tool types.
package com.epapyrus.plugpdf.core.annotation.tool;

public class BaseAnnotTool {

    /**
     * The tools; name() is also the annotation's type name.
     */
    public enum AnnotToolType {
        HIGHLIGHT, UNDERLINE, STRIKEOUT, INK, NOTE, TEXT_SELECT
    }

    private final AnnotToolType toolType;

    public BaseAnnotTool(AnnotToolType toolType) {
        this.toolType = toolType;
    }

    public AnnotToolType getToolType() {
        return toolType;
    }
}
