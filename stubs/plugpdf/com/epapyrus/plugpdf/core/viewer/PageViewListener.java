// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): what a shown page tells the ReaderView's owner. Called on the main thread.
package com.epapyrus.plugpdf.core.viewer;

import android.graphics.Bitmap;

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;

import java.util.List;

public interface PageViewListener {

    void onPageLoadFinish(int pageIdx);

    /**
     * The stand-in draws pages straight onto the view and caches no bitmap, so it never fires this.
     */
    void cachePageBitmap(int pageIdx, Bitmap bitmap);

    void onAnnotationList(int pageIdx, List<BaseAnnot> annots);

    void onFieldList(int pageIdx, List<BaseField> fields);

    /**
     * The page's annotations changed: state 0 when one was added or edited, 1 when one was removed.
     */
    void onAnnotationEdited(int pageIdx, List<BaseAnnot> annots, int state);
}
