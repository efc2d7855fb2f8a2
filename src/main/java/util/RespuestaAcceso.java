/*
 * Extends the result with a reason code for access failures, such as a wrong PIN or a disconnected
 * card.
 */
package util;

public class RespuestaAcceso extends Respuesta {

    private TIPO_ERROR tipo_error;

    public static enum TIPO_ERROR {

        PIN_INCORRECTO, TARJETA_DESCONECTADA, NO_HAY_CERTIFICADOS, DRIVER_TARJETA_NO_ENCONTRADO, INDEFINIDO
    };

    /**
     * Leaves tipo_error null; it can be set later through setTipo_error.
     */
    public RespuestaAcceso(boolean pResultado, String pMensaje) {
        super(pResultado, pMensaje);
    }

    public RespuestaAcceso(boolean pResultado, String pMensaje, TIPO_ERROR pTipo_error) {
        super(pResultado, pMensaje);
        this.tipo_error = pTipo_error;
    }

    public TIPO_ERROR getTipo_error() {
        return tipo_error;
    }

    public void setTipo_error(TIPO_ERROR tipo_error) {
        this.tipo_error = tipo_error;
    }
}
