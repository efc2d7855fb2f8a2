package model.JC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JCCargarConfiguracionTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void escribeGuardaYRestableceLaConfiguracion() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", carpeta.getRoot().getPath());
        try {
            JCCargarConfiguracion configuracion = new JCCargarConfiguracion();
            assertTrue(new File(carpeta.getRoot(), ".JCConfigFirmaDigital.xml").exists());
            assertEquals("Firmante", configuracion.getDato(JCCargarConfiguracion.ROL));
            assertEquals("0", configuracion.getDato(JCCargarConfiguracion.INCLUIR_POLITICAS));
            // No card driver is installed here: its error text becomes the value and goes to the log.
            assertEquals("No se encuentra el controlador de la tarjeta.", configuracion.getBitacoraLocal());
            assertEquals(configuracion.getBitacoraLocal(), configuracion.getDato(JCCargarConfiguracion.DRIVER_TARJETA));

            configuracion.setDato(JCCargarConfiguracion.ROL, "Notario");
            configuracion.setDato(JCCargarConfiguracion.TSA_SERVER, "");
            configuracion.guardar();
            JCCargarConfiguracion leida = new JCCargarConfiguracion();
            assertEquals("Notario", leida.getDato(JCCargarConfiguracion.ROL));
            assertEquals("_", leida.getDato(JCCargarConfiguracion.TSA_SERVER));

            leida.eliminarArchivo();
            assertEquals("Firmante", leida.getDato(JCCargarConfiguracion.ROL));
            assertEquals("Firmante", new JCCargarConfiguracion().getDato(JCCargarConfiguracion.ROL));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
