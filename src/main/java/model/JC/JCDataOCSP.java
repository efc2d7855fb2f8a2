/*
 * Builds an OCSP request for a single certificate, chain.get(0), identified through its issuer
 * chain.get(1), then posts it to the responder URL and parses the reply into an OCSPResp. The
 * constructor only stores the URL and the chain. All work, including the network round trip,
 * happens in getOCSPData, which sends a new request on every call.
 */
package model.JC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Consulta al servidor OCSP de la URL dada el estado del primer certificado
 * de la cadena, emitido por el segundo.
 */
public class JCDataOCSP {

    private String ocspUrl;
    private List<X509Certificate> chain;

    public JCDataOCSP(String ocspUrl, List<X509Certificate> chain) {
        this.ocspUrl = ocspUrl;
        this.chain = chain;
    }

    public OCSPResp getOCSPData() throws OCSPException, IOException {
        impress("JC JCDataOCSP :: getOCSPData >> Consultando el estado del certificado en: " + ocspUrl);
        OCSPReq peticion;
        try {
            // CertificateID hashes the issuer's name and key with SHA-1 and takes the subject's
            // serial number; a chain with fewer than two certificates throws
            // IndexOutOfBoundsException here.
            CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(chain.get(1)), chain.get(0).getSerialNumber());
            // The request carries just this one certificate ID and is not signed.
            peticion = new OCSPReqBuilder().addRequest(id).build();
        } catch (OperatorCreationException | CertificateEncodingException ex) {
            // Builder failures are wrapped in OCSPException, so callers handle one exception type
            // for request creation.
            throw new OCSPException("No se puede crear la consulta OCSP: " + ex.getMessage(), ex);
        }
        // The DER-encoded request is sent as the body of a plain HTTP POST.
        HttpURLConnection conexion = (HttpURLConnection) new URL(ocspUrl).openConnection();
        conexion.setRequestMethod("POST");
        conexion.setDoOutput(true);
        conexion.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream salida = conexion.getOutputStream()) {
            salida.write(peticion.getEncoded());
        }
        // getInputStream throws IOException on an HTTP error status. The OCSP response status is
        // only logged, so callers must check getStatus before they rely on the response.
        try (InputStream entrada = conexion.getInputStream()) {
            OCSPResp respuesta = new OCSPResp(entrada);
            impress("JC JCDataOCSP :: getOCSPData >> Respuesta OCSP recibida, estado: " + respuesta.getStatus());
            return respuesta;
        }
    }

    private void impress(String text) {
        System.out.println(text);
    }
}
