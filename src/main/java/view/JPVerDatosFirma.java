package view;

// ESQUELETO: to be replaced.
public class JPVerDatosFirma extends javax.swing.JPanel {

    public void mostrar() {
    }
}
