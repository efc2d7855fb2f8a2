/*
 * Checks the launcher's Archivo > Cargar Archivo path. A plain text file must open no main window,
 * while an ODF file opens JFVentanaPrincipal on that file's URL with an empty signature table. The
 * environment and dialog watching are prepared before anything opens, and both windows are
 * disposed at the end on the event thread.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pruebas.Escritorio;
import stubs.EntornoSimulado;

public class StandaloneMainTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void cargarArchivoAbreLaVentanaPrincipalSoloParaDocumentosODF() throws Exception {
        EntornoSimulado.preparar();
        Escritorio.vigilarDialogos();
        File nota = carpeta.newFile("nota.txt");
        Files.writeString(nota.toPath(), "sin firmar");
        File carta = Escritorio.crearOdt(carpeta.getRoot(), "carta.odt", "Hola");

        StandaloneMain.main(new String[0]);
        StandaloneMain lanzador = Escritorio.esperar(() -> Escritorio.ventana(StandaloneMain.class));
        assertEquals("Firma Digital Avanzada", lanzador.getTitle());

        cargar(lanzador, nota);
        // A fixed one-second pause, as there is no window to wait for; the null check only covers
        // a window that would have appeared within it.
        Thread.sleep(1000);
        assertNull(Escritorio.ventana(JFVentanaPrincipal.class));

        cargar(lanzador, carta);
        JFVentanaPrincipal principal = Escritorio.esperar(() -> Escritorio.ventana(JFVentanaPrincipal.class));
        // The path is expected in file: URL form.
        assertEquals(carta.toURI().toURL().toString(), principal.getRUTA_ARCHIVO_FIRMAR());
        assertEquals(0, Escritorio.buscar(principal.getContentPane(), JTable.class).getRowCount());
        SwingUtilities.invokeAndWait(principal::dispose);
        SwingUtilities.invokeAndWait(lanzador::dispose);
    }

    /** Archivo > Cargar Archivo, and the file chosen in the dialog. */
    private static void cargar(StandaloneMain lanzador, File archivo) throws Exception {
        // The first item of the first menu; the text check fails if another item sits there.
        JMenuItem cargarArchivo = lanzador.getJMenuBar().getMenu(0).getItem(0);
        assertEquals("Cargar Archivo", cargarArchivo.getText());
        // Queued rather than waited for, so this thread goes on to Escritorio.elegir while the
        // click runs on the event thread.
        SwingUtilities.invokeLater(cargarArchivo::doClick);
        Escritorio.elegir(archivo);
    }
}
