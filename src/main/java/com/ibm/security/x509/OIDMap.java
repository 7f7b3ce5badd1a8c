package com.ibm.security.x509;

import sun.security.util.ObjectIdentifier;

/**
 * Maps attribute names, such as "x509.info.extensions.CRLNumber", to object identifiers through
 * the JDK's own table.
 */
public class OIDMap {

    /**
     * There are no instances; only static lookups.
     */
    private OIDMap() {
    }

    /**
     * Returns the object identifier of the attribute name, or null when the name is unknown.
     */
    public static ObjectIdentifier getOID(String name) {
        // Unknown names give null, so callers must check before use.
        return sun.security.x509.OIDMap.getOID(name);
    }
}
