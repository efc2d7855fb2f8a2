package view;

import model.JC.JCSignatureInfo;

// ESQUELETO: to be replaced.
public class JFVentanaVerDatosFirma extends javax.swing.JFrame {

    public void setVentanaPrincipal(JFVentanaPrincipal ventanaPrincipal) {
    }

    public void setFirma(JCSignatureInfo firma) {
    }
}
