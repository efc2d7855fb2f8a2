/*
 * Signs an ODT through the main window and the certificate selection window, then inspects the
 * result. On success it checks the signed copy's single signature: its role, time-stamp policy,
 * chain and revocation status. When the time-stamping authority is revoked, it checks the error
 * message and that no copy exists. Configuration values a test needs are saved before signing and
 * restored in finally, because the file persists between tests. firmarConAna drives the windows,
 * and firmar checks the outcome.
 */
package model.JC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import model.Core.be.fedict.eid.dss.document.odf.ODFDSSDocumentService;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import pruebas.Escritorio;
import stubs.AutoridadCertificadoraSimulada;
import stubs.EntornoSimulado;
import view.JFVentanaPrincipal;
import view.JFVentanaSelectCertificado;

public class JCHiloFirmadorTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void firmarDocumentoDejaUnaCopiaFirmadaJuntoAlOriginal() throws Exception {
        EntornoSimulado.preparar();
        Escritorio.vigilarDialogos();
        File original = Escritorio.crearOdt(carpeta.getRoot(), "contrato.odt", "Contrato");
        byte[] antes = Files.readAllBytes(original.toPath());
        JCCargarConfiguracion configuracion = new JCCargarConfiguracion();
        configuracion.setDato(JCCargarConfiguracion.ROL, "Notario");
        configuracion.setDato(JCCargarConfiguracion.INCLUIR_POLITICAS, "1");
        // Saved before the window opens, so the signing reads Notario as the role and includes the
        // TSA policy.
        configuracion.guardar();
        try {
            firmar(original, antes);
        } finally {
            // Restored even on failure, back to the values the other tests expect.
            configuracion.setDato(JCCargarConfiguracion.ROL, "Firmante");
            configuracion.setDato(JCCargarConfiguracion.INCLUIR_POLITICAS, "0");
            configuracion.guardar();
        }
    }

    @Test
    public void unaAutoridadDeSelladoRevocadaNoSeAcepta() throws Exception {
        AutoridadCertificadoraSimulada autoridad = EntornoSimulado.preparar();
        Escritorio.vigilarDialogos();
        File original = Escritorio.crearOdt(carpeta.getRoot(), "contrato.odt", "Contrato");
        // The revocation is held by the authority that preparar returns and is undone in finally,
        // because later tests reuse that authority.
        autoridad.revocarTsa(true);
        try {
            firmarConAna(original);
            String mensaje = Escritorio.esperarMensaje(m -> m.startsWith("Error al firmar el documento"));
            assertTrue(mensaje, mensaje.contains("autoridad de sellado de tiempo está revocado"));
        } finally {
            autoridad.revocarTsa(false);
        }
        // A failed signing leaves no copy behind.
        assertFalse(new File(carpeta.getRoot(), "contrato_firmado.odt").exists());
        JFVentanaPrincipal principal = Escritorio.esperar(() -> Escritorio.ventana(JFVentanaPrincipal.class));
        SwingUtilities.invokeAndWait(principal::dispose);
    }

    private void firmar(File original, byte[] antes) throws Exception {
        firmarConAna(original);

        File copia = new File(carpeta.getRoot(), "contrato_firmado.odt");
        // Waits for any message naming the copy's path, then requires it to be the success
        // message, so an error that names the path fails with its text shown.
        String mensaje = Escritorio.esperarMensaje(m -> m.contains(copia.getPath()));
        assertTrue(mensaje, mensaje.startsWith("Firma aplicada correctamente"));
        // The original keeps its exact bytes; only the copy carries the signature.
        assertArrayEquals(antes, Files.readAllBytes(original.toPath()));

        // Verification works on the copy's bytes alone, and exactly one signature must be found.
        List<JCSignatureInfo> firmas = new ODFDSSDocumentService().verifySignatures(Files.readAllBytes(copia.toPath()), null);
        assertEquals(1, firmas.size());
        JCSignatureInfo firma = firmas.get(0);
        assertTrue(firma.isIsValida());
        assertEquals("Notario", firma.getRole());
        // INCLUIR_POLITICAS = 1: the time-stamp carries the TSA policy ID_POLITICAS_TSA.
        Element sello = (Element) firma.getSignatureElement()
                .getElementsByTagNameNS(ODFDSSDocumentService.NS_XADES, "SignatureTimeStamp").item(0);
        // The element text is base64 of a CMS SignedData; the MIME decoder skips line breaks in
        // it, and TimeStampToken parses it so the policy OID can be read.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(sello.getTextContent())));
        assertEquals("2.16.188.1.1.1.1.5", token.getTimeStampInfo().getPolicy().getId());
        assertNotEquals("INDEFINIDO", firma.getSigningTimeStamp());
        assertEquals(3, firma.getChain().size());
        // Revocation results come back as these exact status strings, and getCrlCertificate must
        // be false for the signer.
        assertEquals("Certificados válidos.", firma.getCrls());
        assertEquals("Certificado valido.", firma.getOcspResponses());
        assertFalse(firma.getCrlCertificate(firma.getSigner()));

        // The selection window closed and the main window is back.
        JFVentanaPrincipal principal = Escritorio.esperar(() -> Escritorio.ventana(JFVentanaPrincipal.class));
        // invokeLater does not wait for the dispose; the next test waits for its own window
        // instead.
        SwingUtilities.invokeLater(principal::dispose);
    }

    /** Opens the document in the main window and signs it with ANA's certificate. */
    private static void firmarConAna(File original) throws Exception {
        // The window is built and shown on the event thread, with the file passed as a URI string.
        SwingUtilities.invokeLater(() -> {
            JFVentanaPrincipal principal = new JFVentanaPrincipal();
            principal.setRUTA_ARCHIVO_FIRMAR(original.toURI().toString());
            principal.setVisible(true);
        });
        Escritorio.pulsar(Escritorio.esperar(() -> Escritorio.ventana(JFVentanaPrincipal.class)), "Firmar Documento");
        // The watcher answers the PIN prompt.
        JFVentanaSelectCertificado seleccion = Escritorio.esperar(() -> Escritorio.ventana(JFVentanaSelectCertificado.class));
        JTable certificados = Escritorio.buscar(seleccion.getContentPane(), JTable.class);
        // Exactly two certificates are expected; the row choice below relies on that.
        assertEquals(2, certificados.getRowCount());
        // The FIRMA certificate may be in either row.
        int fila = "ANA SOTO VARGAS (FIRMA)".equals(certificados.getValueAt(0, 0)) ? 0 : 1;
        SwingUtilities.invokeAndWait(() -> certificados.setRowSelectionInterval(fila, fila));
        Escritorio.pulsar(seleccion, "Firmar");
    }
}
