/*
 * Holds the immutable outcome of an operation: whether it succeeded and a message explaining it.
 */
package util;

public class Respuesta {

    private boolean _resultado;
    private String _mensaje;

    public boolean isResultado() {
        return _resultado;
    }

    public String getMensaje() {
        return _mensaje;
    }

    public Respuesta(boolean pResultado, String pMensaje) {
        this._resultado = pResultado;
        this._mensaje = pMensaje;
    }
}
