/*
 * Declares the validator that JCSigner calls once per signature, on the first timestamp and before
 * the revocation references are written. Whatever it adds to the given RevocationData therefore
 * ends up in both the references and the values.
 */
package model.Core.be.fedict.eid.applet.service.signer.time;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

import model.Core.be.fedict.eid.applet.service.signer.facets.RevocationData;

/**
 * Valida la cadena de la autoridad de sellado de tiempo y agrega sus datos de revocacion; lanza una
 * excepcion cuando la cadena no se acepta.
 */
public interface TimeStampServiceValidator {

    void validate(List<X509Certificate> certificateChain, RevocationData revocationData) throws GeneralSecurityException, IOException;
}
