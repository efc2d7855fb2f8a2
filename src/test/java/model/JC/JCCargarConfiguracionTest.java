package model.JC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        assertEquals("_", new JCCargarConfiguracion().getDato(JCCargarConfiguracion.TSA_SERVER));
    }

    @Test
    public void laVentanaDeConfiguracionGuardaYRestablece() throws Exception {
        Escritorio.vigilarDialogos();
        StandaloneMain.main(new String[]{"CONF"});
        JFVentanaConfiguracion ventana = Escritorio.esperar(() -> Escritorio.ventana(JFVentanaConfiguracion.class));
        assertNotNull(Escritorio.buscar(ventana, JLabel.class, l -> "No se encuentra el controlador de la tarjeta.".equals(l.getText())));
        JTextField rol = Escritorio.buscar(ventana, JTextField.class, t -> "Firmante".equals(t.getText()));
        SwingUtilities.invokeAndWait(() -> rol.setText("Notario"));
        Escritorio.pulsar(ventana, "Guardar");
        Escritorio.esperar(() -> "Notario".equals(new JCCargarConfiguracion().getDato(JCCargarConfiguracion.ROL)) ? true : null);

        Escritorio.pulsar(ventana, "Restablecer");
        Escritorio.esperar(() -> "Firmante".equals(rol.getText()) ? true : null);
        assertEquals("Firmante", new JCCargarConfiguracion().getDato(JCCargarConfiguracion.ROL));
        SwingUtilities.invokeAndWait(ventana::dispose);
    }
}
