/*
 * Collects revocation evidence for a signing certificate chain: first a CRL for each certificate
 * whose URL can be found, then one OCSP response for the first certificate. Results accumulate in
 * a RevocationData created once in the constructor, so every call to getRevocationData adds to and
 * returns the same object. Failures are printed to standard output and produce a null result
 * rather than an exception.
 */
package model.JC;

import conexion.Extenciones;
import conexion.ToolCertificados;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import model.Core.be.fedict.eid.applet.service.signer.facets.RevocationData;
import model.Core.be.fedict.eid.applet.service.signer.facets.RevocationDataService;
import model.Core.be.fedict.eid.dss.spi.utils.exception.NotGetURLException;

import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

public class JCTrustServiceRevacationDataService implements RevocationDataService {

    /**
     * Shared by cargarCRLs and getRevocationData, and not cleared between calls, so CRLs and OCSP
     * responses from earlier calls remain.
     */
    private RevocationData revocationData;
    private String crlLocation;
    private String ocspLocation;
    private ToolCertificados tool;

    public JCTrustServiceRevacationDataService() {
        init();
    }

    private void init() {
        tool = new ToolCertificados();
        revocationData = new RevocationData();
    }

    @Override
    public RevocationData getRevocationData(List<X509Certificate> certificateChain) {
        impress("JC JCTrusktServiceRevacationDataService :: getRevocationData>> Enviando revocationData");
        try {
            cargarCRLs(certificateChain);

            // Expects a non-empty chain with the signer first, because the OCSP URL comes from
            // element 0; this runs only after every CRL has been loaded.
            ocspLocation = this.tool.getOcspUrl(certificateChain.get(0), Extenciones.OCSPURL);

            //Obteniendo el OCSP Response
            JCDataOCSP jcdocsp = new JCDataOCSP(ocspLocation, certificateChain);

            // The response is stored in its encoded form; CRLs added before this point stay in
            // revocationData even if this step fails.
            OCSPResp ocspr = jcdocsp.getOCSPData();

            //Asignando data del ocsp
            revocationData.addOCSP(ocspr.getEncoded());

        } catch (NotGetURLException ex) {
            // Every checked failure, whether from CRL loading or the OCSP request, ends in a null
            // return, so callers must test for null.
            impress("JC JCTrusktServiceRevacationDataService :: getRevocationData>> No se puede obtener las respectivas URL del certificado que desea usar\n" + ex.getMessage());
            return null;
        } catch (MalformedURLException ex) {
            impress("JC JCTrusktServiceRevacationDataService :: getRevocationData >> Error URL mal formada MalformedURLException " + ex.getMessage());
            return null;
        } catch (CertificateException ex) {
            impress("JC JCTrusktServiceRevacationDataService :: getRevocationData >> Error CertificateException " + ex.getMessage());
            return null;
        } catch (CRLException ex) {
            impress("JC JCTrusktServiceRevacationDataService :: getRevocationData >> Error CRLException " + ex.getMessage());
            return null;
        } catch (IOException ex) {
            impress("JC JCTrusktServiceRevacationDataService :: getRevocationData >> Error IOException " + ex.getMessage());
            return null;
        } catch (OCSPException ex) {
            impress("JC JCTrusktServiceRevacationDataService :: getRevocationData >> Error OCSPException " + ex.getMessage());
            return null;
        }

        return revocationData;
    }

    /**
     * Este método calcular y cargas los CRl de los certificados. CRL - Lista de
     * revocacion de certificados, son listas u objetos firmados digitalmente
     * por un Autoridad Certificadora, que contienen información sobre los
     * certificados que no son válidos.
     */
    public void cargarCRLs(List<X509Certificate> certificateChain) throws IOException, MalformedURLException, CertificateException, CRLException {

        JCDataCRL jcdcrl = null;
        // Walks the whole chain in order. A certificate without a CRL URL is logged and skipped,
        // while download or parsing errors stop the loop and propagate to the caller.
        for (X509Certificate x509Certificate : certificateChain) {
            try {
                // Overwritten for each certificate, so it ends up holding the last URL found.
                crlLocation = tool.getCRLURL(x509Certificate);
                jcdcrl = new JCDataCRL(crlLocation);
                //Obteniendo el crl
                X509CRL crl = jcdcrl.downloadCRL();
                revocationData.addCRL(crl);
            } catch (NotGetURLException ex) {
                impress("JC JCTrusktServiceRevacationDataService :: getRevocationData>> No se puede obtener las respectivas URL de\n"
                        + x509Certificate.getSubjectDN().getName() + "\n" + ex.getMessage());
            }
        }
    }

    private void impress(String text) {
        System.out.println(text);
    }
}
