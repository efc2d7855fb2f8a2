/*
 * Specializes the certificate-selection window for the multiple signer by overriding two hooks of
 * JFVentanaSelectCertificado. Both setters must be called before those hooks run, because signing
 * reads the stored file list and closing reads the stored main window.
 */
package com.dornelix.ui;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import model.JC.JCHiloCargar;

import view.JFVentanaSelectCertificado;

/**
 * Seleccion de certificado del firmador multiple: la misma ventana, pero firma
 * la lista de archivos con un Firmador y al cerrar muestra el FirmadorMultiple.
 */
public class VentanaSelectCertificado extends JFVentanaSelectCertificado {

    /**
     * mostrarVentanaPrincipal shows this window again; if the setter was never called, that method
     * throws NullPointerException.
     */
    private FirmadorMultiple ventanaPrincipal;
    private List<File> listaArchivos;

    public void setVentanaPrincipal(FirmadorMultiple ventanaPrincipal) {
        this.ventanaPrincipal = ventanaPrincipal;
    }

    public void setListaArchivos(List<File> listaArchivos) {
        this.listaArchivos = listaArchivos;
    }

    @Override
    protected void mostrarVentanaPrincipal() {
        ventanaPrincipal.setVisible(true);
    }

    @Override
    protected void iniciarFirma(List<X509Certificate> chain, String rol, KeyPair keyPair, JCHiloCargar hiloCargar) {
        // Signing runs on a new Firmador thread, so this call returns at once; the window passes
        // itself as the last argument.
        new Firmador(chain, rol, listaArchivos, keyPair, hiloCargar, this).start();
    }
}
