/*
 * Always returns the same fixed role text, whatever the context.
 */
package util;

/**
 * Se define el rol que tendra el firmamente al realizar un proceso de firma digital.
 * Segun el proyecto varia el rol del firmante.
 */
public class RolUtil {
    public static String obtenerRol(){
        return "El firmante.";
    }
}
