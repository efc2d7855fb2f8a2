/*
 * Helpers for downloading ODT documents: taking the file name from a URL, letting the user rename
 * the file through Swing dialogs, showing errors, and probing a remote URL with an HTTP HEAD
 * request before use.
 */
package util;

import java.awt.Component;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

public class Utilitarios {

    public static String obtenerRutaHomeUsuario() {
        return System.getProperty("user.home");
    }

    /**
     * Este método extrae el nombre original de un documento digital.
     *
     * @param url - url donde se encuentra el documento.
     *
     * @return - nombre original del dogumento.
     */
    public static String obtenerNombreOriginal(String url) {
        int indice = url.lastIndexOf("/");

        return url.substring(indice + 1);
    }

    /**
     * Este método confirma el nombre del archivo si esta correcto o no. Si no
     * esta correcto ofrece la posibilidad al usuario de digitar un nuevo nombre
     * para el archivo.
     *
     * @param parent - padre de la ventana.
     * @param nombreArchivo - nombre del archivo sin la extensión .odt
     */
    public static String confirmarNombreArchivo(Component parent, String nombreArchivo) {

        boolean correcto = false;

        Object[] opciones = {"Sí", "No, continuar"};

        // Returns 0 for the first option, Sí, which means the user wants to rename the file;
        // choosing No or closing the dialog (-1) both keep the name.
        int n = JOptionPane.showOptionDialog(parent,
                "El archivo que se descargará se llama " + nombreArchivo + " ¿Desea cambiar el nombre del archivo?",
                "Confirmar nombre de archivo",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null, //no custom Icon
                opciones, //the titles of buttons
                opciones[0]); //default button title

        if (n == 0) {
            String nombreOriginal = nombreArchivo;
            // Repeats until a non-blank name is typed. The trim only tests for blanks, so the name
            // is kept with any surrounding spaces.
            do {
                nombreArchivo = JOptionPane.showInputDialog(parent, "Ingrese el nuevo nombre (sin la extensión .odt): ");
                // Cancelar o cerrar el diálogo deja el nombre como estaba.
                if (nombreArchivo == null) {
                    return nombreOriginal;
                }
                if (nombreArchivo.trim().length() >= 1) {
                    correcto = true;
                } else {
                    mostrarMensajeError(parent, "Debe ingresar un nombre de archivo");
                }
            } while (correcto == false);

            // Only a newly typed name gets .odt appended; declining or cancelling returns the
            // argument exactly as it came in.
            nombreArchivo += ".odt";
        }

        return nombreArchivo;
    }

    /**
     * Este método se utiliza para mostrar mensajes de error al usuario.
     * Utilitarios.mostrarMensajeError( )
     *
     * @param parent
     * @param mensaje
     */
    public static void mostrarMensajeError(Component parent, String mensaje) {
        JOptionPane.showMessageDialog(parent, mensaje, "Mensaje de Error", JOptionPane.ERROR_MESSAGE);
    }

    public static boolean verificarSiExisteODTRemoto(String urlRecurso) {
        // The name must be non-blank and end in .odt, compared case-sensitively, before any
        // network request is made.
        String nombreArchivo = obtenerNombreOriginal(urlRecurso);

        if (nombreArchivo == null) {
            return false;
        } else if (nombreArchivo.trim().equals("")) {
            return false;
        } else if (!nombreArchivo.endsWith(".odt")) {
            return false;
        } else {
            try {
                URL url = new URL(urlRecurso);
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                // HEAD asks only for the status, so the document body is not downloaded.
                huc.setRequestMethod("HEAD");
                int responseCode = huc.getResponseCode();

                // Only 404 counts as missing; any other status, such as 403 or 500, is reported as
                // existing.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    return false;
                } else {
                    return true;
                }
            } catch (MalformedURLException murle) {
                // Network failures, including a malformed URL or an unreachable host, are logged
                // and treated as the file not existing.
                System.out.println("Error al verificar si existe el archivo, de tipo MalformedURLException: " + murle.toString());
                return false;
            } catch (IOException ioe) {
                System.out.println("Error al verificar si existe el archivo, de tipo IOException: " + ioe.toString());
                return false;
            }
        }
    }
}
