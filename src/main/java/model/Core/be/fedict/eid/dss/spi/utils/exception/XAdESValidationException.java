/*
 * Declares a checked exception thrown by verifySignatures; the two-argument constructor also keeps
 * an underlying cause.
 */
package model.Core.be.fedict.eid.dss.spi.utils.exception;

/**
 * Se lanza cuando una firma no corresponde al formato XAdES X-L o no se puede validar.
 */
public class XAdESValidationException extends Exception {

    public XAdESValidationException(String message) {
        super(message);
    }

    public XAdESValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
