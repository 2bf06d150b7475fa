/*
 * Strings used to build and read intents; each value must match wherever the same name is read.
 */
package com.sybemex.bsalerts.bsalerts;

/**
 * Intent action and extra names.
 */
public class Constants
{
    public static final String ALERTS_ACTION = "com.sybemex.bsalerts.bsalerts.ALERTS";
    public static final String SUBTYPE = "subtype";
    public static final String REGISTER_POINT_ACTION = "registerPoint";
    public static final String HOME = "home";
}
