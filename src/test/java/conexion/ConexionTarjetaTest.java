/*
 * Exercises ConexionTarjeta.cargarInfotokenExternos in the environment EntornoSimulado sets up. It
 * checks the RespuestaAcceso result and error type for a wrong PIN, retried PINs, a missing card
 * and a missing driver. Tests that change shared state (the PIN queue, card presence or the saved
 * driver path) restore it in finally, so later tests start from the same setup.
 */
package conexion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import model.JC.JCCargarConfiguracion;

import org.junit.BeforeClass;
import org.junit.Test;

import pruebas.Escritorio;
import stubs.EntornoSimulado;
import stubs.LectorSimulado;
import util.RespuestaAcceso;
import util.RespuestaAcceso.TIPO_ERROR;

public class ConexionTarjetaTest {

    @BeforeClass
    public static void preparar() throws Exception {
        EntornoSimulado.preparar();
        Escritorio.vigilarDialogos();
    }

    @Test
    public void pinIncorrecto() throws Exception {
        ConexionTarjeta conexion = new ConexionTarjeta();
        assertTrue(conexion.cargarInfotokenExternos("FIRMA", EntornoSimulado.PIN).isResultado());
        // A wrong PIN after a successful login is refused too.
        RespuestaAcceso respuesta = conexion.cargarInfotokenExternos("FIRMA", "0000");
        assertFalse(respuesta.isResultado());
        assertEquals(TIPO_ERROR.PIN_INCORRECTO, respuesta.getTipo_error());
        assertTrue(Escritorio.MENSAJES.contains("Error de lectura de la tarjeta"));
    }

    @Test
    public void elTercerPinSePrueba() throws Exception {
        // With no PIN given, the watcher answers the prompts: the two queued wrong PINs first,
        // then EntornoSimulado.PIN on the third try, which must succeed.
        Escritorio.PINES.addAll(List.of("0000", "0000"));
        try {
            assertTrue(new ConexionTarjeta().cargarInfotokenExternos("FIRMA", null).isResultado());
        } finally {
            // Leftover PINs would otherwise be typed at a later test's prompt.
            Escritorio.PINES.clear();
        }
    }

    @Test
    public void sinTarjetaEnElLector() throws Exception {
        LectorSimulado.setTarjetaPresente(false);
        try {
            RespuestaAcceso respuesta = new ConexionTarjeta().cargarInfotokenExternos("FIRMA", EntornoSimulado.PIN);
            assertEquals(TIPO_ERROR.TARJETA_DESCONECTADA, respuesta.getTipo_error());
        } finally {
            LectorSimulado.setTarjetaPresente(true);
        }
    }

    @Test
    public void sinControladorDeLaTarjeta() throws Exception {
        JCCargarConfiguracion configuracion = new JCCargarConfiguracion();
        try {
            configuracion.setDato(JCCargarConfiguracion.DRIVER_TARJETA, "/no/existe/libtarjeta.so");
            configuracion.guardar();
            RespuestaAcceso respuesta = new ConexionTarjeta().cargarInfotokenExternos("FIRMA", EntornoSimulado.PIN);
            assertEquals(TIPO_ERROR.DRIVER_TARJETA_NO_ENCONTRADO, respuesta.getTipo_error());
        } finally {
            // The driver path is saved to the configuration file, so it is put back for the tests
            // that load the card afterwards.
            configuracion.setDato(JCCargarConfiguracion.DRIVER_TARJETA, EntornoSimulado.LIBRERIA);
            configuracion.guardar();
        }
    }
}
