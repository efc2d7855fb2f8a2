/*
 * Declares a checked exception that carries only a message and no cause, so callers must catch or
 * declare it.
 */
package model.Core.be.fedict.eid.dss.spi.utils.exception;

/**
 * Se lanza cuando un certificado no trae la URL buscada o el servidor no la responde.
 */
public class NotGetURLException extends Exception {

    public NotGetURLException(String message) {
        super(message);
    }
}
