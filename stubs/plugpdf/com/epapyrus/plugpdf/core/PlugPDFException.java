// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf), a commercial PDF renderer no registry serves.
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends Exception {
    public PlugPDFException(String message) {
        super(message);
    }

    public static class InvalidLicense extends PlugPDFException {
        public InvalidLicense(String message) {
            super(message);
        }
    }
}
