// Stand-in for the Adjust SDK's log levels. Not the real SDK.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Fewer levels than the real SDK's LogLevel.
     */
    VERBOSE, INFO, SUPRESS
}
