/*
 * STAND-IN start for the card and its authority: it starts AutoridadCertificadoraSimulada, puts
 * the card's keys and certificates on a token of Debian's softhsm2 (a real PKCS#11 library, in
 * place of the card's driver), and writes the program's configuration in user.home with
 * DRIVER_TARJETA = the softhsm2 library and TSA_SERVER = the stand-in. The environment variable
 * SOFTHSM2_CONF names the softhsm2 configuration file; the token folder is made beside it, anew at
 * each start. main(args) then runs view.StandaloneMain with the same arguments.
 */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import model.JC.JCCargarConfiguracion;

import org.apache.commons.io.FileUtils;

import view.StandaloneMain;

public class EntornoSimulado {

    /** The PIN of the stand-in token. */
    public static final String PIN = "1234";
    public static final String LIBRERIA = "/usr/lib/softhsm/libsofthsm2.so";

    private static AutoridadCertificadoraSimulada autoridad;

    public static synchronized AutoridadCertificadoraSimulada preparar() throws Exception {
        if (autoridad == null) {
            AutoridadCertificadoraSimulada nueva = new AutoridadCertificadoraSimulada();
            prepararToken(nueva.getLlavesTarjeta());
            new File(System.getProperty("user.home")).mkdirs();
            JCCargarConfiguracion configuracion = new JCCargarConfiguracion();
            configuracion.setDato(JCCargarConfiguracion.DRIVER_TARJETA, LIBRERIA);
            configuracion.setDato(JCCargarConfiguracion.TSA_SERVER, nueva.getUrlTsa());
            configuracion.guardar();
            autoridad = nueva;
        }
        return autoridad;
    }

    private static void prepararToken(Map<X509Certificate, PrivateKey> llaves) throws Exception {
        File conf = new File(System.getenv("SOFTHSM2_CONF"));
        File tokens = new File(conf.getParentFile(), "tokens");
        FileUtils.deleteDirectory(tokens);
        tokens.mkdirs();
        Files.write(conf.toPath(), ("directories.tokendir = " + tokens.getAbsolutePath() + "\nobjectstore.backend = file\n")
                .getBytes(StandardCharsets.UTF_8));
        Process inicio = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "TARJETA SIMULADA",
                "--pin", PIN, "--so-pin", "12345678").inheritIO().start();
        if (inicio.waitFor() != 0) {
            throw new IllegalStateException("softhsm2-util no pudo crear el token");
        }
        Provider proveedor = Security.getProvider("SunPKCS11").configure("--name=TokenSimulado\nlibrary=" + LIBRERIA);
        KeyStore almacen = KeyStore.getInstance("PKCS11", proveedor);
        almacen.load(null, PIN.toCharArray());
        int numero = 1;
        for (Map.Entry<X509Certificate, PrivateKey> llave : llaves.entrySet()) {
            almacen.setKeyEntry("llave" + numero++, llave.getValue(), null, new Certificate[]{llave.getKey()});
        }
        // PKCS#11 logins are shared by the whole process: the program must log in with its own PIN.
        ((AuthProvider) proveedor).logout();
    }

    public static void main(String[] args) throws Exception {
        preparar();
        StandaloneMain.main(args);
    }
}
