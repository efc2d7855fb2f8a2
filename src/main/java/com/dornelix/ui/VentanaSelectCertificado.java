package com.dornelix.ui;

import java.io.File;
import java.util.List;

import view.JFVentanaSelectCertificado;

// ESQUELETO: to be replaced.
public class VentanaSelectCertificado extends JFVentanaSelectCertificado {

    public void setVentanaPrincipal(FirmadorMultiple ventanaPrincipal) {
    }

    public void setListaArchivos(List<File> listaArchivos) {
    }
}
