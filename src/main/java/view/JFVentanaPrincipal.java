/*
 * Shows the signatures already present in one document in a table and offers three actions: open a
 * certificate-selection window to sign, open a detail window for the selected signature, or close.
 * The document location is a URL string held in RUTA_ARCHIVO_FIRMAR; setting it through
 * setRUTA_ARCHIVO_FIRMAR clears the table and has the table analyse the document again. For "Ver
 * Firma", the row the table reports is matched against the signatures that ODFDSSDocumentService
 * verifies in the file's bytes. The card connection object is shared with the selection window and
 * its certificate list is cleared whenever this window closes.
 */
package view;

import conexion.ConexionTarjeta;
import conexion.ToolCertificados;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import model.Core.be.fedict.eid.dss.document.odf.ODFDSSDocumentService;
import model.Core.be.fedict.eid.dss.spi.utils.exception.XAdESValidationException;
import model.JC.JCSignatureInfo;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JFVentanaPrincipal extends javax.swing.JDialog {

    /**
     * Certificate connection created in the constructor; stays null if construction fails before
     * that point, which the close handlers check for.
     */
    private ConexionTarjeta conexion = null;
    /**
     * Must be a URL string, not a plain path, because verDatosFirma turns it into a File through
     * URL and URI; only the file scheme gives a usable File.
     */
    private String RUTA_ARCHIVO_FIRMAR = "file:/home/usuario/advanced_signature_TRABAJO/Cal_firmado.ods";
    /**
     * Helper used to pull the CN= value out of each signer's subject name when matching a selected
     * row.
     */
    private ToolCertificados tool;
    /**
     * Named by the simple class name, so it is a different logger from the one the constructor's
     * catch block uses, which is named by the fully qualified class name.
     */
    private static Logger Log = Logger.getLogger(JFVentanaPrincipal.class.getSimpleName());

    /** Creates new form JFVentanaPrincipal */
    public JFVentanaPrincipal() {
        // Any failure below shows one message, disposes the dialog and logs the exception, so the
        // dialog never opens half built.
        try {
            initComponents();
            ImageIcon imagenIcon = new ImageIcon(getClass().getResource("/imagenes/certificado62x68.png"));
            setIconImage(imagenIcon.getImage());
            setResizable(true);
            setTitle("Firma Digital Avanzada LibreOffice 5");
            setLocationRelativeTo(this);
            setModal(true);
            // Sets this thread's context class loader to the one that loaded this class before the
            // connection and helper objects are created, so context-loader lookups on this thread
            // during and after their creation go through this class's loader.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            impress("Iniciando la ventana principal!!");
            // Inicializar la conexion
            conexion = new ConexionTarjeta();
            // Created after the connection and before the tooltips and table setup; if the
            // connection constructor throws, this line and the rest are skipped.
            tool = new ToolCertificados();
            cargarAyudas();
            // Gives the table a reference back to this window, which it needs before
            // setRUTA_ARCHIVO_FIRMAR asks it to analyse a document.
            jTMostrarFirmas1.setVentanaPrincipal(this);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "Ocurrio un error, no se puede conectar al registro de certificados.\n" + ex.getMessage());
            dispose();
            Logger.getLogger(JFVentanaPrincipal.class.getName()).log(Level.ERROR, null, ex);
        }
    }

    /*
     * Metodo utilizado para asignar los valores
     * que apareceran en las ayudas de los diferentes
     * controles utilizados en este asistente.
     */
    private void cargarAyudas() {
        /*Ayuda para el boton firmar documento*/
        jBFirmar1.setToolTipText("<html>" + "<img src=\"" + getClass().getResource("/imagenes/ayuda3.png")
                + "\" />" + "<div style=\"position: absolute; left: 40px; top: 2px; "
                + "height: 60px; width: 280px; padding: 1em;\">"
                + "<h4>Firmar Documento</h4>"
                + "<i>Haga click sobre este bot\u00f3n para desplegar la ventana de selecci\u00f3n de certificado con el"
                + " que se realizara la firma del documento.</i>" + "</div>" + "</html>");
        /*Ayuda para el boton ver firma*/
        jBVerFirma2.setToolTipText("<html>" + "<img src=\"" + getClass().getResource("/imagenes/ayuda3.png")
                + "\" />" + "<div style=\"position: absolute; left: 40px; top: 2px; "
                + "height: 60px; width: 280px; padding: 1em;\">"
                + "<h4>Ver datos de la firma</h4>"
                + "<i>Haga click sobre este bot\u00f3n Ver firma para abrir la ventanaq que le permitira ver"
                + " los datos de la firma seleccionada en la tabla de arriba.</i>" + "</div>" + "</html>");
        /* Ayuda para el boton cancelar */
        jBCerrar2.setToolTipText("<html>" + "<img src=\"" + getClass().getResource("/imagenes/ayuda3.png")
                + "\" />" + "<div style=\"position: absolute; left: 40px; top: 2px; "
                + "height: 60px; width: 280px; padding: 1em;\">"
                + "<h4>Cancelar firma</h4>"
                + "<i>Haga click sobre este bot\u00f3n cancelar para salir de la ventana de firma digital</i>"
                + "</div>" + "</html>");

        /*Ayuda para la tabla donde se muestran las firmas del documento*/
        jTMostrarFirmas1.setToolTipText("<html>" + "<img src=\"" + getClass().getResource("/imagenes/ayuda3.png")
                + "\" />" + "<div style=\"position: absolute; left: 40px; top: 2px; height: 40px; width: 280px; padding: 1em;\">"
                + "<h4>Firmas existente en el documento</h4>"
                + "<i>Esta tabla le muestra las firma que contiene el documento actualmente., seleccione alguna para poder ver los "
                + "datos haciendo clic en el bot\u00f3n Ver firma.</i>" + "</div>" + "</html>");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel6 = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTMostrarFirmas1 = new view.JTMostrarFirmas();
        jPanel5 = new javax.swing.JPanel();
        jBVerFirma2 = new javax.swing.JButton();
        jBFirmar1 = new javax.swing.JButton();
        jBCerrar2 = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JSeparator();

        // Closing by the window button both runs formWindowClosing and disposes the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel6.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel6.setOpaque(false);

        // Header logo loaded from the classpath; the header layout keeps it at the right edge.
        jLabel4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagenes/logofirma80x48.png"))); // NOI18N

        jLabel2.setFont(new java.awt.Font("Ubuntu", 1, 18)); // NOI18N
        jLabel2.setText("Firmas que contiene el documento:");

        javax.swing.GroupLayout jPanel6Layout = new javax.swing.GroupLayout(jPanel6);
        jPanel6.setLayout(jPanel6Layout);
        // A flexible gap between the title label and the logo takes all spare width, so the label
        // stays left and the logo right.
        jPanel6Layout.setHorizontalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel6Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel4)
                .addContainerGap())
        );
        jPanel6Layout.setVerticalGroup(
            jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel6Layout.createSequentialGroup()
                .addGroup(jPanel6Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addGroup(jPanel6Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel2)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The signatures table scrolls inside this pane, whose height is fixed in the outer
        // vertical layout.
        jScrollPane3.setViewportView(jTMostrarFirmas1);

        jPanel5.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel5.setOpaque(false);

        jBVerFirma2.setText("Ver Firma");
        jBVerFirma2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBVerFirma2ActionPerformed(evt);
            }
        });

        jBFirmar1.setText("Firmar Documento");
        jBFirmar1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBFirmar1ActionPerformed(evt);
            }
        });

        jBCerrar2.setText("Cancelar");
        jBCerrar2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBCerrar2ActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        // The three buttons keep fixed gaps of 125 and 127 pixels between them; their preferred
        // widths are 177, 135 and 135, and they may grow without limit when the dialog widens.
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jBFirmar1, javax.swing.GroupLayout.DEFAULT_SIZE, 177, Short.MAX_VALUE)
                .addGap(125, 125, 125)
                .addComponent(jBVerFirma2, javax.swing.GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                .addGap(127, 127, 127)
                .addComponent(jBCerrar2, javax.swing.GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                .addContainerGap())
        );
        // BASELINE alignment keeps the three button labels on one text line even if the buttons
        // differ in height.
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel5Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel5Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jBFirmar1)
                    .addComponent(jBVerFirma2)
                    .addComponent(jBCerrar2))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSeparator2)
                    .addComponent(jPanel5, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane3))
                .addContainerGap())
            .addComponent(jPanel6, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Header is fixed at 58 pixels, the table pane at 271 and the separator at 10; the only
        // flexible gap sits between the table and the separator, so extra height goes there.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jPanel6, javax.swing.GroupLayout.PREFERRED_SIZE, 58, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 271, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jSeparator2, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes set above, before the constructor sets the title
        // and location.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /*
     * Metodo que libera los recursos cuando se cierra la ventana.
     */
    private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // The table and certificate list are cleared only when a connection exists; dispose still
        // runs either way, and any exception is printed and logged instead of being thrown out of
        // the event.
        try {
            if (conexion != null) {
                this.limpiarTabla();
                conexion.mLimpiarListaCertificados();
            }
            dispose();

        } catch (Exception ex) {
            impress("JC jFSelectCertifido :: jBCancelarActionPerformed >>Error al intentar cerrar la conexion "
                    + ex.getMessage() + "\n" + ex.getCause());
        }
    }//GEN-LAST:event_formWindowClosing

    /**
     * Delegates to the table; public so other windows holding this one can empty it.
     */
    public void limpiarTabla() {
        jTMostrarFirmas1.limpiarTabla();
    }

    /*
     * Metodo que se activa al hacer click sobre el boton
     * Ver firma, el cual obtiene los datos de la lista
     * de firmas para luego cargar esta informacion en la ventana
     * los datos del documento.
     */
    private void jBVerFirma2ActionPerformed(ActionEvent evt) {
        // Catch order matters: FileNotFoundException and MalformedURLException are both
        // IOException subclasses and must come before it, and Exception comes last; each branch
        // shows a message for the current file URL.
        try {
            JCSignatureInfo signatureInfo = null;
            Object[] datos = jTMostrarFirmas1.getDatosFirma();
            // When the table gives back null nothing happens; otherwise entry 1 is passed as the
            // signer name and entry 3 as the timestamp text.
            if (datos != null) {
                signatureInfo = verDatosFirma(datos[1].toString(), datos[3].toString());
                if (signatureInfo != null) {
                    JFVentanaVerDatosFirma ventanaVerDatosFirma = new JFVentanaVerDatosFirma();
                    ventanaVerDatosFirma.setVentanaPrincipal(this);
                    ventanaVerDatosFirma.setFirma(signatureInfo);
                    // This window is hidden, not disposed, before the detail window is shown; the
                    // detail window keeps a reference to it.
                    setVisible(false);
                    ventanaVerDatosFirma.setVisible(true);
                } else {
                    // Reached when the file holds no signature whose CN and timestamp text both
                    // match the selected row.
                    JOptionPane.showMessageDialog(this, "No se puede cargar los datos para la firma selecionada.");
                }
            }
        } catch (URISyntaxException ex) {
            JOptionPane.showMessageDialog(this, "No se puede encontrar el archivo ruta:\n" + getRUTA_ARCHIVO_FIRMAR());
            impress("No se puede encontrar el archivo ruta: " + getRUTA_ARCHIVO_FIRMAR());
        } catch (MalformedURLException ex) {
            JOptionPane.showMessageDialog(this, "No se puede encontrar el archivo ruta:\n" + getRUTA_ARCHIVO_FIRMAR());
            impress("No se puede encontrar el archivo ruta: " + getRUTA_ARCHIVO_FIRMAR());
        } catch (FileNotFoundException ex) {
            JOptionPane.showMessageDialog(this, "No se puede cargar el archivo ruta:\n" + getRUTA_ARCHIVO_FIRMAR());
            impress("No se puede cargar el archivo ruta: " + getRUTA_ARCHIVO_FIRMAR());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, "No se puede accesar el archivo ruta:\n" + getRUTA_ARCHIVO_FIRMAR());
            impress("No se puede encontrar el archivo ruta: " + getRUTA_ARCHIVO_FIRMAR());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "No se pueden cargar los datos de la firma");
            impress("No se pueden cargar los datos de la firma");
        }
    }//GEN-LAST:event_jBVerFirma2ActionPerformed

    /*
     * Metodo qeu se encarga de obtener los datos de cada una de las
     * firmas del documento, para que se puede analizar y proceder
     * a guardar esta informacion en el objeto JCSignatureInfo.
     */
    private JCSignatureInfo verDatosFirma(String subjectDN, String fecha) throws URISyntaxException, MalformedURLException,
            FileNotFoundException, IOException, Exception {
        // Reads the whole file each time the button is used, so it always checks the file's
        // current contents rather than cached table data.
        impress("JC JPMostrarFirma :: verDatosFirma >> Cargando la informacion de la firma seleccionada.");
        final ODFDSSDocumentService dssDocumentService = new ODFDSSDocumentService();
        // For example "file:/tmp/doc.ods" gives the File /tmp/doc.ods; text that is not a valid
        // URL throws MalformedURLException, and File(URI) rejects a URI that is not a file URI
        // with IllegalArgumentException, which lands in the caller's generic catch.
        File archivo = new File(new URL(getRUTA_ARCHIVO_FIRMAR()).toURI());
        byte[] document;
        // try-with-resources closes the stream even if reading throws; the whole file is held in
        // memory as a byte array.
        try (FileInputStream entrada = new FileInputStream(archivo)) {
            document = IOUtils.toByteArray(entrada);
        }
        // The second argument is passed as null; the result holds one JCSignatureInfo per verified
        // signature.
        List<JCSignatureInfo> listaFirmas = dssDocumentService.verifySignatures(document, null);
        if (!listaFirmas.isEmpty()) {
            String subject;
            for (int i = 0; i < listaFirmas.size(); i++) {
                JCSignatureInfo signatureInfo = listaFirmas.get(i);
                // The signer's CN value, as the helper extracts it with the CN= label, is what
                // must equal the name shown in the table.
                subject = tool.getEtiqueta("CN=", signatureInfo.getSigner().getSubjectDN().getName());
                // Both tests ignore case; the timestamp matches only when the text from the table
                // equals the timestamp's toString form, so changing how the table formats dates
                // would stop any row from matching.
                if (subject.equalsIgnoreCase(subjectDN) && fecha.equalsIgnoreCase(signatureInfo.getSigningTimeStamp().toString())) {
                    impress("JC JPMostrarFirma :: verDatosFirma >> Informacion cargada para la firma de " + subject
                            + "\nrealizada en: " + signatureInfo.getSigningTimeStamp());
                    return signatureInfo;/* Si coinciden el firmante y la fecha es la firma seleccionada y retorno sus datos */
                }
            }
        }
        // No match, or no signatures at all, yields null, which the caller reports as not
        // loadable.
        return null;
    }

    /*
     * Metodo que mestra la ventana de firma digital la cual proporciona
     * los elementos de firmar un documento.
     */
    private void jBFirmar1ActionPerformed(ActionEvent evt) {
        try {
            JFVentanaSelectCertificado ventanaSelectCertificado = new JFVentanaSelectCertificado();
            ventanaSelectCertificado.setVentanaPrincipal(this);

            /* Obtengo los certificados de la tarjeta y se los paso a la ventana de certificados*/
            conexion.mLimpiarListaCertificados();
            // Loads certificates with the label "FIRMA" and a null second argument; failures here
            // arrive as KeyStoreException or a general exception and keep this window visible.
            conexion.cargarInfotokenExternos("FIRMA", null);
            ventanaSelectCertificado.setConexion(conexion);
            // The selection window gets the connection first, since filling its table reads
            // certificates from it.
            ventanaSelectCertificado.mLlenarTabla();
            // Hidden only after everything above has succeeded; if anything throws, this window
            // stays visible and an error dialog is shown.
            setVisible(false);
            ventanaSelectCertificado.setVisible(true);
        } catch (KeyStoreException ex) {
            impress("JC jPMostrarFirmas :: jBFirmarActionPerformed >>Error al intentar cerrar la conexion con la tarjeta"
                    + ex.getMessage());
            JOptionPane.showMessageDialog(this, "Ha ocurrido un problema con la conexion del keystore."
                    + "\n" + ex.getMessage() + "\nNo se puede iniciar el proceso.", "Error", JOptionPane.ERROR_MESSAGE);

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Ha ocurrido un problema con el certificado."
                    + "\n" + ex.getMessage() + "\nNo se puede iniciar el proceso.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_jBFirmar1ActionPerformed

    /*
     * Metodo que se activa al presionar el boton cancelar y cierra la ventana
     * principal de la firma digital.
     */
    private void jBCerrar2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jBCancelar2ActionPerformed
        // Same cleanup as closing by the window button: empty the table and certificate list only
        // when a connection exists, then dispose.
        try {
            if (conexion != null) {
                jTMostrarFirmas1.limpiarTabla();
                conexion.mLimpiarListaCertificados();
            }
            dispose();

        } catch (Exception ex) {
            impress("JC jFSelectCertifido :: jBCancelarActionPerformed >>Error al intentar cerrar la conexion con Mozilla Firefox "
                    + ex.getMessage() + "\n" + ex.getCause());
        }
    }//GEN-LAST:event_jBCerrar2ActionPerformed

    public String getRUTA_ARCHIVO_FIRMAR() {
        return RUTA_ARCHIVO_FIRMAR;
    }

    /*
     * Metodo qeu permite setear el URL del archivo que sera analizado y
     * al final firmado, y a su vez envia la orde de cargar las firmas
     * existentes en este documento.
     */
    public void setRUTA_ARCHIVO_FIRMAR(String RUTA_ARCHIVO_FIRMAR) {
        // The value is stored before the load starts, so anything that reads the path during the
        // load sees the new file.
        impress("El archivo a firmar es: " + RUTA_ARCHIVO_FIRMAR);
        this.RUTA_ARCHIVO_FIRMAR = RUTA_ARCHIVO_FIRMAR;
        cargarFirmasExistentes();
    }

    /*
     * Metodo que realiza la carga de las firmas existentes de este
     * documento y las muestra en la tabla de firmas de la ventana
     * Firma digital avanzada.
     */
    public void cargarFirmasExistentes() {
        try {
            // Emptied first so rows from a previous document are not mixed with the new one.
            jTMostrarFirmas1.limpiarTabla();
            jTMostrarFirmas1.analizarDocumento();
        } catch (XAdESValidationException ex) {
            JOptionPane.showMessageDialog(null, "Al parecer el documento contiene firmas anteriores que no corresponden al formato"
                    + " XADES X-L, error\n" + ex.getMessage() + "\nPosible causa: " + ex.getCause(), "Error", JOptionPane.ERROR_MESSAGE);
            dispose();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "No se pueden verificar las firmas del documento. " + this.getRUTA_ARCHIVO_FIRMAR()
                    + "\n" + ex.getMessage() + "\nPosible causa: " + ex.getCause(), "Error", JOptionPane.ERROR_MESSAGE);
            dispose();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null, "No se pueden verificar las firmas del documento. " + this.getRUTA_ARCHIVO_FIRMAR()
                    + "\n" + ex.getMessage() + "\nPosible causa: " + ex.getCause(), "Error", JOptionPane.ERROR_MESSAGE);
            dispose();
        }
    }

    /**
     * Metodo que imprime el texto en la consola y lo registra en el log.
     *
     * @param text Texto que se imprimira.
     */
    public void impress(String text) {
        // Text always goes to standard output; the debug log entry is written only if the logger's
        // level lets DEBUG through.
        System.out.println(text);
        Log.debug(text);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBCerrar2;
    private javax.swing.JButton jBFirmar1;
    private javax.swing.JButton jBVerFirma2;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JSeparator jSeparator2;
    /**
     * Custom table class that lists the signatures and supplies the selected row's data through
     * getDatosFirma.
     */
    private view.JTMostrarFirmas jTMostrarFirmas1;
    // End of variables declaration//GEN-END:variables
}
