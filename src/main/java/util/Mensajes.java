/*
 * Static helpers that show modal Swing message dialogs, plus shared Spanish text for card-reading
 * and certificate errors.
 */
package util;

import java.awt.Component;

import javax.swing.JOptionPane;

public class Mensajes {

    public static void mostrarMensajeInformacion(String mensaje, String titulo, Component parent) {
        // Blocks until the user closes the dialog; a null parent places it on Swing's default
        // frame.
        JOptionPane.showMessageDialog(parent, mensaje, titulo, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void mostrarMensajeError(String mensaje, String titulo, Component parent) {
        JOptionPane.showMessageDialog(parent, mensaje, titulo, JOptionPane.ERROR_MESSAGE);
    }

    public static String MENSAJE_ERROR_LEER_TARJETA = "Ha ocurrido un error al leer la tarjeta para cargar los certificados. \nNo hay conexión con la tarjeta";
    public static String TITULO_ERROR_LEER_TARJETA = "Error al leer la tarjeta";

    public static String TITULO_ERROR_CERTIFICADO_INVALIDO = "Certificado(s) inválido(s)";
}
