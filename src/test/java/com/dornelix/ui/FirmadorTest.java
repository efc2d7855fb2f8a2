package com.dornelix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import conexion.ConexionTarjeta;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import model.JC.JCHiloCargar;
import model.JC.JCSigner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pruebas.Escritorio;
import stubs.AutoridadCertificadoraSimulada;
import stubs.EntornoSimulado;

public class FirmadorTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    @Test
    public void firmaCadaDocumentoDeLaLista() throws Exception {
        AutoridadCertificadoraSimulada autoridad = EntornoSimulado.preparar();
        Escritorio.vigilarDialogos();
        List<File> documentos = List.of(Escritorio.crearOdt(carpeta.getRoot(), "uno.odt", "Uno"),
                Escritorio.crearOdt(carpeta.getRoot(), "dos.odt", "Dos"));
        ConexionTarjeta conexion = new ConexionTarjeta();
        conexion.cargarInfotokenExternos("FIRMA", EntornoSimulado.PIN);
        FirmadorMultiple multiple = new FirmadorMultiple();
        VentanaSelectCertificado seleccion = new VentanaSelectCertificado();
        seleccion.setVentanaPrincipal(multiple);

        JCHiloCargar hiloCargar = new JCHiloCargar();
        hiloCargar.start();
        Firmador firmador = new Firmador(conexion.getCertificateChain(autoridad.getCertificadoFirma()), "Firmante", documentos,
                conexion.getKeyPair(autoridad.getCertificadoFirma(), EntornoSimulado.PIN.toCharArray()), hiloCargar, seleccion);
        firmador.run();

        List<File> firmados = firmador.getListaArchivosFirmados();
        assertEquals(List.of(new File(carpeta.getRoot(), "uno_firmado.odt"), new File(carpeta.getRoot(), "dos_firmado.odt")),
                firmados);
        for (File firmado : firmados) {
            assertTrue(new JCSigner().analizarDocumento(firmado.getPath()));
        }
        // The batch window is shown again once the list is signed.
        Escritorio.esperar(() -> Escritorio.ventana(FirmadorMultiple.class));
        SwingUtilities.invokeLater(multiple::dispose);
    }
}
