/*
 * Two fixed public integer constants, each named for a tracking service.
 */
package net.valsarex.onlinegamewithbillingml;

public final class ResourceIds {
    public static final int ADJUST_ID = 2131099648;
    public static final int MYTRACKER_ID = 2131099649;
}
