package model.JC;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

// ESQUELETO: to be replaced.
public class JCDataOCSP {

    public JCDataOCSP(String ocspUrl, List<X509Certificate> chain) {
    }

    public OCSPResp getOCSPData() throws OCSPException, IOException {
        throw new UnsupportedOperationException();
    }
}
