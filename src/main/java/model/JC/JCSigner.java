package model.JC;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

// ESQUELETO: to be replaced by the real signer.
public class JCSigner {

    public void setUp() {
        throw new UnsupportedOperationException();
    }

    public boolean signerDocumento(String urlDocumento, List<X509Certificate> chain, KeyPair keyPair, String rol,
            JCHiloCargar hiloCargar) throws Exception {
        throw new UnsupportedOperationException();
    }

    public boolean analizarDocumento(String rutaFileSalida) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getRutaFileSalida() {
        throw new UnsupportedOperationException();
    }
}
