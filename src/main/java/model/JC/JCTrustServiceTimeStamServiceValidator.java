package model.JC;

import conexion.ToolCertificados;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

import model.Core.be.fedict.eid.applet.service.signer.facets.RevocationData;
import model.Core.be.fedict.eid.applet.service.signer.time.TimeStampServiceValidator;
import model.Core.be.fedict.eid.dss.spi.utils.exception.NotGetURLException;

public class JCTrustServiceTimeStamServiceValidator implements TimeStampServiceValidator {

    private String crlLocation;

    public JCTrustServiceTimeStamServiceValidator() {

    }

    /**
     * Validates the time-stamp authority certificate for injection into the
     * signature.
     *
     * certificateChain - the certificate chain of the time-stamp authority.
     */
    @Override
    public void validate(List<X509Certificate> certificateChain, RevocationData revocationData) {
        impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData>> Enviando revocationData");
        try {

            ToolCertificados toolCertificados = new ToolCertificados();

            crlLocation = toolCertificados.getCRLURL(certificateChain.get(0));

            JCDataCRL jcdcrl = null;
            jcdcrl = new JCDataCRL(crlLocation);
            //Obteniendo el crl
            X509CRL crl = jcdcrl.downloadCRL();
            revocationData.addCRL(crl);

        } catch (MalformedURLException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error URL mal formada MalformedURLException " + ex.getMessage());
        } catch (CertificateException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error CertificateException " + ex.getMessage());
        } catch (CRLException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error CRLException " + ex.getMessage());
        } catch (IOException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error IOException " + ex.getMessage());
        } catch (NotGetURLException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error NotGetURLException " + ex.getMessage());
        }
    }

    private void impress(String text) {
        System.out.println(text);
    }
}
