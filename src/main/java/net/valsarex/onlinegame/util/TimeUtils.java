/*
 * Wall-clock time helpers; getUnixTime truncates by integer division, so 1999 ms gives 1 second.
 */
package net.valsarex.onlinegame.util;

public class TimeUtils {
    //Current time in milliseconds
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    //Current time in seconds
    public static long getUnixTime() {
        return System.currentTimeMillis() / 1000;
    }
}
