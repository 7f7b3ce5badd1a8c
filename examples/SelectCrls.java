/*
 * Reads every option into the criteria of one X509CRLSelector and every other argument as a file
 * of CRLs, noting which file each CRL came from. It then prints the selector, puts all the CRLs
 * into a "Collection" CertStore, asks that store for the ones the selector matches, and prints the
 * file of each match in the order the CRLs were read. Options and files may come in any order,
 * because all arguments are read before anything is selected.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRLSelector;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Picks CRLs out of files with one X509CRLSelector, through the JDK's "Collection" CertStore.
 *
 * java --patch-module java.base=target/classes examples/SelectCrls.java
 *     [--issuer NAME]... [--min N] [--max N] [--date INSTANT] FILE...
 */
public class SelectCrls {

    public static void main(String[] args) throws Exception {
        X509CRLSelector selector = new X509CRLSelector();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Insertion order makes the output follow argument order. A CRL equal to one already read
        // keeps its first place but takes the later file name.
        Map<CRL, String> files = new LinkedHashMap<CRL, String>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--issuer":
                    try {
                        // args[++i] takes the next argument as this option's value, so an option
                        // given last throws ArrayIndexOutOfBoundsException.
                        selector.addIssuerName(args[++i]);
                    } catch (IOException ioe) {
                        // A name the selector rejects ends the run with status 1 after printing
                        // the reason.
                        System.err.println(ioe.getMessage());
                        System.exit(1);
                    }
                    break;
                case "--min":
                    // The text must be a decimal integer, or BigInteger throws
                    // NumberFormatException and main fails. The bounds are inclusive, so --min 6
                    // keeps number 6.
                    selector.setMinCRLNumber(new BigInteger(args[++i]));
                    break;
                case "--max":
                    selector.setMaxCRLNumber(new BigInteger(args[++i]));
                    break;
                case "--date":
                    // Instant.parse needs ISO-8601 instant text; other text throws
                    // DateTimeParseException.
                    selector.setDateAndTime(Date.from(Instant.parse(args[++i])));
                    break;
                default:
                    // PEM or DER, one or more CRLs a file.
                    try (InputStream in = new FileInputStream(args[i])) {
                        for (CRL crl : factory.generateCRLs(in)) {
                            files.put(crl, args[i]);
                        }
                    }
            }
        }
        // Prints the criteria first, so the matching file names follow them.
        System.out.println(selector);
        CertStore store = CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(files.keySet()));
        // The store may return matches in any order, so order comes from iterating files below.
        Collection<? extends CRL> selected = store.getCRLs(selector);
        for (Map.Entry<CRL, String> entry : files.entrySet()) {
            // contains relies on CRL equality, so a CRL equal to a matched one also counts as
            // matched.
            if (selected.contains(entry.getKey())) {
                System.out.println(entry.getValue());
            }
        }
    }
}
