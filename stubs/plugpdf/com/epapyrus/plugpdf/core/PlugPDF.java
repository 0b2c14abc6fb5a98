// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf), a commercial PDF renderer no registry serves.
// Its licence check always refuses: no key is valid here.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {
    public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
        throw new PlugPDFException.InvalidLicense("The licence key is not valid");
    }
}
