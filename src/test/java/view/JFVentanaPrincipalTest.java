/*
 * Drives the signature-checking windows end to end on generated documents. A class-wide setup
 * signs one new ODF file twice: first with a valid certificate, then again with a revoked one. The
 * tests open these files, or zip copies with one entry edited, in JFVentanaPrincipal. They then
 * read the signature table, the signature detail window and the certificate-chain window through
 * their Swing components. The static files are shared by every test, so firmar() must run before
 * any of them, which @BeforeClass ensures. The last test checks JCSignatureInfo's OCSP summary
 * without opening a window.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import conexion.ConexionTarjeta;
import conexion.Extenciones;
import conexion.ToolCertificados;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import model.JC.JCDataOCSP;
import model.JC.JCSignatureInfo;

import org.bouncycastle.cert.ocsp.OCSPResp;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pruebas.Escritorio;
import stubs.AutoridadCertificadoraSimulada;
import stubs.EntornoSimulado;

public class JFVentanaPrincipalTest {

    @ClassRule
    public static TemporaryFolder carpeta = new TemporaryFolder();
    /** Signed by ANA SOTO VARGAS, then by LUIS MORA ROJAS, whose certificate is revoked. */
    private static File dosFirmas;
    /**
     * The document after the first signature only; dosFirmas is built on top of it.
     */
    private static File unaFirma;

    @BeforeClass
    public static void firmar() throws Exception {
        AutoridadCertificadoraSimulada autoridad = EntornoSimulado.preparar();
        Escritorio.vigilarDialogos();
        File original = Escritorio.crearOdt(carpeta.getRoot(), "acta.odt", "Acta de la sesión");
        unaFirma = Escritorio.firmar(original, autoridad.getCertificadoFirma());
        // The second signature is applied to the already signed file, so dosFirmas carries both
        // signatures, and the tests expect ANA SOTO VARGAS in row 0 and LUIS MORA ROJAS in row 1.
        dosFirmas = Escritorio.firmar(unaFirma, autoridad.getCertificadoRevocado());
    }

    @Test
    public void listaLasFirmasDelDocumento() throws Exception {
        // The same URI string is passed to main and later compared with getRUTA_ARCHIVO_FIRMAR(),
        // which is how the window opened for this file is told apart from any other
        // JFVentanaPrincipal.
        String url = dosFirmas.toURI().toString();
        StandaloneMain.main(new String[]{url});
        // The lambda yields null until a main window holding this path exists, so a window showing
        // another file is never returned.
        JFVentanaPrincipal principal = Escritorio.esperar(() -> {
            JFVentanaPrincipal abierta = Escritorio.ventana(JFVentanaPrincipal.class);
            return abierta != null && url.equals(abierta.getRUTA_ARCHIVO_FIRMAR()) ? abierta : null;
        });
        JTable tabla = tabla(principal);
        assertEquals(2, tabla.getRowCount());
        assertEquals(CellRendererImagen.FIRMA_VALIDA, tabla.getValueAt(0, 0));
        assertEquals("ANA SOTO VARGAS (FIRMA)", tabla.getValueAt(0, 1));
        assertEquals("CA EMISORA SIMULADA", tabla.getValueAt(0, 2));
        // Column 3 must hold something other than INDEFINIDO for the valid signature.
        assertNotEquals("INDEFINIDO", tabla.getValueAt(0, 3));
        assertEquals(CellRendererImagen.CERTFAIL, tabla.getValueAt(1, 0));
        assertEquals("LUIS MORA ROJAS (FIRMA)", tabla.getValueAt(1, 1));
        // A cell with no state after one with a state shows no icon.
        TableCellRenderer iconos = tabla.getCellRenderer(0, 0);
        // Rendering a stated cell first leaves an icon on the renderer's label, so the following
        // call with null checks that the icon is cleared and not carried over.
        iconos.getTableCellRendererComponent(tabla, CellRendererImagen.FIRMA_VALIDA, false, false, 0, 0);
        assertNull(((JLabel) iconos.getTableCellRendererComponent(tabla, null, false, false, 1, 0)).getIcon());
        // Disposed on the event thread, so later lookups of JFVentanaPrincipal do not find this
        // window.
        SwingUtilities.invokeAndWait(principal::dispose);
    }

    @Test
    public void unDocumentoCambiadoTrasFirmarNoEsValido() throws Exception {
        // Only content.xml changes, "sesión" becoming "sesion", so the signed bytes no longer
        // match their digest and the one signature must show FIRMA_NOVALIDA.
        File cambiado = copiar(unaFirma, "cambiado.odt", "content.xml", texto -> texto.replace("sesión", "sesion"));
        // The window is built but never shown; its table is read all the same.
        JTable tabla = tabla(abrir(cambiado));
        assertEquals(1, tabla.getRowCount());
        assertEquals(CellRendererImagen.FIRMA_NOVALIDA, tabla.getValueAt(0, 0));
    }

    @Test
    public void unaFirmaSinLaParteXLNoSeAcepta() throws Exception {
        // The pattern drops the UnsignedProperties element under any namespace prefix, or none.
        // (?s) lets .* cross line breaks, and being greedy it spans from the first opening tag to
        // the last closing one. XAdES keeps the time-stamps and validation data an X-L signature
        // needs in that element.
        File sinXL = copiar(unaFirma, "sin_xl.odt", "META-INF/documentsignatures.xml",
                texto -> texto.replaceAll("(?s)<([\\w]+:)?UnsignedProperties.*</([\\w]+:)?UnsignedProperties>", ""));
        Escritorio.MENSAJES.clear();
        abrir(sinXL);
        // Messages of the signing in firmar() may still arrive: the one looked for is waited for.
        Escritorio.esperarMensaje(m -> m.startsWith(
                "Al parecer el documento contiene firmas anteriores que no corresponden al formato XADES X-L"));
    }

    @Test
    public void verFirmaMuestraSusDatosYSuCadena() throws Exception {
        // Element 1 of the signing certificate's chain is used as the issuing CA's certificate,
        // whose notBefore the chain window must show later.
        X509Certificate certificadoEmisora = new ConexionTarjeta().getCertificateChain(EntornoSimulado.preparar().getCertificadoFirma()).get(1);
        JFVentanaPrincipal principal = abrir(dosFirmas);
        // Shown on the event thread before any button is pressed; the wait returns once the window
        // is found.
        SwingUtilities.invokeLater(() -> principal.setVisible(true));
        Escritorio.esperar(() -> Escritorio.ventana(JFVentanaPrincipal.class));
        for (int fila = 0; fila < 2; fila++) {
            // Lambdas may only read effectively final locals, so the loop counter is copied for
            // the selection below.
            int elegida = fila;
            // The selected row decides which signature Ver Firma opens.
            SwingUtilities.invokeAndWait(() -> tabla(principal).setRowSelectionInterval(elegida, elegida));
            Escritorio.pulsar(principal, "Ver Firma");
            JFVentanaVerDatosFirma datos = Escritorio.esperar(() -> Escritorio.ventana(JFVentanaVerDatosFirma.class));
            // All text fields joined with '|' in component order, so each assertion checks
            // neighbouring fields in sequence: name, then the subject's serial number (with its
            // leading space), then the issuer.
            String textos = textos(datos);
            if (fila == 0) {
                assertTrue(textos, textos.contains("|ANA SOTO VARGAS (FIRMA)| CPF-01-1111-1111|CA EMISORA SIMULADA|"));
                assertTrue(textos, textos.contains("|Firmante|Firma válida.|"));
                assertTrue(textos, textos.contains("|Certificados válidos.|Certificado valido.|"));
            } else {
                assertTrue(textos, textos.contains("|Revocación encontrada: LUIS MORA ROJAS (FIRMA)|Certificado revocado|"));
            }
            Escritorio.pulsar(datos, "Ver certificados");
            JFVentanaCadenaCertificados cadena = Escritorio.esperar(() -> Escritorio.ventana(JFVentanaCadenaCertificados.class));
            JTree arbol = Escritorio.buscar(cadena.getContentPane(), JTree.class);
            // The tree runs from the root CA down: the issuing CA is the root's first child and
            // has exactly one child, the signer's certificate.
            Object raiz = arbol.getModel().getRoot();
            assertEquals("CA RAIZ SIMULADA", raiz.toString());
            Object emisora = arbol.getModel().getChild(raiz, 0);
            assertEquals(1, arbol.getModel().getChildCount(emisora));
            // The revoked certificate is found in the CRLs the signature carries.
            assertEquals(fila == 1, Escritorio.buscar(cadena, JLabel.class,
                    l -> "Problema en la validación de los certificados.".equals(l.getText())) != null);
            // The down arrow in the tree shows the next certificate's data; the up arrow in the list
            // the field above.
            JTextArea texto = Escritorio.buscar(cadena, JTextArea.class);
            JList<?> campos = Escritorio.buscar(cadena, JList.class);
            SwingUtilities.invokeAndWait(() -> {
                // Subject is selected without scrolling, and the down arrow is sent in the same
                // event-thread task, so both steps finish before the text area is read.
                campos.setSelectedValue("Subject", false);
                teclear(arbol, KeyEvent.VK_DOWN);
            });
            // After the down arrow the tree stands on the issuing CA, so the Subject field shows
            // its DN beginning with the CN.
            assertTrue(texto.getText(), texto.getText().startsWith("CN=CA EMISORA SIMULADA"));
            SwingUtilities.invokeAndWait(() -> teclear(campos, KeyEvent.VK_UP));
            // The field above Subject holds the start of validity, shown as Date.toString() of the
            // issuing CA's notBefore.
            assertEquals(certificadoEmisora.getNotBefore().toString(), texto.getText());
            Escritorio.pulsar(cadena, "Cerrar");
            // Closing the chain window must leave the detail window open.
            Escritorio.esperar(() -> Escritorio.ventana(JFVentanaVerDatosFirma.class));
            Escritorio.pulsar(datos, "Cerrar");
            // This lambda yields true only once no detail window remains, so the next pass cannot
            // pick up this one.
            Escritorio.esperar(() -> Escritorio.ventana(JFVentanaVerDatosFirma.class) == null ? true : null);
            Escritorio.esperar(() -> Escritorio.ventana(JFVentanaPrincipal.class));
        }
        // Queued, not waited for, as the test has nothing left to check.
        SwingUtilities.invokeLater(principal::dispose);
    }

    @Test
    public void unaRespuestaOCSPRevocadaNoLaCambiaOtraValida() throws Exception {
        AutoridadCertificadoraSimulada autoridad = EntornoSimulado.preparar();
        List<OCSPResp> respuestas = new ArrayList<>();
        // Revoked certificate first, then the valid one, giving one OCSP answer each in that
        // order.
        for (X509Certificate certificado : List.of(autoridad.getCertificadoRevocado(), autoridad.getCertificadoFirma())) {
            List<X509Certificate> cadena = new ConexionTarjeta().getCertificateChain(certificado);
            // Each answer is asked from the OCSP URL the certificate carries, together with its
            // chain.
            respuestas.add(new JCDataOCSP(new ToolCertificados().getOcspUrl(certificado, Extenciones.OCSPURL), cadena).getOCSPData());
        }
        JCSignatureInfo firma = new JCSignatureInfo();
        firma.setOcspResponses(respuestas);
        // The summary must stay "Certificado revocado": the good answer that follows the revoked
        // one must not replace its status.
        assertEquals("Certificado revocado", firma.getOcspResponses());
    }

    private static JFVentanaPrincipal abrir(File documento) throws Exception {
        // One-element array so the lambda can hand back the window created on the event thread;
        // invokeAndWait returns only after it is set.
        JFVentanaPrincipal[] principal = new JFVentanaPrincipal[1];
        SwingUtilities.invokeAndWait(() -> {
            principal[0] = new JFVentanaPrincipal();
            // The window gets the document as a URI string and is not made visible here.
            principal[0].setRUTA_ARCHIVO_FIRMAR(documento.toURI().toString());
        });
        return principal[0];
    }

    /** Presses and releases the key on the component. */
    private static void teclear(java.awt.Component componente, int tecla) {
        for (int tipo : new int[]{KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            // Pressed then released, with no modifiers and CHAR_UNDEFINED because arrow keys type
            // no character. The event is dispatched straight to the component, so it needs no
            // focus.
            componente.dispatchEvent(new KeyEvent(componente, tipo, 0, 0, tecla, KeyEvent.CHAR_UNDEFINED));
        }
    }

    private static JTable tabla(JFVentanaPrincipal principal) {
        return Escritorio.buscar(principal.getContentPane(), JTable.class);
    }

    /** The window's text fields, each followed by '|'. */
    private static String textos(JFVentanaVerDatosFirma ventana) throws Exception {
        // Starts with '|' so every field is framed on both sides, e.g. two fields A and B give
        // "|A|B|".
        StringBuilder textos = new StringBuilder("|");
        SwingUtilities.invokeAndWait(() -> juntar(ventana.getContentPane(), textos));
        return textos.toString();
    }

    /**
     * Depth-first in component order. A JTextField is itself a Container, but it is tested first,
     * so its inner components are not searched.
     */
    private static void juntar(java.awt.Container contenedor, StringBuilder textos) {
        for (java.awt.Component componente : contenedor.getComponents()) {
            if (componente instanceof JTextField) {
                textos.append(((JTextField) componente).getText()).append('|');
            } else if (componente instanceof java.awt.Container) {
                juntar((java.awt.Container) componente, textos);
            }
        }
    }

    /** A copy of the package with one entry's text changed. */
    private static File copiar(File paquete, String nombre, String entrada, UnaryOperator<String> cambio) throws Exception {
        // Written in the class-wide folder; FileOutputStream replaces a file of the same name.
        File copia = new File(carpeta.getRoot(), nombre);
        try (ZipFile zip = new ZipFile(paquete); ZipOutputStream salida = new ZipOutputStream(new FileOutputStream(copia))) {
            Enumeration<? extends ZipEntry> entradas = zip.entries();
            while (entradas.hasMoreElements()) {
                ZipEntry original = entradas.nextElement();
                byte[] datos = zip.getInputStream(original).readAllBytes();
                if (original.getName().equals(entrada)) {
                    // Only the named entry is decoded and re-encoded as UTF-8; every other entry
                    // is copied byte for byte.
                    datos = cambio.apply(new String(datos, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                ZipEntry nueva = new ZipEntry(original.getName());
                // ZipOutputStream needs size and CRC before a STORED entry is written, so they are
                // computed from the final bytes. Other entries take its default, DEFLATED, and are
                // compressed anew. Entries keep their order, so an uncompressed first entry such
                // as an ODF mimetype stays first.
                if (original.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(datos);
                    nueva.setMethod(ZipEntry.STORED);
                    nueva.setSize(datos.length);
                    nueva.setCrc(crc.getValue());
                }
                salida.putNextEntry(nueva);
                salida.write(datos);
            }
        }
        return copia;
    }
}
