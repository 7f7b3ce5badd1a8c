package com.ibm.misc;

/**
 * Debugging switch for one option. It is on when the system property java.security.debug names
 * the option or "all"; the JDK's own sun.security.util.Debug reads the property and prints.
 */
public class Debug extends sun.security.util.Debug {

    /**
     * Returns a Debug when debugging of the option is on, and null otherwise.
     */
    public static Debug getInstance(String option) {
        // Callers must check for null before printing.
        return isOn(option) ? new Debug() : null;
    }
}
