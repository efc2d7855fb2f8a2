/*
 * Resolves the file path and extension of the card-reader driver library for the operating system
 * that DetectorSO reports. Windows uses one fixed path, while Linux and macOS take the first
 * candidate that exists on disk. Every method returns null when the system is not recognised or no
 * candidate is found.
 */
package util;

import java.io.File;

/**
 * Las rutas a los driver de cada lector de tarjeta se debe almacenar en
 * variables de classe. Esto con el fin de que se adapta para que pueda tomar el
 * driver de un lector de tarjeta segun el sistema operativo en el que se esta.
 *
 */
public class RutaDriverTarjeta {

    /**
     * Variables de tipo static se caracterizan por solo tener una copia para
     * toda la aplicación.
     */
    private static final String RUTA_DRIVER_ATHENA_WINDOWS = "C:\\Windows\\System32\\asepkcs.dll";

    //la ruta del usuario varia depende del usuario que tenga iniciada la sesion al
    //momento de cargar en memoria la libreria.
    private static final String[] RUTAS_POSIBLES_ATHENA_LINUX = new String[]{
        "/usr/lib/x64-athena/libASEP11.so",
        Utilitarios.obtenerRutaHomeUsuario() + "/sfd_ClientesLinux/Libreria/x64/libASEP11.so",
        "/usr/lib/x86-athena/libASEP11.so",
        Utilitarios.obtenerRutaHomeUsuario() + "/sfd_ClientesLinux/Libreria/x86/libASEP11.so"
    };

    /**
     * Holds a single candidate, so macOS has no fallback path.
     */
    private static final String[] RUTAS_POSIBLES_ATHENA_MAC = new String[]{
        Utilitarios.obtenerRutaHomeUsuario() + "/Documents/Firma Digital/LIBRERIAS/libASEP11.dylib"

    };

    public static String obtenerRutaDriverTarjeta() {
        //el comando System.getProperty("os.name") se usa para consultar el nombre del so.
        DetectorSO.TIPO_SISTEMA_OPERATIVO tipoSistema = DetectorSO.obtenerTipoSistemaOperativo();
        if (tipoSistema == DetectorSO.TIPO_SISTEMA_OPERATIVO.WINDOWS) {
            return rutaDriverWindows();
        }
        if (tipoSistema == DetectorSO.TIPO_SISTEMA_OPERATIVO.LINUX) {
            return rutaDriverLinux();
        }
        if (tipoSistema == DetectorSO.TIPO_SISTEMA_OPERATIVO.MAC) {
            return rutaDriverMac();
        }
        return null;
    }

    //=========== Métodos privados ================================================
    private static String rutaDriverWindows() {
        // Returned without checking that the file exists, unlike the Linux and macOS lookups.
        return RUTA_DRIVER_ATHENA_WINDOWS;
    }

    private static String rutaDriverLinux() {
        // Order matters: the system-wide x64 library comes first, then the home x64 copy, then the
        // two x86 locations, and the first file that exists is returned.
        for (String rutaPosible : RUTAS_POSIBLES_ATHENA_LINUX) {
            File prueba = new File(rutaPosible);
            if (prueba.exists()) {
                return rutaPosible;
            }
        }
        // Null here means none of the four files exists, which callers receive exactly as they
        // would for an unknown system.
        return null;
    }

    private static String rutaDriverMac() {
        for (String rutaPosible : RUTAS_POSIBLES_ATHENA_MAC) {
            File prueba = new File(rutaPosible);
            if (prueba.exists()) {
                return rutaPosible;
            }
        }
        return null;
    }

    static public String obtenerExtensionDriverTarjeta() {
        //el comando System.getProperty("os.name") se usa para consultar el nombre del so.
        DetectorSO.TIPO_SISTEMA_OPERATIVO tipoSistema = DetectorSO.obtenerTipoSistemaOperativo();
        // Mirrors obtenerRutaDriverTarjeta: each extension matches that system's driver file, for
        // example so for libASEP11.so, and null is returned for an unrecognised system.
        if (null != tipoSistema) {
            switch (tipoSistema) {
                case WINDOWS:
                    return "dll";
                case LINUX:
                    return "so";
                case MAC:
                    return "dylib";
                default:
                    break;
            }
        }
        return null;
    }
}
