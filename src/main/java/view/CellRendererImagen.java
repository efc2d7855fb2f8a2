/*
 * Renders a table cell as one of three status icons picked by the cell's string value, and defines
 * a four-column table model whose cells can't be edited. Only setValue decides what the cell
 * shows.
 */
package view;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class CellRendererImagen extends DefaultTableCellRenderer {

    /**
     * setValue compares each value with these fields by exact, case-sensitive string equality, so
     * a cell value must match one of them to get an icon.
     */
    public static String FIRMA_VALIDA = "Valida";
    public static String FIRMA_NOVALIDA = "NoValida";
    public static String CERTFAIL = "CertfiFail";

    /**
     * Columns are E, Firmado por, Emitido por and Sellado de tiempo; isCellEditable returns false
     * for every row and column.
     */
    static class JTModelVerFirma extends DefaultTableModel{

        public JTModelVerFirma(){
            this.addColumn("E");
            this.addColumn("Firmado por");
            this.addColumn("Emitido por");
            this.addColumn("Sellado de tiempo");
        }
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }


    public CellRendererImagen() {
        super();
        impres("cargando la tabla con los certificados ");
    }

    @Override
    public void setValue(Object value) {
     // The icon is cleared first, so a null or unknown value shows none. Any other value is compared
     // by toString with the three constants and sets just the icon, never the text.
     setIcon(null);
     if (value == null) {
         setText("");
     } else {
         if (value.toString().equals(FIRMA_VALIDA)) {
             setIcon(new ImageIcon(getClass().getResource("/imagenes/Firma_Valida.png")));
         } else if (value.toString().equals(FIRMA_NOVALIDA)) {
             setIcon(new ImageIcon(getClass().getResource("/imagenes/FirmanoValida.png")));
         } else if (value.toString().equals(CERTFAIL)) {
             setIcon(new ImageIcon(getClass().getResource("/imagenes/firmCorrecnoValidaCertificad.png")));
         }
     }
    }

    /**
     * Writes to standard output; the constructor calls it once for each renderer created.
     */
    private void impres(String msg) {
        System.out.println(msg);
    }
}
