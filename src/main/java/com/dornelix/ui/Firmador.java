/*
 * Runs on its own thread to sign a batch of files with one certificate chain and key pair, then
 * validate each signed copy, reporting progress to the JCHiloCargar it was given. For each file,
 * one shared JCSigner is reset with setUp and signs from the file's URL. Its output path is then
 * read back both for validation and for the list of signed copies. Files that throw, fail signing
 * or fail validation stay in a local failure list, which chooses the final message. Either way the
 * run ends by stopping the loader with setIsContinuar(false) and closing the certificate window.
 */
package com.dornelix.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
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
import model.JC.JCHiloCargar;
import model.JC.JCHiloFirmador;
import model.JC.JCSigner;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.xml.sax.SAXException;

public class Firmador extends Thread {

    /**
     * Certificate chain handed to signerDocumento; run refuses to sign anything when it is null or
     * empty.
     */
    private final List<X509Certificate> chain;
    /**
     * Key pair passed unchanged to signerDocumento; a null value stops run before any file is
     * touched.
     */
    private final KeyPair keyPair;
    /**
     * Role string forwarded to signerDocumento for every file.
     */
    private final String rol;
    /**
     * Receives every progress and result message.
     */
    private final JCHiloCargar hiloCargar;
    /**
     * Window closed at the end of run, whatever the outcome.
     */
    private final VentanaSelectCertificado ventanaSelectCertificado;
    private final List<File> listaArchivos;
    /**
     * Paths of the signed copies in file order; a copy is added whenever signing returns true,
     * even if validation then fails.
     */
    private List<File> listaArchivosFirmados;

    public Firmador(List<X509Certificate> pChain,
            String pRol, List<File> pListaArchivos, KeyPair pKeyPair,
            JCHiloCargar pHiloCargar, VentanaSelectCertificado pVentanaSelectCertificado) {
        // Keeps the passed references as given; only listaArchivosFirmados is created here, empty.
        this.chain = pChain;
        this.rol = pRol;
        this.listaArchivos = pListaArchivos;
        this.keyPair = pKeyPair;
        this.hiloCargar = pHiloCargar;
        this.ventanaSelectCertificado = pVentanaSelectCertificado;
        this.listaArchivosFirmados = new ArrayList<>();

    }

    @Override
    public void run() {

        hiloCargar.setDato("Iniciando la firma de los documentos...");
        JCSigner jcSigner = new JCSigner();
        // Reused for every file: it holds the most recent file that returned from signing or
        // validation. fallidos holds every file not yet signed and validated.
        boolean isFirmado = false;
        List<File> fallidos = new ArrayList<>();
        // Without a chain or key pair no file is attempted and fallidos stays empty, so the
        // closing block only stops the loader and closes the window, leaving these two messages in
        // place.
        if (null == this.chain || this.chain.isEmpty()
                || null == this.keyPair) {
            isFirmado = false;
            hiloCargar.setDato("No se pueden extraer datos para realizar la firma");
            hiloCargar.setRutaArchivoFirmado("quiza no exista la cadena de certificados o clave privada.");
        } else {
            for (File archivo : listaArchivos) {
                // The file is listed as failed before any work, so an exception anywhere below
                // leaves it there.
                fallidos.add(archivo);
                try {
                    hiloCargar.setDato("Iniciando firma de " + archivo.getName());
                    // The same JCSigner serves every file, so setUp runs again before each
                    // signing.
                    jcSigner.setUp();
                    // The signer receives the file as a file: URL string and reports its own
                    // progress through hiloCargar.
                    isFirmado = jcSigner.signerDocumento(archivo.toURI().toURL().toString(), this.chain, this.keyPair, rol, hiloCargar);
                    if (isFirmado) {
                        hiloCargar.setDato("Finalizando firma de " + archivo.getName());
                        // Validation reads the path the signer has just produced, so it must
                        // follow a successful signerDocumento; its result overwrites isFirmado.
                        isFirmado = jcSigner.analizarDocumento(jcSigner.getRutaFileSalida());
                        hiloCargar.setDato("La validación de la firma es: " + (isFirmado ? "Correcta" : "Incorrecta"));
                        listaArchivosFirmados.add(new File(jcSigner.getRutaFileSalida()));
                        if (isFirmado) {
                            // Only a file that both signed and validated leaves fallidos. Example:
                            // with files a, b and c where b fails validation, fallidos ends as [b]
                            // while isFirmado is true from c, so the failure branch reports b.
                            fallidos.remove(archivo);
                        }
                    }
                } catch (FileNotFoundException ex) {
                    // Every catch only logs, under the JCHiloFirmador logger name, and moves on to
                    // the next file. A file that throws stays in fallidos.
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchAlgorithmException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (NoSuchPaddingException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvalidKeyException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (BadPaddingException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalBlockSizeException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (MalformedURLException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (SAXException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (XMLSignatureException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (MarshalException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (ParserConfigurationException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (org.apache.xml.security.signature.XMLSignatureException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (XMLSecurityException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (OCSPException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (XAdESValidationException ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                } catch (Exception ex) {
                    Logger.getLogger(JCHiloFirmador.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        }
        // An empty file list never enters the loop, so it lands in the else branch, and so does a
        // run with any file in fallidos, which lists them. Both branches stop hiloCargar and close
        // the certificate window; only success clears the signed-file route and shows the summary.
        if (isFirmado && fallidos.isEmpty()) {
            hiloCargar.setDato("Firma aplicada correctamente, se creo una copia firmada en la misma carpeta de cada archivo sin firmar.");
            hiloCargar.setRutaArchivoFirmado("");
            hiloCargar.setIsContinuar(false);
            ventanaSelectCertificado.cerrar();
        } else {
            if (!fallidos.isEmpty()) {
                hiloCargar.setDato("No se pudieron firmar y validar correctamente los archivos:");
                // Concatenation uses List.toString, giving text such as "[/docs/b.odt]" built from
                // each file's path.
                hiloCargar.setRutaArchivoFirmado("" + fallidos);
            }
            hiloCargar.setIsContinuar(false);
            ventanaSelectCertificado.cerrar();

        }

    }

    /**
     * Returns the list itself, which run fills, so its contents are complete only after run has
     * returned.
     */
    public List<File> getListaArchivosFirmados() {
        return listaArchivosFirmados;
    }

}
