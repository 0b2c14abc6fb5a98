// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): the ReaderView's page layout and its page views.
package com.epapyrus.plugpdf.core.viewer;

public class BasePlugPDFDisplay {

    /**
     * VERTICAL pages by vertical swipes, HORIZONTAL and REALISTIC (page flip) by horizontal ones;
     * THUMBNAIL shows a grid of pages to pick from.
     */
    public enum PageDisplayMode {
        VERTICAL, HORIZONTAL, REALISTIC, THUMBNAIL
    }

    private final ReaderView readerView;

    BasePlugPDFDisplay(ReaderView readerView) {
        this.readerView = readerView;
    }

    /**
     * The page shown now.
     */
    public PageView getPageView() {
        return new PageView(readerView, readerView.getPageIdx());
    }

    public PageView getPageView(int pageIdx) {
        return new PageView(readerView, pageIdx);
    }
}
