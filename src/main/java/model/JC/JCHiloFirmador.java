package model.JC;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.ParserConfigurationException;

import model.Core.be.fedict.eid.dss.spi.utils.exception.XAdESValidationException;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.xml.sax.SAXException;

import view.JFVentanaSelectCertificado;

/**
 * Signs the document off the caller's thread. It reports progress through hiloCargar and always
 * stops that thread and closes the certificate window when it finishes.
 */
public class JCHiloFirmador extends Thread {

    private List<X509Certificate> chain;
    private KeyPair keyPair;
    private String rol;
    private String rutaDocumento;
    private JCSigner jcSigner;
    private boolean isFirmado;
    //Se utiliza para mostra el proceso
    private JCHiloCargar hiloCargar;
    //Se utiliza para cerrar al final la ventana
    private JFVentanaSelectCertificado ventanaSelectCertificado;

    public JCHiloFirmador(List<X509Certificate> chain, String rol, String rutaDocumento, KeyPair keyPair, JCHiloCargar hiloCargar, JFVentanaSelectCertificado ventanaSelectCertificado) {
        // Each thread gets its own JCSigner.
        jcSigner = new JCSigner();
        isFirmado = false;
        this.chain = chain;
        this.rol = rol;
        this.rutaDocumento = rutaDocumento;
        this.keyPair = keyPair;
        this.hiloCargar = hiloCargar;
        this.ventanaSelectCertificado = ventanaSelectCertificado;
    }

    @Override
    public void run() {
        hiloCargar.setDato("Iniciando a firmar documento...");
        // A missing chain, an empty chain or a missing key pair skips signing entirely and goes
        // straight to the closing steps.
        if (null == chain || chain.isEmpty() || null == keyPair) {
            isFirmado = false;
            hiloCargar.setDato("No se pueden extraer datos para realizar la firma");
            hiloCargar.setRutaArchivoFirmado("quiza no exista la cadena de certificados o clave privada.");
        } else {
            try {
                // setUp must run before signerDocumento on this signer.
                jcSigner.setUp();
                //Iniciar el proceso de firma, intentara signar y si lo consgue crea el archivo de salida, finalmente  regresara un true para saber que la firma fue correcta.
                isFirmado = jcSigner.signerDocumento(rutaDocumento, chain, keyPair, rol, hiloCargar);

                if (isFirmado) {//Si esta firmado analiza que este dentro de los parametros en el respecto sobre el documento resultante 
                    //Obtenemos la validar.
                    hiloCargar.setDato("Finalizando el proceso...");
                    // The result of signing is replaced by the result of analysing the output
                    // file, so success needs both steps to succeed.
                    isFirmado = jcSigner.analizarDocumento(jcSigner.getRutaFileSalida());
                    hiloCargar.setDato("La validación de la firma es: " + isFirmado);
                }
            } catch (FileNotFoundException ex) {
                fallo(ex);
            } catch (NoSuchAlgorithmException ex) {
                fallo(ex);
            } catch (NoSuchPaddingException ex) {
                fallo(ex);
            } catch (InvalidKeyException ex) {
                fallo(ex);
            } catch (BadPaddingException ex) {
                fallo(ex);
            } catch (IllegalBlockSizeException ex) {
                fallo(ex);
            } catch (MalformedURLException ex) {
                fallo(ex);
            } catch (SAXException ex) {
                fallo(ex);
            } catch (XMLSignatureException ex) {
                fallo(ex);
            } catch (MarshalException ex) {
                fallo(ex);
            } catch (ParserConfigurationException ex) {
                fallo(ex);
            } catch (org.apache.xml.security.signature.XMLSignatureException ex) {
                fallo(ex);
            } catch (XMLSecurityException ex) {
                fallo(ex);
            } catch (IOException ex) {
                fallo(ex);
            } catch (OCSPException ex) {
                fallo(ex);
            } catch (URISyntaxException ex) {
                fallo(ex);
            } catch (XAdESValidationException ex) {
                fallo(ex);
            } catch (Exception ex) {
                fallo(ex);
            }

        }//End else
        // Both branches clear the stop flag, so the waiting thread never stays open after signing
        // ends.
        if (isFirmado) {
            hiloCargar.setDato("Firma aplicada correctamente, se creo una copia firmada en:");
            // The path is set before the stop flag is cleared, so the closing dialog in
            // JCHiloCargar already includes it.
            hiloCargar.setRutaArchivoFirmado("" + jcSigner.getRutaFileSalida());
            hiloCargar.setIsContinuar(false);
            ventanaSelectCertificado.cerrar();//Cerramos la ventana en la que se selecciona el certificado.
        } else {
            //Indicamos que se debe cerrar la clase JCHiloCargar
            hiloCargar.setIsContinuar(false);
            //Cerramos ventana seleccionar
            ventanaSelectCertificado.cerrar();
        }
    }//Fin método run de la clase JCHiloFirmador.

    /**
     * Un error al firmar o al analizar la copia firmada: el documento no queda firmado y el
     * usuario ve el error.
     */
    private void fallo(Exception ex) {
        Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
        isFirmado = false;
        hiloCargar.setDato("Error al firmar el documento: " + ex.getMessage());
    }
}
