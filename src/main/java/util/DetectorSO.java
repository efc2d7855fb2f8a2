/*
 * Classifies the running operating system into one of three families from the os.name system
 * property, returning null for any other name.
 */
package util;

public class DetectorSO {

    private static final String WINDOWS = "windows";
    private static final String LINUX = "linux";
    private static final String MAC = "mac";
    private static final String PROPIEDAD_SISTEMA_NOMBRE_SISTEMA = "os.name";

    public static enum TIPO_SISTEMA_OPERATIVO {

        WINDOWS, LINUX, MAC
    };

    /*
     Esta funcion permite determinar que sistema operativo esta ejecutando nuestra aplicacion actualmente.
    
     @return TIPO_SISTEMA_OPERATIVO, con los valores posibles: WINDOWS, LINUX, MAC
     */
    public static TIPO_SISTEMA_OPERATIVO obtenerTipoSistemaOperativo() {
        String nombreSistema = System.getProperty(PROPIEDAD_SISTEMA_NOMBRE_SISTEMA);
        nombreSistema = nombreSistema.toLowerCase();

        // The checks run in this order on the lower-cased name, and the first substring match
        // wins. For example, "Mac OS X" becomes "mac os x", fails the first two tests and then
        // matches mac.
        if (nombreSistema.contains(WINDOWS)) {
            return TIPO_SISTEMA_OPERATIVO.WINDOWS;
        }
        if (nombreSistema.contains(LINUX)) {
            return TIPO_SISTEMA_OPERATIVO.LINUX;
        }
        if (nombreSistema.contains(MAC)) {
            return TIPO_SISTEMA_OPERATIVO.MAC;
        }
        return null;
    }
}
