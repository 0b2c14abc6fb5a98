// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): colour and line width each annotation tool draws with.
package com.epapyrus.plugpdf.core.annotation.tool;

import java.util.EnumMap;
import java.util.Map;

public class AnnotSetting {

    private static AnnotSetting instance;

    private final Map<BaseAnnotTool.AnnotToolType, Integer> colors = new EnumMap<>(BaseAnnotTool.AnnotToolType.class);
    private final Map<BaseAnnotTool.AnnotToolType, Float> widths = new EnumMap<>(BaseAnnotTool.AnnotToolType.class);

    private AnnotSetting() {
        colors.put(BaseAnnotTool.AnnotToolType.HIGHLIGHT, 0x80FFFF00);
        colors.put(BaseAnnotTool.AnnotToolType.UNDERLINE, 0xFF0000FF);
        colors.put(BaseAnnotTool.AnnotToolType.STRIKEOUT, 0xFFFF0000);
        colors.put(BaseAnnotTool.AnnotToolType.NOTE, 0xFFFFD600);
    }

    public static synchronized AnnotSetting instance() {
        if (instance == null) {
            instance = new AnnotSetting();
        }
        return instance;
    }

    public void setLineWidth(float width, BaseAnnotTool.AnnotToolType type) {
        widths.put(type, width);
    }

    public void setLineColor(int color, BaseAnnotTool.AnnotToolType type) {
        colors.put(type, color);
    }

    /**
     * 1 unless set.
     */
    public float getLineWidth(BaseAnnotTool.AnnotToolType type) {
        Float width = widths.get(type);
        return width == null ? 1f : width;
    }

    /**
     * Opaque black unless set or given a default.
     */
    public int getLineColor(BaseAnnotTool.AnnotToolType type) {
        Integer color = colors.get(type);
        return color == null ? 0xFF000000 : color;
    }
}
