/*
 * Downloads one certificate revocation list from the distribution-point URL given at construction.
 * downloadCRL checks the scheme and, if it is accepted, passes the URL to downloadCRLFromWeb,
 * which fetches and parses the list as X.509. Any failure reaches the caller as an exception, and
 * progress is printed to standard output.
 */
package model.JC;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class JCDataCRL {

    /**
     * Distribution-point URL fixed by the constructor; downloadCRL calls startsWith on it, so it
     * must not be null.
     */
    private String CRL_URL;

    public JCDataCRL(String crlURL) {
        this.CRL_URL = crlURL;
    }

    public X509CRL downloadCRL() throws MalformedURLException, CertificateException, CRLException, IOException {
        impress("JC JCDataCRL :: downloadCRL >> Descargando CRL's.");
        X509CRL crl;
        if (CRL_URL.startsWith("http://") || CRL_URL.startsWith("https://")
                || CRL_URL.startsWith("ftp://")) {
            crl = downloadCRLFromWeb(CRL_URL);
            impress("JC JCDataCRL :: downloadCRL >> Respuesta de CRL satisfactoria: " + CRL_URL);
            return crl;
        }
        impress("JC JCDataCRL :: downloadCRL >> No se puede obtener la respuesta crl para el certificado"
                + "del punto de distribucion: " + CRL_URL);
        throw new MalformedURLException("No se puede obtener la respuesta crl para el certificado"
                + "del punto de distribucion: " + CRL_URL);
    }

    /**
     * Download CRL from given URL.
     *
     * @param crlURL
     * @return X509CRL
     * @throws MalformedURLException
     * @throws IOException
     * @throws CertificateException
     * @throws CRLException
     */
    private static X509CRL downloadCRLFromWeb(String crlURL) throws MalformedURLException, CertificateException, CRLException, IOException {
        URL url = new URL(crlURL);
        InputStream crlStream = url.openStream();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // generateCRL reads the CRL from the open stream; the finally block closes the stream
            // whether parsing succeeds or throws.
            X509CRL crl = (X509CRL) cf.generateCRL(crlStream);
            if (crl == null) {
                throw new CRLException("No se pudo obtener una respuesta correcta del servidor " + crlURL);

            }
            return crl;
        } finally {
            crlStream.close();
        }
    }

    private void impress(String text) {
        System.out.println(text);
    }
}//End class JCDataCRL
