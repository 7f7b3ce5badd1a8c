/*
 * Checks X509CRLSelector against CRLs built and signed on the fly with Bouncy Castle. The cases
 * cover each way of naming an issuer, rejected names, inclusive CRL number bounds, the
 * update-window date check, reading names back, and cloning. They also cover a CRL that is not
 * X.509, selection through the "Collection" CertStore, and a run of the example program in a child
 * JVM. Each CRL gets a fresh EC key, so only issuer, number and dates vary between them.
 */
package security.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509CRLSelectorTest {
    /**
     * The issuer most CRLs are built with; "CN=CA Two" serves as an issuer that must not match.
     */
    private static final String ISSUER = "CN=CA One";
    /**
     * JAN and FEB are the default thisUpdate and nextUpdate, so the date test probes the window
     * between them.
     */
    private static final Date JAN = new Date(1767225600000L); // 2026-01-01T00:00:00Z
    private static final Date FEB = new Date(1769904000000L); // 2026-02-01T00:00:00Z

    /**
     * Reparses the Bouncy Castle output through CertificateFactory, so the selector sees the
     * platform's X509CRL. A null number leaves out the CRL Number extension, and a null nextUpdate
     * leaves out that field.
     */
    private static X509CRL crl(String issuer, Integer number, Date thisUpdate, Date nextUpdate)
            throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuer), thisUpdate);
        if (nextUpdate != null) {
            builder.setNextUpdate(nextUpdate);
        }
        if (number != null) {
            builder.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
        }
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()))
                .getEncoded();
        return (X509CRL)CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }

    private static X509CRL crl(String issuer, Integer number) throws Exception {
        return crl(issuer, number, JAN, FEB);
    }

    @Test
    void issuerGivenInEveryFormMatchesOnlyThatIssuer() throws Exception {
        X509CRL mine = crl(ISSUER, 1);
        X509CRL other = crl("CN=CA Two", 1);
        X500Principal principal = new X500Principal(ISSUER);
        List<X509CRLSelector> selectors = new ArrayList<>();
        // Six selectors, one per form: a string, DER bytes or a principal, each either added
        // singly or set as a whole list. Every form must accept mine and reject other.
        for (int i = 0; i < 6; i++) {
            selectors.add(new X509CRLSelector());
        }
        selectors.get(0).addIssuerName(ISSUER);
        selectors.get(1).addIssuerName(principal.getEncoded());
        selectors.get(2).addIssuer(principal);
        selectors.get(3).setIssuerNames(List.of(ISSUER));
        selectors.get(4).setIssuerNames(List.of(principal.getEncoded()));
        selectors.get(5).setIssuers(List.of(principal));
        for (X509CRLSelector selector : selectors) {
            // The selector's text is the failure message, so a failure shows which form broke.
            assertTrue(selector.match(mine), selector.toString());
            assertFalse(selector.match(other), selector.toString());
        }
    }

    @Test
    void badIssuerNamesThrowIOExceptionAndLeaveTheSelectorUnchanged() throws Exception {
        X509CRLSelector selector = new X509CRLSelector();
        // Expects this exact message, and that a failed add leaves no issuer criterion, so
        // getIssuerNames stays null.
        assertEquals("Invalid name", assertThrows(IOException.class,
                () -> selector.addIssuerName("not a name")).getMessage());
        assertNull(selector.getIssuerNames());
        assertThrows(IOException.class, () -> selector.addIssuerName(new byte[] {1, 2, 3}));
        // After two failed adds, no issuer criterion exists, so any issuer still matches.
        assertTrue(selector.match(crl(ISSUER, 5)));
        // A null string and a list holding an Integer must also fail with IOException.
        assertThrows(IOException.class, () -> selector.addIssuerName((String)null));
        assertThrows(IOException.class, () -> selector.setIssuerNames(List.of(42)));
    }

    @Test
    void crlNumberBoundsAreInclusiveAndNeedANumber() throws Exception {
        X509CRLSelector selector = new X509CRLSelector();
        selector.setMinCRLNumber(BigInteger.valueOf(5));
        selector.setMaxCRLNumber(BigInteger.valueOf(7));
        // With min 5 and max 7, numbers 5 and 7 pass while 4 and 8 fail.
        assertFalse(selector.match(crl(ISSUER, 4)));
        assertTrue(selector.match(crl(ISSUER, 5)));
        assertTrue(selector.match(crl(ISSUER, 7)));
        assertFalse(selector.match(crl(ISSUER, 8)));
        selector.setMaxCRLNumber(null);
        // A lone minimum still needs the extension, so a CRL with no CRL Number fails.
        assertFalse(selector.match(crl(ISSUER, null)));
    }

    @Test
    void dateMustFallInsideTheUpdateWindow() throws Exception {
        X509CRL crl = crl(ISSUER, 1);
        X509CRLSelector selector = new X509CRLSelector();
        selector.setDateAndTime(JAN);
        // A date equal to thisUpdate passes, but one equal to nextUpdate fails, as does one
        // millisecond before thisUpdate.
        assertTrue(selector.match(crl));
        selector.setDateAndTime(FEB);
        assertFalse(selector.match(crl));
        selector.setDateAndTime(new Date(JAN.getTime() - 1));
        assertFalse(selector.match(crl));
        selector.setDateAndTime(JAN);
        // With no nextUpdate, even a date equal to thisUpdate fails.
        assertFalse(selector.match(crl(ISSUER, 1, JAN, null)));
    }

    @Test
    void issuerNamesReadBackAndCloneKeepsItsOwnList() throws Exception {
        X500Principal principal = new X500Principal(ISSUER);
        byte[] der = new X500Principal("CN=CA Two").getEncoded();
        X509CRLSelector selector = new X509CRLSelector();
        selector.addIssuerName("cn=CA Three, o=Example");
        selector.addIssuerName(der);
        selector.addIssuer(principal);
        List<Object> names = new ArrayList<>(selector.getIssuerNames());
        // Strings read back in RFC 2253 form: "cn=CA Three, o=Example" becomes "CN=CA
        // Three,O=Example".
        assertEquals("CN=CA Three,O=Example", names.get(0));
        assertArrayEquals(der, (byte[])names.get(1));
        // Each call returns fresh byte arrays, so callers cannot change the selector through them.
        assertNotSame(names.get(1), new ArrayList<>(selector.getIssuerNames()).get(1));
        // A principal added with addIssuer reads back as its DER encoding.
        assertArrayEquals(principal.getEncoded(), (byte[])names.get(2));

        X509CRLSelector clone = (X509CRLSelector)selector.clone();
        clone.addIssuerName("CN=CA Four");
        // The clone keeps its own list: it grows to 4 names while the source stays at 3 in both
        // views.
        assertEquals(3, selector.getIssuerNames().size());
        assertEquals(3, selector.getIssuers().size());
        assertEquals(4, clone.getIssuers().size());
    }

    @Test
    void crlThatIsNotX509DoesNotMatch() {
        CRL crl = new CRL("other") {
            public String toString() {
                return "other";
            }

            public boolean isRevoked(Certificate cert) {
                return false;
            }
        };
        // Even a selector with no criteria rejects a CRL that is not an X509CRL.
        assertFalse(new X509CRLSelector().match(crl));
    }

    @Test
    void collectionCertStoreReturnsJustTheMatchingCrls() throws Exception {
        X509CRL wanted = crl(ISSUER, 7);
        // Only wanted has both the right issuer and a number of at least 6; the others fail one
        // test each.
        List<X509CRL> crls = List.of(crl(ISSUER, 5), wanted, crl("CN=CA Two", 7));
        X509CRLSelector selector = new X509CRLSelector();
        selector.addIssuerName(ISSUER);
        selector.setMinCRLNumber(BigInteger.valueOf(6));
        Collection<? extends CRL> selected = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(crls)).getCRLs(selector);
        // Compared as sets, because the store's order is not part of the check.
        assertEquals(Set.of(wanted), Set.copyOf(selected));
    }

    @Test
    void exampleRunsTheInitializerAndPrintsMatchesUnderCertpathDebugging(@TempDir Path dir)
            throws Exception {
        Path five = Files.write(dir.resolve("five.crl"), crl(ISSUER, 5).getEncoded());
        Path seven = Files.write(dir.resolve("seven.crl"), crl(ISSUER, 7).getEncoded());
        // The child JVM has certpath debugging on, and stderr is merged into stdout so one string
        // holds both debug lines and results.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.security.debug=certpath", "--patch-module", "java.base=target/classes",
                "examples/SelectCrls.java", "--min", "6", five.toString(), seven.toString())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        // The output must hold the initializer's debug line and the selector's reason for
        // rejecting five, whose number 5 is below the minimum of 6.
        assertTrue(output.contains("CertPathHelperInitializer.initialize():get initialize method"), output);
        assertTrue(output.contains("X509CRLSelector.match: CRLNumber too small"), output);
        // Only seven matches, so its path is the last line printed; the check assumes println ends
        // lines with "\n".
        assertTrue(output.endsWith(seven + "\n"), output);
    }
}
