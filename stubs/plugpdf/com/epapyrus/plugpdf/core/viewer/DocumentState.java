// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): the outcome of opening a document.
package com.epapyrus.plugpdf.core.viewer;

public class DocumentState {

    public enum OPEN {
        SUCCESS, FAILURE
    }
}
