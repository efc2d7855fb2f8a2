/*
 * Checks a time-stamp authority chain before its evidence is used: first the validity dates and
 * signatures of every certificate, then the CRL of the first certificate. That CRL is added to the
 * caller's RevocationData only when all checks pass. Any failure is printed and rethrown, so the
 * caller gets an exception instead of a partial result.
 */
package model.JC;

import conexion.ToolCertificados;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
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
     * signature: every certificate must be in force and signed by the next one, the last by itself
     * (the root), and the authority's certificate must not be in its issuer's CRL. Otherwise, or
     * when the CRL can't be had, it throws and the chain is rejected.
     *
     * certificateChain - the certificate chain of the time-stamp authority.
     */
    @Override
    public void validate(List<X509Certificate> certificateChain, RevocationData revocationData) throws GeneralSecurityException, IOException {
        impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData>> Enviando revocationData");
        try {

            ToolCertificados toolCertificados = new ToolCertificados();
            // With three certificates, index 0 is verified with the key of index 1, index 1 with
            // the key of index 2, and index 2 with its own key, because Math.min caps the index at
            // size - 1. A single certificate is checked against itself.
            for (int i = 0; i < certificateChain.size(); i++) {
                // An expired or not-yet-valid certificate throws a CertificateException subclass,
                // which the handler below logs and rethrows. Signature failures from verify that
                // are not CertificateExceptions are not caught, so they propagate without being
                // logged.
                certificateChain.get(i).checkValidity();
                certificateChain.get(i).verify(certificateChain.get(Math.min(i + 1, certificateChain.size() - 1)).getPublicKey());
            }

            crlLocation = toolCertificados.getCRLURL(certificateChain.get(0));

            JCDataCRL jcdcrl = new JCDataCRL(crlLocation);
            //Obteniendo el crl
            X509CRL crl = jcdcrl.downloadCRL();
            // Uses the second certificate's key as the issuer key, or the first certificate's own
            // key when the chain has only one element, matching the loop above.
            crl.verify(certificateChain.get(Math.min(1, certificateChain.size() - 1)).getPublicKey());
            if (crl.isRevoked(certificateChain.get(0))) {
                // Thrown inside the try, so it passes through the CertificateException handler
                // below and is logged before leaving the method.
                throw new CertificateException("El certificado de la autoridad de sellado de tiempo está revocado.");
            }
            revocationData.addCRL(crl);

        } catch (MalformedURLException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error URL mal formada MalformedURLException " + ex.getMessage());
            throw ex;
        } catch (CertificateException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error CertificateException " + ex.getMessage());
            throw ex;
        } catch (CRLException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error CRLException " + ex.getMessage());
            throw ex;
        } catch (IOException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error IOException " + ex.getMessage());
            throw ex;
        } catch (NotGetURLException ex) {
            impress("JC JCTrustServiceTimeStamServiceValidator :: getRevocationData >> Error NotGetURLException " + ex.getMessage());
            // Wrapped so that callers only ever see the declared GeneralSecurityException family.
            throw new CertificateException(ex.getMessage(), ex);
        }
    }

    private void impress(String text) {
        System.out.println(text);
    }
}
