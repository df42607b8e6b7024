/*
 * Decides whether a TLS connection may proceed by checking the host name against two fixed
 * families of hosts, then the leaf certificate's subject, issuer and names. A host is tried
 * against the vendor family first and, if that check does not pass, against the API family, so one
 * host can be accepted by either. An exception inside a check is logged and control falls through
 * to the next check; reaching the end logs a warning and rejects.
 */
package com.sybedor;

import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import java.security.cert.X509Certificate;

public final class PinnedHostnameVerifier implements HostnameVerifier {
    // Accepts a host only when it and the certificate's subject and issuer match the expected patterns
    // and the certificate names that host.
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // An optional www and any subdomain prefix are allowed, so api.gammavendor.example fits
        // here as well as in the API check below.
        boolean isVendorHost = RegexUtil.matches("^(www\\.){0,1}(.*\\.){0,1}(alphavendor|betavendor|gammavendor|firmware)(\\.example){1}$", hostname);
        if (isVendorHost) {
            try {
                // Only the first certificate in the chain, the server's own, is inspected; a
                // failed cast or an empty chain lands in the catch below.
                X509Certificate[] peerCertificateChain = (X509Certificate[]) session.getPeerCertificates();
                Principal issuerDN = peerCertificateChain[0].getIssuerDN();
                Principal subjectDN = peerCertificateChain[0].getSubjectDN();
                // The issuer name must begin with one of the two CN values; find with a leading ^
                // anchors the match at the start.
                Matcher issuerMatcher = Pattern.compile("^(CN=COMODO|CN=Let\\'s Encrypt Authority){1}").matcher(issuerDN.getName());
                Pattern subjectPattern = Pattern.compile("^(CN=){1}(www\\.){0,1}([^,]*\\.){0,1}(alphavendor|betavendor|gammavendor)(\\.example){1}(,|$)");
                if (subjectPattern.matcher(subjectDN.getName()).find() && issuerMatcher.find() && namesHost(peerCertificateChain[0], hostname)) {
                    return true;
                }
            } catch (Exception e) {
                ((LogDelegate) ReporterHolder.instance).logMessage(e.getMessage());
            }
        }
        boolean isApiHost = RegexUtil.matches("^(test){0,1}api\\.gammavendor\\.example$", hostname);
        if (isApiHost) {
            try {
                X509Certificate[] peerCertificateChain = (X509Certificate[]) session.getPeerCertificates();
                Principal issuerDN = peerCertificateChain[0].getIssuerDN();
                Principal subjectDN = peerCertificateChain[0].getSubjectDN();
                Pattern subjectPattern = Pattern.compile("^CN=(test){0,1}api\\.gammavendor\\.example(,|$)");
                // This issuer must match the whole leading sequence exactly, with no spaces after
                // the commas, as the DN string renders it.
                Pattern issuerPattern = Pattern.compile("^CN=Let's Encrypt Authority X3,O=Let's Encrypt,C=US");
                boolean subjectMatches = subjectPattern.matcher(subjectDN.getName()).find();
                if (issuerPattern.matcher(issuerDN.getName()).find() && subjectMatches && namesHost(peerCertificateChain[0], hostname)) {
                    return true;
                }
            } catch (Exception e) {
                ((LogDelegate) ReporterHolder.instance).logMessage(e.getMessage());
            }
        }
        ((LogDelegate) ReporterHolder.instance).logMessage("Invalid Host found - possible MITM");
        return false;
    }

    // The certificate's DNS names (its CN when it has none) must hold the host, a "*." name covering one label.
    private static boolean namesHost(X509Certificate certificate, String hostname) throws CertificateParsingException {
        List<String> names = new ArrayList<>();
        if (certificate.getSubjectAlternativeNames() != null) {
            for (List<?> name : certificate.getSubjectAlternativeNames()) {
                // Entries of type 2 are DNS names; other kinds, such as IP addresses, are skipped.
                if (Integer.valueOf(2).equals(name.get(0))) {
                    names.add((String) name.get(1));
                }
            }
        }
        Matcher commonName = Pattern.compile("^CN=([^,]*)").matcher(certificate.getSubjectX500Principal().getName());
        if (names.isEmpty() && commonName.find()) {
            names.add(commonName.group(1));
        }
        for (String name : names) {
            // For example *.gammavendor.example covers api.gammavendor.example, whose text from
            // the first dot is .gammavendor.example, but not a.b.gammavendor.example; case is
            // ignored throughout.
            if (name.equalsIgnoreCase(hostname) || (name.startsWith("*.") && hostname.indexOf('.') > 0
                    && hostname.substring(hostname.indexOf('.')).equalsIgnoreCase(name.substring(1)))) {
                return true;
            }
        }
        return false;
    }
}
