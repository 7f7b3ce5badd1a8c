package com.ibm.security.x509;

import java.security.cert.CRLException;

/**
 * An X.509 CRL parsed from its DER encoding by the JDK's own CRL implementation.
 */
public class X509CRLImpl extends sun.security.x509.X509CRLImpl {

    /**
     * Throws CRLException when the bytes do not parse as a CRL.
     */
    public X509CRLImpl(byte[] encoding) throws CRLException {
        // The JDK superclass parses the encoding; this class adds nothing.
        super(encoding);
    }
}
