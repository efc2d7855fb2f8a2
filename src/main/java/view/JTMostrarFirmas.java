package view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import model.Core.be.fedict.eid.dss.document.odf.ODFDSSDocumentService;
import model.Core.be.fedict.eid.dss.spi.utils.exception.XAdESValidationException;
import model.JC.JCSignatureInfo;

import org.apache.log4j.Logger;

/**
 * Lists the signatures of the document at the main window's file path, one row per signature.
 * Column 0 holds a status constant drawn by CellRendererImagen, and columns 1 to 3 hold name,
 * issuer DN and signing time.
 */
public class JTMostrarFirmas extends JTable {

    private JFVentanaPrincipal ventanaPrincipal;
    private CellRendererImagen.JTModelVerFirma tableModel;
    private static Logger LOG = Logger.getLogger(JTMostrarFirmas.class);

    public JTMostrarFirmas() {
        // initComponents installs a model first, and mCrearTabla replaces it. The renderer and
        // widths must be set after that replacement, because setModel rebuilds the columns and
        // drops earlier column settings.
        initComponents();
        mCrearTabla();
    }

    public void setVentana(JFVentanaPrincipal pVentanaPrincipal) {
        this.ventanaPrincipal = pVentanaPrincipal;
    }

    private void mCrearTabla() {
        tableModel = new CellRendererImagen.JTModelVerFirma();
        this.setModel(tableModel);

        // This only holds until the next setModel call, which would recreate column 0 without this
        // renderer.
        this.getColumnModel().getColumn(0).setCellRenderer(new CellRendererImagen());
        //Se fija el tipo de cursor
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        //Se fija el modo de seleccion de la tabla
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        //Se fija el anccho de cada una de las columnas de la tabla

        //Columna de Imagenes
        getColumnModel().getColumn(0).setMinWidth(0);
        // A minimum of 0 lets each column shrink fully. The maximums cap columns 0 to 3 at 30,
        // 300, 180 and 300 pixels.
        getColumnModel().getColumn(0).setMaxWidth(30);

        //Columna de nombre de la firma
        getColumnModel().getColumn(1).setMinWidth(0);
        getColumnModel().getColumn(1).setMaxWidth(300);

        //Columna de la entidad emisora del certificado
        getColumnModel().getColumn(2).setMinWidth(0);
        getColumnModel().getColumn(2).setMaxWidth(180);

        //Columna de la fecha de firma del documento
        getColumnModel().getColumn(3).setMinWidth(0);
        getColumnModel().getColumn(3).setMaxWidth(300);

    }

    public void setVentanaPrincipal(JFVentanaPrincipal ventanaPrincipal) {
        this.ventanaPrincipal = ventanaPrincipal;
    }

    /**
     * Limpia la tabla eliminando cada una de las filas que la compone.
     */
    public void limpiarTabla() {
        //Se remueven todas la filas que se traigan del modelo
        while (tableModel.getRowCount() > 0) {
            // Each removal shifts the remaining rows up, so index 0 always exists until the count
            // reaches 0. An empty table skips the loop.
            tableModel.removeRow(0);
        }
        this.validate();//se valida la ventana
    }

    /**
     * Analiza todas las firmas del documento cargado, luego de analizarlas
     * las carga en la tabla principal.
     */
    public void analizarDocumento() throws XAdESValidationException, IOException, Exception {
        impress("JC JTMostrarFirma :: analizarDocumento >> Cargando los datos de las firma en la tabla principal.");
        ODFDSSDocumentService dssService = new ODFDSSDocumentService();
        // ventanaPrincipal must be set before this call. The path is stored as a URL string, such
        // as one built by File.toURI().toURL(), and File(URI) accepts only hierarchical file:
        // URIs.
        File archivo = new File(new URL(ventanaPrincipal.getRUTA_ARCHIVO_FIRMAR()).toURI());

        byte[] document = Files.readAllBytes(archivo.toPath());

        List<JCSignatureInfo> listaFirmas = dssService.verifySignatures(document, null);

        JCSignatureInfo jCSignatureInfo = null;

        // Rows are only appended here, never cleared. Call limpiarTabla first to avoid listing
        // signatures twice, and an empty list adds nothing.
        if (listaFirmas.isEmpty() == false) {
            for (int i = 0; i < listaFirmas.size(); i++) {

                jCSignatureInfo = listaFirmas.get(i);

                // The element order must match the four model columns.
                Object[] datos = new Object[4];

                if (jCSignatureInfo.isIsValida()) {
                    // A valid signature shows FIRMA_VALIDA when either the CRL text or the OCSP
                    // text equals these exact strings. Any other text, including null, gives
                    // CERTFAIL, so the wording must match the producer of these messages.
                    if ("Certificados válidos.".equals(jCSignatureInfo.getCrls())
                            || "Certificado valido.".equals(jCSignatureInfo.getOcspResponses())) {

                        impress("JC JTMostrarFirmas :: analizarDocumento>> La firma y los certificados son validos.");
                        datos[0] = CellRendererImagen.FIRMA_VALIDA;

                    } else {
                        impress("JC JTMostrarFirmas :: analizarDocumento>> El certificado o alguno de los certificados de la cadena presentan problemas.");
                        datos[0] = CellRendererImagen.CERTFAIL;
                    }

                } else {
                    impress("JC JTMostrarFirmas :: analizarDocumento>> La firma es invalida, no es necesario evaluar los certificados.");
                    datos[0] = CellRendererImagen.FIRMA_NOVALIDA;

                }

                datos[1] = jCSignatureInfo.getNombre();
                datos[2] = jCSignatureInfo.getIssuedDN();
                datos[3] = jCSignatureInfo.getSigningTimeStamp();

                addDatosFirma(datos);

            }

        }
    }

    /**
     * Obtiene la información de la firma que se ha seleccionado.
     *
     * @return Datos correspondientes a la firma seleccionada.
     */
    public Object[] getDatosFirma() {
        // The view index is used on the model directly, which matches while rows are neither
        // sorted nor filtered.
        int seleccion = this.getSelectedRow();

        // Returns null after showing a dialog, so callers must check for null. Every cell comes
        // back in its toString form.
        if (seleccion == -1) {
            JOptionPane.showMessageDialog(null, "No se ha seleccionado ninguna columna");
            return null;
        } else {
            Object[] datos = new Object[4];
            datos[0] = tableModel.getValueAt(seleccion, 0).toString();
            datos[1] = tableModel.getValueAt(seleccion, 1).toString();
            datos[2] = tableModel.getValueAt(seleccion, 2).toString();
            datos[3] = tableModel.getValueAt(seleccion, 3).toString();
            return datos;
        }
    }

    /**
     * Agregar una nueva fila con los datos de la firma actual del documento.
     *
     * @param datos Datos de la firma actual.
     */
    private void addDatosFirma(Object[] datos) {
        tableModel.addRow(datos);
    }

    /**
     * Imprime los mensajes en el Terminal, para indicar al usuario el proceso
     * en el que se encuentra el programa
     *
     * @param text String con el mensaje que se quiera imprimir.
     */
    public void impress(String text) {
        // Writes to standard output and also logs at debug level.
        System.out.println(text);
        LOG.debug(text);
    }

    /**
     * Este metodo es llamado desde el constructor para inicializar el arbol de
     * componentes del formulario. ADVERTENCIA: NO modificar este código. El
     * contenido de este método siempre se
     * regenera por el Editor de Formularios.
     */
    @SuppressWarnings("unchecked")
    // //GEN-BEGIN:initComponents
    private void initComponents() {
        this.setFont(new Font("Dialog", Font.BOLD, 10));
        this.setForeground(new Color(1, 1, 1));
        this.setModel(new CellRendererImagen.JTModelVerFirma());
        this.setToolTipText("Elija la firma");
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        this.setGridColor(new Color(158, 158, 158));
        this.setSelectionBackground(new Color(95, 95, 95));
        this.setSelectionForeground(new Color(254, 254, 254));
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    }// //GEN-END:initComponents

}
