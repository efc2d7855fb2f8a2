/*
 * Extracts a lower-case file extension for the file filters from the file's name only.
 */
package com.dornelix.ui.filtros;

import java.io.File;

/**
 * Obtiene la extension de los archivos que se filtran.
 */
public class ExtensionesODF {

    /**
     * The text after the last '.' of the file's name, in lower case; "" when the name has no
     * '.' or ends in one.
     */
    public static String obtenerExtension(File f) {
        String nombre = f.getName();
        int i = nombre.lastIndexOf('.');
        // Because i must be above 0, a name whose only dot is the first character gives "": ".odt"
        // gives "", while "a.ODT" gives "odt".
        if (i > 0 && i < nombre.length() - 1) {
            return nombre.substring(i + 1).toLowerCase();
        }
        return "";
    }
}
