/*
 * Collects DER-encoded CRLs and encoded OCSP responses as byte arrays. Data is added through
 * addCRL and addOCSP, and JCSigner reads both lists to write the revocation references and the
 * encapsulated values.
 */
package model.Core.be.fedict.eid.applet.service.signer.facets;

import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

/**
 * Las CRL y respuestas OCSP, codificadas, que se incluyen en una firma XAdES X-L.
 */
public class RevocationData {

    private final List<byte[]> crls = new ArrayList<>();
    private final List<byte[]> ocsps = new ArrayList<>();

    /**
     * getEncoded can throw CRLException, which is passed on to the caller.
     */
    public void addCRL(X509CRL crl) throws CRLException {
        crls.add(crl.getEncoded());
    }

    public void addOCSP(byte[] encodedOcsp) {
        ocsps.add(encodedOcsp);
    }

    /**
     * The list itself is returned, not a copy, so later additions are visible to callers and
     * callers can change it.
     */
    public List<byte[]> getCrls() {
        return crls;
    }

    public List<byte[]> getOcsps() {
        return ocsps;
    }
}
