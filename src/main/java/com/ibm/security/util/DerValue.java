package com.ibm.security.util;

import java.io.IOException;

/**
 * One DER tag-length-value, read by the JDK's own DER parser.
 */
public class DerValue extends sun.security.util.DerValue {

    /**
     * Throws IOException when the bytes are not exactly one DER value.
     */
    public DerValue(byte[] encoding) throws IOException {
        // All parsing and checking belongs to the superclass.
        super(encoding);
    }
}
