package view;

import conexion.ConexionTarjeta;

// ESQUELETO: to be replaced.
public class JFVentanaSelectCertificado extends javax.swing.JFrame {

    public void setVentanaPrincipal(JFVentanaPrincipal ventanaPrincipal) {
    }

    public void setConexion(ConexionTarjeta conexion) {
    }

    public void mLlenarTabla() {
    }

    public void cerrar() {
    }

    public void mostrar() {
    }
}
