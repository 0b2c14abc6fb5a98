// Stand-in for the PlugPDF SDK (com.epapyrus.plugpdf): a form field. The stand-in reads no forms, so pages have none.
package com.epapyrus.plugpdf.core.annotation.acroform;

public class BaseField {
}
