/*
 * Holds two public Integer constants, REQUEST_CODE and CLIENT_ID, for other classes to read.
 */
package app;

public final class ProfileConstants {
    public static final Integer REQUEST_CODE = 2313;
    public static final Integer CLIENT_ID = 6143607;
}
