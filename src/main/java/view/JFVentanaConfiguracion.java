package view;

// ESQUELETO: to be replaced.
public class JFVentanaConfiguracion extends javax.swing.JFrame {
}
