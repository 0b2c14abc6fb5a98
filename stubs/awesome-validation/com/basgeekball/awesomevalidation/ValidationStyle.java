// Stand-in for AwesomeValidation (com.basgeekball:awesome-validation), which no registry here serves.
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    /**
     * The library also has COLORATION and UNDERLABEL.
     */
    BASIC
}
