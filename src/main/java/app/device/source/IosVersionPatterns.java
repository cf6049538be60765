/*
 * Holds one shared compiled pattern for pulling an iOS version out of text.
 */
package app.device.source;

import kotlin.text.Regex;

/**
 * Regular expression to extract iOS versions.
 */
public final class IosVersionPatterns {
    /**
     * Group 1 takes two or three numbers joined by hyphens or spaces after "iOS", e.g. "iOS 17-2"
     * gives "17-2".
     */
    private static final Regex iosVersionRegex = new Regex("iOS[- ](\\d+[- ]\\d+(?:[- ]\\d+)?)");
    public static Regex getIosVersionRegex() {
        return iosVersionRegex;
    }
}
