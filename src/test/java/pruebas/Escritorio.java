/*
 * Shared helpers for the Swing tests: polling waits, lookups of windows and components, clicks and
 * file choices on the event thread, a direct signing path that skips the windows, and a generator
 * of small ODT files. The watcher started by vigilarDialogos lives for the whole JVM. Every 200 ms
 * it answers each option-pane dialog and appends message text to MENSAJES, which tests read
 * through esperarMensaje. Tests start the watcher before showing windows, and whatever they put in
 * PINES or MENSAJES stays there until they clear it.
 */
package pruebas;

import conexion.ConexionTarjeta;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import model.JC.JCHiloCargar;
import model.JC.JCSigner;

import stubs.EntornoSimulado;

/**
 * What the tests share: ODF documents made and signed here, and a watcher that answers the program's
 * dialogs (the PIN prompt gets the PINs queued in PINES, then the stand-in token's PIN; a message gets
 * OK) and keeps their text.
 */
public final class Escritorio {

    /** The text of every message dialog the watcher has closed, oldest first. */
    public static final List<String> MENSAJES = Collections.synchronizedList(new ArrayList<>());
    /** PINs the watcher types at the next prompts, before the stand-in token's own. */
    public static final Queue<String> PINES = new ConcurrentLinkedQueue<>();
    /**
     * The single watcher thread; it is non-null once started.
     */
    private static Thread vigilante;

    private Escritorio() {
    }

    /**
     * Synchronized and returns early once started, so tests may call it in every setup and still
     * only one watcher runs.
     */
    public static synchronized void vigilarDialogos() {
        if (vigilante != null) {
            return;
        }
        vigilante = new Thread(() -> {
            while (true) {
                try {
                    // Sleeps first, then inspects on the event thread, where Swing components may
                    // be read and changed.
                    Thread.sleep(200);
                    SwingUtilities.invokeAndWait(Escritorio::responderDialogos);
                } catch (Exception ex) {
                    // An interruption or any failure inside the loop ends the watcher.
                    return;
                }
            }
        });
        // A daemon thread, so the watcher never keeps the JVM alive after the tests end.
        vigilante.setDaemon(true);
        vigilante.start();
    }

    private static void responderDialogos() {
        for (Window ventana : Window.getWindows()) {
            // Only showing dialogs are inspected, so a pane that was already answered and hidden
            // is not handled twice.
            JOptionPane panel = ventana instanceof JDialog && ventana.isShowing() ? buscar(ventana, JOptionPane.class) : null;
            if (panel != null) {
                JPasswordField pin = buscar(panel, JPasswordField.class);
                if (pin != null) {
                    // Queued PINs are used one per prompt, and EntornoSimulado.PIN is typed once
                    // the queue is empty; PIN prompts are never recorded in MENSAJES.
                    String siguiente = PINES.poll();
                    pin.setText(siguiente != null ? siguiente : EntornoSimulado.PIN);
                } else {
                    // String.valueOf records a non-string message by its toString and a null
                    // message as null.
                    MENSAJES.add(String.valueOf(panel.getMessage()));
                }
                // Setting the value answers the pane as if OK were pressed, which closes its
                // dialog.
                panel.setValue(JOptionPane.OK_OPTION);
            }
        }
    }

    /** Waits up to a minute for a non-null value. */
    public static <T> T esperar(Supplier<T> valor) throws InterruptedException {
        // 600 polls 100 ms apart give about a minute; null means not yet, which is why callers map
        // false to null.
        for (int i = 0; i < 600; i++) {
            T resultado = valor.get();
            if (resultado != null) {
                return resultado;
            }
            Thread.sleep(100);
        }
        // An AssertionError fails the calling test with this text.
        throw new AssertionError("Tiempo de espera agotado");
    }

    /** Waits for a closed message that meets the condition, and returns it. */
    public static String esperarMensaje(Predicate<String> condicion) throws InterruptedException {
        return esperar(() -> {
            // A synchronized list must be locked by hand while it is streamed, so that the
            // watcher's add cannot interleave.
            synchronized (MENSAJES) {
                // Returns the oldest match; messages are never removed here, so one from earlier
                // in the run also matches unless MENSAJES was cleared.
                return MENSAJES.stream().filter(condicion).findFirst().orElse(null);
            }
        });
    }

    /** The showing window of the given class, or null. */
    public static <T extends Window> T ventana(Class<T> tipo) {
        for (Window ventana : Window.getWindows()) {
            // isInstance also matches subclasses, so ventana(JDialog.class) returns the first
            // showing dialog in Window.getWindows order, whatever its kind.
            if (tipo.isInstance(ventana) && ventana.isShowing()) {
                return tipo.cast(ventana);
            }
        }
        return null;
    }

    /** The first component of the given class inside the container, depth first. */
    public static <T extends Component> T buscar(Container contenedor, Class<T> tipo) {
        return buscar(contenedor, tipo, componente -> true);
    }

    /** The first component of the given class inside the container that meets the condition. */
    public static <T extends Component> T buscar(Container contenedor, Class<T> tipo, Predicate<T> condicion) {
        // Searches in pre-order: a matching container is returned before its own children are
        // searched, and null comes back when nothing matches.
        for (Component componente : contenedor.getComponents()) {
            if (tipo.isInstance(componente) && condicion.test(tipo.cast(componente))) {
                return tipo.cast(componente);
            }
            if (componente instanceof Container) {
                T encontrado = buscar((Container) componente, tipo, condicion);
                if (encontrado != null) {
                    return encontrado;
                }
            }
        }
        return null;
    }

    /** Waits for a file chooser's dialog and approves the file in it. */
    public static void elegir(File archivo) throws Exception {
        JDialog dialogo = esperar(() -> {
            JDialog abierto = ventana(JDialog.class);
            // If a message dialog is found first, this poll returns null and retries until the
            // watcher has closed it.
            return abierto != null && buscar(abierto, JFileChooser.class) != null ? abierto : null;
        });
        JFileChooser selector = buscar(dialogo, JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // Both steps run in one event-thread task, so the chooser closes with this file as its
            // choice.
            selector.setSelectedFile(archivo);
            selector.approveSelection();
        });
    }

    /** Clicks, on the event thread, the button with that text inside the container. */
    public static void pulsar(Container contenedor, String texto) {
        // Matches the button text exactly; AbstractButton also covers toggle buttons and menu
        // items.
        AbstractButton boton = buscar(contenedor, AbstractButton.class, b -> texto.equals(b.getText()));
        if (boton == null) {
            throw new AssertionError("No hay botón " + texto);
        }
        // invokeLater returns at once, so a click that opens a modal dialog does not hold the test
        // thread; callers wait for the effect themselves.
        SwingUtilities.invokeLater(boton::doClick);
    }

    /** Signs the document with that certificate of the stand-in card; returns the signed copy. */
    public static File firmar(File documento, X509Certificate certificado) throws Exception {
        ConexionTarjeta conexion = new ConexionTarjeta();
        // The login result is not checked; the chain and key used below come from this connection.
        conexion.cargarInfotokenExternos("FIRMA", EntornoSimulado.PIN);
        JCHiloCargar hiloCargar = new JCHiloCargar();
        hiloCargar.start();
        try {
            JCSigner firmador = new JCSigner();
            firmador.setUp();
            firmador.signerDocumento(documento.toURI().toURL().toString(), conexion.getCertificateChain(certificado),
                    conexion.getKeyPair(certificado, EntornoSimulado.PIN.toCharArray()), "Firmante", hiloCargar);
            // The returned path is the one the signer reports through getRutaFileSalida.
            return new File(firmador.getRutaFileSalida());
        } finally {
            // Stops the JCHiloCargar loop even when signing throws.
            hiloCargar.setIsContinuar(false);
        }
    }

    /**
     * A small OpenDocument text with the entries a word processor writes: mimetype first and stored,
     * XML parts, an empty current.xml, a folder entry, a thumbnail and the manifest.
     */
    public static File crearOdt(File carpeta, String nombre, String texto) throws IOException {
        // mkdirs lets callers pass a folder that does not exist yet.
        carpeta.mkdirs();
        File archivo = new File(carpeta, nombre);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archivo))) {
            byte[] tipo = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
            ZipEntry mimetype = new ZipEntry("mimetype");
            // A STORED entry needs its size and CRC before putNextEntry, or ZipOutputStream
            // rejects it; ODF requires mimetype as the first, uncompressed entry.
            mimetype.setMethod(ZipEntry.STORED);
            mimetype.setSize(tipo.length);
            CRC32 crc = new CRC32();
            crc.update(tipo);
            mimetype.setCrc(crc.getValue());
            zip.putNextEntry(mimetype);
            zip.write(tipo);
            // texto is inserted into the XML unescaped, so it must not contain markup characters
            // such as < or &.
            agregar(zip, "content.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
                    + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" office:version=\"1.2\">"
                    + "<office:body><office:text><text:p>" + texto + "</text:p></office:text></office:body>"
                    + "</office:document-content>");
            for (String parte : new String[]{"styles", "meta", "settings"}) {
                agregar(zip, parte + ".xml", "<office:document-" + parte
                        + " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" office:version=\"1.2\"/>");
            }
            agregar(zip, "manifest.rdf", "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/>");
            agregar(zip, "Configurations2/accelerator/current.xml", "");
            // A name ending in / makes a directory entry with no data.
            agregar(zip, "Configurations2/toolbar/", "");
            agregar(zip, "Thumbnails/thumbnail.png", "\u0089PNG\r\n\u001a\n");
            agregar(zip, "META-INF/manifest.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\""
                    + " manifest:version=\"1.2\">"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                    + "</manifest:manifest>");
        }
        // Closing the stream in the try finishes the last entry and the zip's central directory
        // before the file is returned.
        return archivo;
    }

    private static void agregar(ZipOutputStream zip, String nombre, String contenido) throws IOException {
        // putNextEntry also closes the previous entry; every entry written here uses the default
        // DEFLATED method.
        zip.putNextEntry(new ZipEntry(nombre));
        zip.write(contenido.getBytes(StandardCharsets.UTF_8));
    }
}
