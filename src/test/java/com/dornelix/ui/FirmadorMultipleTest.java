/*
 * Drives the batch-signing window end to end. Each test starts the program with MULTI, adds files
 * through the window's search chooser and add button, signs with a chosen certificate and checks
 * the signed copies on disk. The helpers rely on Escritorio's dialog watcher, which answers the
 * PIN prompt and closes every message while recording its text, so checks on messages wait on that
 * record. abrir must run before agregar and firmarConAna, and each test disposes the window so the
 * next one finds only its own.
 */
package com.dornelix.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import model.JC.JCSigner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pruebas.Escritorio;
import stubs.EntornoSimulado;
import view.StandaloneMain;

public class FirmadorMultipleTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void firmaLosDocumentosDeLaLista() throws Exception {
        File uno = Escritorio.crearOdt(carpeta.getRoot(), "uno.odt", "Uno");
        File dos = Escritorio.crearOdt(carpeta.getRoot(), "dos.odt", "Dos");
        File tres = Escritorio.crearOdt(carpeta.getRoot(), "tres.odt", "Tres");
        File leeme = carpeta.newFile("LEEME");
        FirmadorMultiple multiple = abrir();
        // Five adds make three list entries: the second dos is refused as a duplicate and LEEME as
        // non-ODF, each with a message that the watcher records and closes.
        for (File archivo : List.of(uno, dos, dos, leeme, tres)) {
            agregar(multiple, archivo);
        }
        Escritorio.esperarMensaje("El archivo ya fue agregado"::equals);
        Escritorio.esperarMensaje("Solamente se permiten archivos ODF"::equals);
        JList<?> lista = Escritorio.buscar(multiple, JList.class);
        // With the list at uno, dos, tres, index 1 is dos, so Eliminar leaves only uno and tres to
        // sign.
        SwingUtilities.invokeAndWait(() -> lista.setSelectedIndex(1));
        Escritorio.pulsar(multiple, "Eliminar");
        firmarConAna(multiple);
        Escritorio.esperarMensaje(m -> m.startsWith("Firma aplicada correctamente"));

        // Signed copies are written beside the originals, with _firmado before the extension, and
        // analizarDocumento must accept each one.
        for (File firmado : List.of(new File(carpeta.getRoot(), "uno_firmado.odt"), new File(carpeta.getRoot(), "tres_firmado.odt"))) {
            assertTrue(new JCSigner().analizarDocumento(firmado.getPath()));
        }
        assertFalse(new File(carpeta.getRoot(), "dos_firmado.odt").exists());
        // The batch window is shown again once the list is signed.
        Escritorio.esperar(() -> Escritorio.ventana(FirmadorMultiple.class));
        SwingUtilities.invokeAndWait(multiple::dispose);
    }

    @Test
    public void unArchivoQueNoSeFirmaSeInforma() throws Exception {
        File perdido = Escritorio.crearOdt(carpeta.getRoot(), "perdido.odt", "Perdido");
        File bueno = Escritorio.crearOdt(carpeta.getRoot(), "bueno.odt", "Bueno");
        FirmadorMultiple multiple = abrir();
        agregar(multiple, perdido);
        agregar(multiple, bueno);
        // The first document is gone before the list is signed; the last one is signed.
        assertTrue(perdido.delete());
        firmarConAna(multiple);
        String mensaje = Escritorio.esperarMensaje(m -> m.startsWith("No se pudieron firmar y validar correctamente"));
        // The report names only the files that failed; the message is passed as the assertion
        // text, so a failure shows it.
        assertTrue(mensaje, mensaje.contains(perdido.getPath()) && !mensaje.contains(bueno.getPath()));
        assertTrue(new JCSigner().analizarDocumento(new File(carpeta.getRoot(), "bueno_firmado.odt").getPath()));
        Escritorio.esperar(() -> Escritorio.ventana(FirmadorMultiple.class));
        SwingUtilities.invokeAndWait(multiple::dispose);
    }

    /** Starts the batch signer as the program does with MULTI. */
    private static FirmadorMultiple abrir() throws Exception {
        // Clearing MENSAJES keeps messages from an earlier test from satisfying esperarMensaje
        // here.
        EntornoSimulado.preparar();
        Escritorio.vigilarDialogos();
        Escritorio.MENSAJES.clear();
        StandaloneMain.main(new String[]{"MULTI"});
        return Escritorio.esperar(() -> Escritorio.ventana(FirmadorMultiple.class));
    }

    /** Presses Aceptar and signs the list with ANA's certificate. */
    private static void firmarConAna(FirmadorMultiple multiple) throws Exception {
        // pulsar returns at once, so the selection window is awaited next.
        Escritorio.pulsar(multiple, "Aceptar");
        // The watcher answers the PIN prompt.
        VentanaSelectCertificado seleccion = Escritorio.esperar(() -> Escritorio.ventana(VentanaSelectCertificado.class));
        JTable certificados = Escritorio.buscar(seleccion.getContentPane(), JTable.class);
        // The FIRMA certificate may be in either of the first two rows; any other text in row 0
        // means row 1 is chosen.
        int fila = "ANA SOTO VARGAS (FIRMA)".equals(certificados.getValueAt(0, 0)) ? 0 : 1;
        SwingUtilities.invokeAndWait(() -> certificados.setRowSelectionInterval(fila, fila));
        Escritorio.pulsar(seleccion, "Firmar");
    }

    /** Picks the file with the search button's chooser, then presses the add button. */
    private static void agregar(FirmadorMultiple multiple, File archivo) throws Exception {
        // invokeLater leaves the test thread free to approve the chooser in elegir while its
        // dialog is open, whereas invokeAndWait would block on the click.
        SwingUtilities.invokeLater(boton(multiple, "Alt + b")::doClick);
        Escritorio.elegir(archivo);
        JTextField ruta = Escritorio.buscar(multiple, JTextField.class);
        // Waits until the chosen path appears in the text field before pressing add; the ternary
        // turns false into null, which esperar treats as not yet.
        Escritorio.esperar(() -> archivo.getPath().equals(ruta.getText()) ? true : null);
        // Returns once the watcher has closed the message the button may show.
        SwingUtilities.invokeAndWait(boton(multiple, "Alt + g")::doClick);
    }

    /**
     * Buttons are found by their tooltip (the shortcut label), not by their text.
     */
    private static JButton boton(FirmadorMultiple multiple, String atajo) {
        return Escritorio.buscar(multiple, JButton.class, b -> atajo.equals(b.getToolTipText()));
    }
}
