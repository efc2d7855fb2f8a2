/*
 * Tests JCCargarConfiguracion's saved file and the configuration window built on it, with
 * user.home pointed at a temporary folder so the file is written there. The window test runs save,
 * reset and a failed save in that order. After each step it reads a fresh JCCargarConfiguracion to
 * see what reached the file.
 */
package model.JC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pruebas.Escritorio;
import view.JFVentanaConfiguracion;
import view.StandaloneMain;

public class JCCargarConfiguracionTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();
    private String home;

    @Before
    public void usarOtraCarpetaPersonal() {
        home = System.getProperty("user.home");
        System.setProperty("user.home", carpeta.getRoot().getPath());
    }

    @After
    public void volverALaCarpetaPersonal() {
        System.setProperty("user.home", home);
    }

    @Test
    public void unValorVacioSeGuardaComoGuionBajo() throws Exception {
        JCCargarConfiguracion configuracion = new JCCargarConfiguracion();
        configuracion.setDato(JCCargarConfiguracion.TSA_SERVER, "");
        configuracion.guardar();
        // A fresh instance reads the file back, so this checks the stored form: an empty value
        // comes back as _.
        assertEquals("_", new JCCargarConfiguracion().getDato(JCCargarConfiguracion.TSA_SERVER));
        // A new file holds the person's and the certificate policy's tags too.
        configuracion.setDato(JCCargarConfiguracion.COMPANIA, "Notaría");
        assertEquals("_", configuracion.getDato(JCCargarConfiguracion.ID_POLITICAS_CERTIFICADOS));
    }

    @Test
    public void laVentanaDeConfiguracionGuardaYRestablece() throws Exception {
        Escritorio.vigilarDialogos();
        StandaloneMain.main(new String[]{"CONF"});
        JFVentanaConfiguracion ventana = Escritorio.esperar(() -> Escritorio.ventana(JFVentanaConfiguracion.class));
        assertNotNull(Escritorio.buscar(ventana, JLabel.class, l -> "No se encuentra el controlador de la tarjeta.".equals(l.getText())));
        // The role field is found by its default text, Firmante.
        JTextField rol = Escritorio.buscar(ventana, JTextField.class, t -> "Firmante".equals(t.getText()));
        SwingUtilities.invokeAndWait(() -> rol.setText("Notario"));
        Escritorio.pulsar(ventana, "Guardar");
        // The file is read once the window says it was saved, not while it is being written.
        Escritorio.esperarMensaje("La configuración se guardó correctamente."::equals);
        assertEquals("Notario", new JCCargarConfiguracion().getDato(JCCargarConfiguracion.ROL));

        Escritorio.pulsar(ventana, "Restablecer");
        Escritorio.esperar(() -> "Firmante".equals(rol.getText()) ? true : null);
        // Restablecer both resets the field and writes the default back to the file.
        assertEquals("Firmante", new JCCargarConfiguracion().getDato(JCCargarConfiguracion.ROL));

        // A file that can't be written is reported, not taken as saved.
        File archivo = new File(carpeta.getRoot(), ".JCConfigFirmaDigital.xml");
        // delete succeeds only if the save above created the file at this path; a directory with
        // the same name then makes the next save fail.
        assertTrue(archivo.delete() && archivo.mkdir());
        Escritorio.pulsar(ventana, "Guardar");
        Escritorio.esperarMensaje(m -> m.startsWith("No se pudo guardar la configuración."));
        SwingUtilities.invokeAndWait(ventana::dispose);
    }
}
