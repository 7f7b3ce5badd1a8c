/*
 * Filters CRLs by issuer, CRL number range and validity time, for use wherever a `CRLSelector` is
 * accepted. The setters and adders fill criterion fields, and each null field means "no
 * constraint". `match` checks only the fields that are set, in order: issuer, then number range,
 * then date. The first failing check returns false. Issuers live in two parallel lists: parsed
 * principals, which `match` compares, and the form the caller supplied, which `getIssuerNames`
 * returns. Loading the class first runs the `CertPathHelperInitializer` hook once.
 */
package java.security.cert;

import com.ibm.misc.Debug;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.CRLNumberExtension;
import com.ibm.security.x509.OIDMap;
import com.ibm.security.x509.X509CRLImpl;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

public class X509CRLSelector
implements CRLSelector {
    private static final Debug debug = Debug.getInstance("certpath");
    /**
     * Principals compared against the CRL issuer in `match`; null means any issuer is accepted.
     */
    private Collection<X500Principal> issuerNames;
    /**
     * Kept alongside `issuerNames` and filled in step with it. It holds byte arrays, RFC 2253
     * strings, or principals, depending on which method added the name.
     */
    private Collection<Object> issuerNamesFromApp;
    private BigInteger minCRLNumber;
    private BigInteger maxCRLNumber;
    private Date dateAndTime;
    private X509Certificate certificate;

    static {
        // Skipped once the hook has run, so only the first selector class load in the process
        // triggers it.
        if (!CertPathHelperInitializer.isInitialized()) {
            CertPathHelperInitializer.init();
        }
    }

    public void setIssuerNames(Collection<?> names) throws IOException {
        // A null or empty collection clears the issuer criterion instead of making it match
        // nothing.
        if (names == null || names.size() <= 0) {
            this.issuerNames = null;
            this.issuerNamesFromApp = null;
        } else {
            this.issuerNames = new ArrayList<X500Principal>();
            this.issuerNamesFromApp = new ArrayList<Object>();
            Iterator<?> iterator = names.iterator();
            while (iterator.hasNext()) {
                Object name = iterator.next();
                if (name instanceof byte[]) {
                    this.addIssuerName((byte[])name);
                    continue;
                }
                if (name instanceof String) {
                    this.addIssuerName((String)name);
                    continue;
                }
                // Any other element type aborts the loop. Names added before it stay in the
                // freshly created lists, replacing the old criterion.
                throw new IOException("name not byte array or String");
            }
        }
    }

    public void setIssuers(Collection<X500Principal> issuers) {
        if (issuers == null || issuers.isEmpty()) {
            this.issuerNames = null;
            this.issuerNamesFromApp = null;
        } else {
            // Both lists get their own copies, so later changes to the caller's collection do not
            // affect matching.
            this.issuerNames = new ArrayList<X500Principal>(issuers);
            this.issuerNamesFromApp = new ArrayList<Object>(issuers);
        }
    }

    public void addIssuerName(String name) throws IOException {
        if (name == null) {
            throw new IOException("Name is null");
        }
        X500Principal principal;
        try {
            principal = new X500Principal(name);
        }
        catch (IllegalArgumentException illegalArgumentException) {
            // The parser's IllegalArgumentException is rethrown as IOException, keeping the
            // original as its cause.
            throw (IOException)new IOException("Invalid name").initCause(illegalArgumentException);
        }
        if (this.issuerNames == null) {
            this.issuerNames = new ArrayList<X500Principal>();
            this.issuerNamesFromApp = new ArrayList<Object>();
        }
        this.issuerNames.add(principal);
        // Stores the RFC 2253 rendering, not the caller's text. For example, `CN=A, O=B` comes
        // back from `getIssuerNames` as `CN=A,O=B`.
        this.issuerNamesFromApp.add(principal.getName("RFC2253"));
    }

    public void addIssuerName(byte[] name) throws IOException {
        if (name == null) {
            throw new IOException("name is null");
        }
        // Cloned before parsing, so the stored bytes cannot be changed later through the caller's
        // array.
        byte[] nameCopy = name.clone();
        X500Principal principal;
        try {
            principal = new X500Principal(nameCopy);
        }
        catch (IllegalArgumentException illegalArgumentException) {
            throw (IOException)new IOException("Invalid name").initCause(illegalArgumentException);
        }
        if (this.issuerNames == null) {
            this.issuerNames = new ArrayList<X500Principal>();
            this.issuerNamesFromApp = new ArrayList<Object>();
        }
        this.issuerNames.add(principal);
        this.issuerNamesFromApp.add(nameCopy);
    }

    /**
     * Unlike the name adders, this checks each list for null separately and does not validate its
     * argument.
     */
    public void addIssuer(X500Principal issuer) {
        if (this.issuerNames == null) {
            this.issuerNames = new ArrayList<X500Principal>();
        }
        this.issuerNames.add(issuer);
        if (this.issuerNamesFromApp == null) {
            this.issuerNamesFromApp = new ArrayList<Object>();
        }
        this.issuerNamesFromApp.add(issuer);
    }

    /**
     * Together with the maximum, this gives an inclusive range. With min 5 and max 10, CRL numbers
     * 5 and 10 match, while 4 and 11 do not.
     */
    public void setMinCRLNumber(BigInteger minCRL) {
        this.minCRLNumber = minCRL;
    }

    public void setMaxCRLNumber(BigInteger maxCRL) {
        this.maxCRLNumber = maxCRL;
    }

    public void setDateAndTime(Date dateAndTime) {
        // Copied in and copied out in the getter, so the caller's Date object can be changed
        // freely.
        this.dateAndTime = dateAndTime != null ? (Date)dateAndTime.clone() : null;
    }

    public void setCertificateChecking(X509Certificate cert) {
        this.certificate = cert;
    }

    /**
     * Returns a new list, or null when no issuer criterion is set. Stored byte arrays are cloned,
     * principals are turned into their DER encoding, and strings are returned as stored.
     */
    public Collection<Object> getIssuerNames() {
        ArrayList<Object> names = null;
        if (this.issuerNamesFromApp != null) {
            names = new ArrayList<Object>();
            Iterator<Object> iterator = this.issuerNamesFromApp.iterator();
            while (iterator.hasNext()) {
                Object name = iterator.next();
                if (name instanceof byte[]) {
                    names.add(((byte[])name).clone());
                    continue;
                }
                if (name instanceof X500Principal) {
                    names.add(((X500Principal)name).getEncoded());
                    continue;
                }
                names.add(name);
            }
        }
        return names;
    }

    public Collection<X500Principal> getIssuers() {
        if (this.issuerNames != null) {
            // This is a read-only view over the live list, so issuers added later show up in it.
            return Collections.unmodifiableCollection(this.issuerNames);
        }
        return null;
    }

    public BigInteger getMinCRL() {
        return this.minCRLNumber;
    }

    public BigInteger getMaxCRL() {
        return this.maxCRLNumber;
    }

    public Date getDateAndTime() {
        return this.dateAndTime != null ? (Date)this.dateAndTime.clone() : null;
    }

    public X509Certificate getCertificateChecking() {
        return this.certificate;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("X509CRLSelector: [");
        stringBuffer.append("\n    IssuerNames:");
        if (this.issuerNames != null) {
            stringBuffer.append(this.dumpIssuerNames(this.issuerNames));
        }
        stringBuffer.append("\n    MinCRLNumber:");
        if (this.minCRLNumber != null) {
            stringBuffer.append(this.minCRLNumber);
        }
        stringBuffer.append("\n    MaxCRLNumber:");
        if (this.maxCRLNumber != null) {
            stringBuffer.append(this.maxCRLNumber);
        }
        stringBuffer.append("\n    DateAndTime:");
        if (this.dateAndTime != null) {
            stringBuffer.append(this.dateAndTime);
        }
        stringBuffer.append("\n    Certificate being checked:");
        if (this.certificate != null) {
            stringBuffer.append(this.certificate);
        }
        stringBuffer.append("\n]");
        return stringBuffer.toString();
    }

    private String dumpIssuerNames(Collection<X500Principal> issuerNames) {
        StringBuffer stringBuffer = new StringBuffer();
        Iterator<X500Principal> iterator = issuerNames.iterator();
        while (iterator.hasNext()) {
            stringBuffer.append("    " + iterator.next() + "\n");
        }
        return stringBuffer.toString();
    }

    public boolean match(CRL crl) {
        if (!(crl instanceof X509CRL)) {
            if (debug != null) {
                System.out.println("X509CRLSelector.match: not an X509CRL");
            }
            return false;
        }
        X509CRLImpl x509CRLImpl = null;
        try {
            // The CRL is re-parsed from its encoding, so the extension lookup below works whatever
            // `X509CRL` subclass was passed in. A CRL that fails to parse is simply rejected.
            x509CRLImpl = new X509CRLImpl(((X509CRL)crl).getEncoded());
        }
        catch (CRLException crlException) {
            if (debug != null) {
                System.out.println("X509CRLSelector.match: exception");
                crlException.printStackTrace();
            }
            return false;
        }
        boolean found = false;
        if (this.issuerNames != null) {
            Iterator<X500Principal> iterator = this.issuerNames.iterator();
            while (iterator.hasNext()) {
                // Principal equality decides the match. One equal issuer in the list is enough.
                if (!iterator.next().equals(x509CRLImpl.getIssuerX500Principal())) continue;
                found = true;
                break;
            }
            if (!found) {
                if (debug != null) {
                    System.out.println("X509CRLSelector.match: issuer DNs do not match");
                }
                return false;
            }
        }
        // The CRL number extension is read only when a bound is set. Without it, CRLs lacking the
        // extension still pass.
        if (this.getMinCRL() != null || this.getMaxCRL() != null) {
            BigInteger crlNumber = null;
            try {
                Object[] extension = this.getExtension("x509.info.extensions.CRLNumber", x509CRLImpl);
                // `extension[1]` is the unwrapped extension value, or null when the CRL has no CRL
                // number.
                CRLNumberExtension crlNumberExtension = new CRLNumberExtension((Boolean)extension[0], extension[1]);
                crlNumber = crlNumberExtension.get("value");
            }
            catch (CertPathValidatorException certPathValidatorException) {
                if (debug != null) {
                    System.out.println("X509CRLSelector.match: exception");
                    certPathValidatorException.printStackTrace();
                }
                return false;
            }
            catch (IOException iOException) {
                if (debug != null) {
                    System.out.println("X509CRLSelector.match: exception");
                    iOException.printStackTrace();
                }
                return false;
            }
            catch (NullPointerException nullPointerException) {
                if (debug != null) {
                    System.out.println("X509CRLSelector.match: no CRLNumber");
                    nullPointerException.printStackTrace();
                }
                return false;
            }
            if (this.getMinCRL() != null && crlNumber.compareTo(this.getMinCRL()) < 0) {
                if (debug != null) {
                    System.out.println("X509CRLSelector.match: CRLNumber too small");
                }
                return false;
            }
            if (this.getMaxCRL() != null && crlNumber.compareTo(this.getMaxCRL()) > 0) {
                if (debug != null) {
                    System.out.println("X509CRLSelector.match: CRLNumber too large");
                }
                return false;
            }
        }
        if (this.getDateAndTime() != null) {
            Date nextUpdate = x509CRLImpl.getNextUpdate();
            if (nextUpdate == null) {
                if (debug != null) {
                    System.out.println("X509CRLSelector.match: nextUpdate null");
                }
                return false;
            }
            Date date = this.getDateAndTime();
            // The selector's time must lie in the half-open range [thisUpdate, nextUpdate). With
            // thisUpdate at 100 and nextUpdate at 200, times 100 and 199 match, while 99 and 200
            // do not.
            if (date.before(x509CRLImpl.getThisUpdate()) || !date.before(x509CRLImpl.getNextUpdate())) {
                if (debug != null) {
                    System.out.println("X509CRLSelector.match: update out of range");
                }
                return false;
            }
        }
        return true;
    }

    // Returns { criticality flag, extension value without the outer OCTET STRING }.
    private Object[] getExtension(String ident, X509CRL crl) throws CertPathValidatorException {
        boolean critical = false;
        String oid = OIDMap.getOID(ident).toString();
        // `getExtensionValue` returns the DER OCTET STRING wrapper, which is stripped below. Null
        // means the extension is absent, and the result is then {false, null}.
        byte[] extensionBytes = crl.getExtensionValue(oid);
        if (extensionBytes != null) {
            // The flag is true only if the CRL lists this OID among its critical extensions.
            critical = crl.getCriticalExtensionOIDs().contains(oid);
            try {
                DerValue derValue = new DerValue(extensionBytes);
                extensionBytes = derValue.getOctetString();
            }
            catch (IOException iOException) {
                throw new CertPathValidatorException("an internal error has occurred", iOException);
            }
        }
        Object[] result = new Object[2];
        result[0] = Boolean.valueOf(critical);
        result[1] = extensionBytes;
        return result;
    }

    public Object clone() {
        try {
            X509CRLSelector x509CRLSelector = (X509CRLSelector)super.clone();
            if (this.issuerNames != null) {
                // Both issuer lists are copied, so adding names to the clone leaves the original
                // unchanged. The other fields stay shared; the Date is copied by its setter and
                // getter anyway.
                x509CRLSelector.issuerNames = new ArrayList<X500Principal>(this.issuerNames);
                x509CRLSelector.issuerNamesFromApp = new ArrayList<Object>(this.issuerNamesFromApp);
            }
            return x509CRLSelector;
        }
        catch (CloneNotSupportedException cloneNotSupportedException) {
            // This cannot happen, because the class implements Cloneable through `CRLSelector`. It
            // is turned into an unchecked error so `clone` declares no checked exception.
            throw new InternalError(cloneNotSupportedException.toString());
        }
    }
}
