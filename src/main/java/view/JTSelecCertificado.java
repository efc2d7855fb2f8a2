package view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Clase que representa una tabla actuando asi como la vista del certificado,
 * donde se indica con cual de los certificados instalados se desea firmar el
 * documento.
 *
 */
public class JTSelecCertificado extends JTable {

    /**
     * Model with three read-only columns, replaced over the one set in initComponents.
     */
    private JTSelecCertificado.JTModelSelectCertif tableModel;

    public JTSelecCertificado() {
        initComponents();
        // This must run after initComponents, because it swaps the model and then configures the
        // new columns.
        mCrearTabla();

    }

    /**
     * Crea los parametros de configuración de la tabla.
     */
    private void mCrearTabla() {
        tableModel = new JTModelSelectCertif();
        this.setModel(tableModel);
        //Se fija el tipo de cursor
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        //Se habilita el arrastre de datos
        this.setDragEnabled(true);
        //Se fija el modo de seleccion de la tabla
        this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        //Se fija el anccho de cada una de las columnas de la tabla 
        getColumnModel().getColumn(0).setMinWidth(0);
        // The maximum widths cap columns 0 to 2 at 450, 400 and 400 pixels.
        getColumnModel().getColumn(0).setMaxWidth(450);
        getColumnModel().getColumn(1).setMinWidth(0);
        getColumnModel().getColumn(1).setMaxWidth(400);
        getColumnModel().getColumn(2).setMinWidth(0);
        getColumnModel().getColumn(2).setMaxWidth(400);

    }

    /**
     * Obtiene la información contenida en la fila de la tabla que el usuario
     * haya seleccionado.
     *
     * @return Un arreglo con la información contenida en la fila.
     */
    public String[] getDatosCertificado() {
        // Returns only "Emitido a" and "Emitido por", leaving out the expiration date. Returns
        // null after a dialog when no row is selected.
        int seleccion = this.getSelectedRow();

        if (seleccion == -1) {
            JOptionPane.showMessageDialog(null, "No se ha seleccionado ninguna columna");
            return null;
        } else {
            String[] datos = new String[2];
            datos[0] = tableModel.getValueAt(seleccion, 0).toString();
            datos[1] = tableModel.getValueAt(seleccion, 1).toString();
            return datos;
        }
    }

    /**
     * Agrega información a la tabla.
     *
     * @param datos Datos que se desean agregar a la vista del certificado, para
     * posteriormente elegir con cual de estos realizar la firma digital
     * al documento.
     */
    public void addVistaCertificado(Object[] datos) {
        // datos must follow the column order: issued to, issued by, expiration date.
        tableModel.addRow(datos);
    }

    /**
     * Limpia la información de la tabla.
     */
    public void mLimpiarTabla() {
        //Se remueven todas la filas que se traigan del modelo
        while (tableModel.getRowCount() > 0) {
            // Removing row 0 until the count is 0 empties the table, and an empty table skips the
            // loop.
            tableModel.removeRow(0);
        }
        this.validate();//se valida la ventana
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
        this.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        this.setFont(new Font("Tahoma", Font.BOLD, 10));
        this.setToolTipText("Seleccione el certificado con el que desea realizar la firma digital del documento.");
        this.setSelectionBackground(new Color(127, 127, 127));

    }

    static class JTModelSelectCertif extends DefaultTableModel {

        public JTModelSelectCertif() {
            addColumn("Emitido a");
            addColumn("Emitido por");
            addColumn("Fecha de expiración");
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // No cell is editable, so rows change only through addRow and removeRow.
            return false;
        }
    }

    /**
     * Writes only to standard output and does not log.
     */
    public void impress(String text) {
        System.out.println(text);
    }
}
