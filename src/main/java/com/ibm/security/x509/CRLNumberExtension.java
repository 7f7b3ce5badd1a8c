package com.ibm.security.x509;

import java.io.IOException;

/**
 * The CRL Number extension (2.5.29.20), decoded by the JDK's own extension class. get("value")
 * returns the number as a BigInteger.
 */
public class CRLNumberExtension extends sun.security.x509.CRLNumberExtension {

    /**
     * value is the extension value without its OCTET STRING wrapper, a DER INTEGER. Throws
     * IOException when it is not one.
     */
    public CRLNumberExtension(Boolean critical, Object value) throws IOException {
        // Both arguments go unchanged to the JDK class, which does all the decoding.
        super(critical, value);
    }
}
