/*
 * Provides the revocation data that JCSigner requests for the signer chain; a null result makes
 * JCSigner stop without writing a signed copy.
 */
package model.Core.be.fedict.eid.applet.service.signer.facets;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Obtiene los datos de revocacion (CRL y OCSP) de una cadena de certificados.
 */
public interface RevocationDataService {

    RevocationData getRevocationData(List<X509Certificate> certificateChain);
}
