/*
 * Lets the user build a list of ODF documents and start signing them with a certificate read
 * through ConexionTarjeta. Buscar opens a chooser that offers only the ODF filter, remembers the
 * chosen file in archivoSeleccionado and shows its path. Agregar takes that file, or else the path
 * text, and appends it only if it exists, is readable, has an odg, odp, ods or odt extension and
 * is not already listed. Eliminar removes a selected row. Aceptar loads the certificates, passes a
 * copy of the list to a VentanaSelectCertificado and hides this frame.
 */
package com.dornelix.ui;

import com.dornelix.ui.filtros.ExtensionesODF;
import com.dornelix.ui.filtros.FiltroODF;

import conexion.ConexionTarjeta;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

/**
 * Ventana para firmar múltiples archivos
 */
public class FirmadorMultiple extends JFrame {

    /**
     * Given to the chooser in initComponents; replacing it later through setFiltro changes only
     * this field, not the chooser.
     */
    private FiltroODF filtroODF = new FiltroODF();
    /**
     * File picked in the chooser and not yet added; agregarDocumento consumes it, and a key press
     * in txtRuta discards it.
     */
    private File archivoSeleccionado;
    /**
     * Receives debug copies of the messages impress prints.
     */
    private static Logger LOG = Logger.getLogger(FirmadorMultiple.class);

    private JButton btnAgregar;
    private JButton btnBuscar;
    private JButton btnEliminar;
    private JToggleButton cmdAceptar;
    private JToggleButton cmdCancelar;
    private JFileChooser fcSelectorArchivo;
    private JScrollPane jScrollPane1;
    private JLabel lblArchivos;
    private JLabel lblRuta;
    /**
     * Its model is the DefaultListModel set in initComponents, and the casts in agregarDocumento,
     * eliminarSeleccionado and convertirListaArchivos rely on that.
     */
    private JList<File> listaArchivos;
    /**
     * Not editable, so its text is only ever empty or a path written by buscarDocumento;
     * agregarDocumento falls back to it.
     */
    private JTextField txtRuta;

    /**
     * Creates new form FirmadorMultiple
     */
    public FirmadorMultiple() {
        initComponents();
        this.setLocationRelativeTo(this);
        cargarIconoVentana();
    }

    private void cargarIconoVentana() {
        try {
            // Only an IOException is handled: the frame still opens without the custom icon and
            // the error goes to standard error.
            setIconImage(ImageIO.read(getClass().getResource("/imagenes/certificado62x68.png")));
        } catch (IOException ioe) {
            System.err.println("Error al cargar ícono" + ioe.toString());
        }
    }

    /**
     * Builds the widgets, wires each button to its handler and lays them out with GroupLayout.
     */
    private void initComponents() {

        fcSelectorArchivo = new JFileChooser();
        lblRuta = new JLabel();
        txtRuta = new JTextField();
        btnBuscar = new JButton();
        btnAgregar = new JButton();
        lblArchivos = new JLabel();
        cmdAceptar = new JToggleButton();
        cmdCancelar = new JToggleButton();
        jScrollPane1 = new JScrollPane();
        listaArchivos = new JList<>();
        btnEliminar = new JButton();

        // With the accept-all filter turned off, the chooser offers the ODF filter alone.
        fcSelectorArchivo.setAcceptAllFileFilterUsed(false);
        fcSelectorArchivo.setDialogTitle("Selector de archivos ODF");
        fcSelectorArchivo.setFileFilter(filtroODF);

        // Closing with the title bar ends the application, while Cancelar only disposes this
        // frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Selección de Archivos");
        setMinimumSize(new Dimension(596, 280));

        lblRuta.setFont(new Font("Tahoma", Font.BOLD, 11));
        lblRuta.setForeground(new Color(32, 76, 111));
        lblRuta.setText("Ruta:");

        txtRuta.setEditable(false);
        txtRuta.setToolTipText("Ruta del archivo");
        // Focus order forms the cycle txtRuta, Buscar, Agregar, Aceptar, Cancelar and back to
        // txtRuta; Eliminar is left out of it.
        txtRuta.setNextFocusableComponent(btnBuscar);
        // Keys typed here do not change the read-only text but still clear any chooser selection,
        // see txtRutaKeyPressed.
        txtRuta.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                txtRutaKeyPressed(evt);
            }
        });

        btnBuscar.setIcon(new ImageIcon(getClass().getResource("/com/dornelix/imagenes/Lupa.png"))); // NOI18N
        // Alt+b opens the chooser, as the tooltip says; Agregar, Aceptar and Cancelar use Alt+g,
        // Alt+a and Alt+c.
        btnBuscar.setMnemonic('b');
        btnBuscar.setToolTipText("Alt + b");
        btnBuscar.setNextFocusableComponent(btnAgregar);
        btnBuscar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnBuscarActionPerformed(evt);
            }
        });

        btnAgregar.setIcon(new ImageIcon(getClass().getResource("/com/dornelix/imagenes/Mas.png"))); // NOI18N
        btnAgregar.setMnemonic('g');
        btnAgregar.setToolTipText("Alt + g");
        btnAgregar.setMaximumSize(new Dimension(73, 55));
        btnAgregar.setMinimumSize(new Dimension(73, 55));
        btnAgregar.setNextFocusableComponent(cmdAceptar);
        btnAgregar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAgregarActionPerformed(evt);
            }
        });

        lblArchivos.setFont(new Font("Tahoma", Font.BOLD, 11));
        lblArchivos.setForeground(new Color(32, 76, 111));
        lblArchivos.setText("Archivos:");

        cmdAceptar.setFont(new Font("Tahoma", Font.BOLD, 12));
        cmdAceptar.setForeground(new Color(32, 76, 111));
        cmdAceptar.setMnemonic('a');
        cmdAceptar.setText("Aceptar");
        cmdAceptar.setToolTipText("Firmar Documentos");
        cmdAceptar.setNextFocusableComponent(cmdCancelar);
        cmdAceptar.setOpaque(true);
        cmdAceptar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdAceptarActionPerformed(evt);
            }
        });

        cmdCancelar.setFont(new Font("Tahoma", Font.BOLD, 12));
        cmdCancelar.setForeground(new Color(32, 76, 111));
        cmdCancelar.setMnemonic('c');
        cmdCancelar.setText("Cancelar");
        cmdCancelar.setToolTipText("Cancelar");
        cmdCancelar.setNextFocusableComponent(txtRuta);
        cmdCancelar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdCancelarActionPerformed(evt);
            }
        });

        listaArchivos.setModel(new DefaultListModel<>());
        // Several adjacent rows can be selected, but eliminarSeleccionado removes only the first
        // of them.
        listaArchivos.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        jScrollPane1.setViewportView(listaArchivos);

        btnEliminar.setFont(new Font("Tahoma", Font.BOLD, 12));
        btnEliminar.setForeground(new Color(32, 76, 111));
        btnEliminar.setText("Eliminar");
        btnEliminar.setToolTipText("Eliminar documento seleccionado");
        btnEliminar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEliminarActionPerformed(evt);
            }
        });

        // Horizontally, the labels form a right-aligned column beside a column holding the path
        // row, the list and the button row, where a stretchable gap pushes Aceptar and Cancelar to
        // the right; vertically, only the list grows with the window.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addComponent(lblArchivos)
                                .addComponent(lblRuta))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(btnEliminar)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(cmdAceptar)
                                        .addGap(3, 3, 3)
                                        .addComponent(cmdCancelar))
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(txtRuta, GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(btnBuscar, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(btnAgregar, GroupLayout.PREFERRED_SIZE, 64, GroupLayout.PREFERRED_SIZE))
                                .addComponent(jScrollPane1))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                .addGroup(layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(btnBuscar, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE))
                                .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                        .addGap(17, 17, 17)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(btnAgregar, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(16, 16, 16)
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(lblRuta)
                                                        .addComponent(txtRuta, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))))
                        .addGap(27, 27, 27)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(lblArchivos)
                                        .addGap(0, 0, Short.MAX_VALUE))
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 136, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(cmdAceptar)
                                .addComponent(cmdCancelar)
                                .addComponent(btnEliminar))
                        .addContainerGap())
        );
        pack();
    }

    private void btnAgregarActionPerformed(ActionEvent evt) {
        agregarDocumento();
    }

    private void cmdAceptarActionPerformed(ActionEvent evt) {
        firmar();
    }

    private void cmdCancelarActionPerformed(ActionEvent evt) {
        dispose();
    }

    private void btnBuscarActionPerformed(ActionEvent evt) {
        buscarDocumento();
    }

    private void txtRutaKeyPressed(KeyEvent evt) {
        /**
         * Cualquier tecla en el campo de ruta descarta lo que hubiera sido
         * seleccionado anteriormente
         */
        archivoSeleccionado = null;
    }

    private void btnEliminarActionPerformed(ActionEvent evt) {
        eliminarSeleccionado();
    }

    private void buscarDocumento() {
        // Only an approved choice changes state; cancelling keeps any earlier selection and path.
        int resultado = fcSelectorArchivo.showOpenDialog(this);
        if (resultado == JFileChooser.APPROVE_OPTION) {
            /**
             * Tomamos el archivo, solamente el usuario tendrá que pulsar Alt+g
             * para cargar en la lista de archivos a firmar
             */
            archivoSeleccionado = fcSelectorArchivo.getSelectedFile();
            txtRuta.setText(archivoSeleccionado.getAbsolutePath());
            // The tooltip repeats the full path, which may be wider than the field.
            txtRuta.setToolTipText(txtRuta.getText());
        }
    }

    /**
     * archivoSeleccionado wins and is cleared; otherwise the trimmed text of txtRuta is used, and
     * an empty text leaves archivo null, which ends in the error dialog.
     */
    private void agregarDocumento() {
        File archivo = null;
        if (archivoSeleccionado != null) {
            archivo = archivoSeleccionado;
            archivoSeleccionado = null; // Lo reiniciamos para que no haya problemas al volver a usar
        } else {
            // After a file has been added, txtRuta still shows its path, so pressing Agregar again
            // builds a File from that text and sends it through the same checks, including the
            // duplicate test.
            String ruta = txtRuta.getText();
            if (ruta != null) {
                ruta = ruta.trim();
                if (!ruta.isEmpty()) {
                    archivo = new File(ruta);
                }
            }
        }
        // Existence and readability are checked before the extension, so a missing file gives the
        // error dialog even if its name ends in .odt.
        if (archivo != null && archivo.exists() && archivo.canRead()) {
            String ext = ExtensionesODF.obtenerExtension(archivo);
            // The comparison ignores case, so REPORT.ODT is accepted like report.odt.
            if (ext.equalsIgnoreCase("odg") || ext.equalsIgnoreCase("odp")
                    || ext.equalsIgnoreCase("ods") || ext.equalsIgnoreCase("odt")) {

                DefaultListModel modelo = (DefaultListModel) listaArchivos.getModel();
                if (!verificarSiAgregado(modelo, archivo)) {
                    modelo.addElement(archivo);
                } else {
                    JOptionPane.showMessageDialog(this, "El archivo ya fue agregado",
                            "Información",
                                JOptionPane.INFORMATION_MESSAGE);
                }

            } else {
                JOptionPane.showMessageDialog(this, "Solamente se permiten archivos ODF",
                        "Información",
                            JOptionPane.INFORMATION_MESSAGE);
                // Only a rejected extension clears the path text; a duplicate or a missing file
                // leaves it as it was.
                txtRuta.setText("");
            }
        } else {
            JOptionPane
            .showMessageDialog(
                    this,
                    "No se puede agregar el archivo.\nVerifique que el archivo "
                    + "exista y que tiene privilegios de lectura",
                    "Error al agregar el archivo",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Linear scan using File.equals, which compares path names without resolving them: /docs/a.odt
     * and /docs/./a.odt count as different files.
     */
    private boolean verificarSiAgregado(DefaultListModel modelo, File archivoAComparar) {
        for (int i = 0; i < modelo.getSize(); i++) {
            File archivo = (File) modelo.getElementAt(i);
            if (archivo.equals(archivoAComparar)) {
                return true;
            }
        }
        return false;
    }

    private void eliminarSeleccionado() {
        // getSelectedIndex gives the lowest selected row, or -1 when nothing is selected, in which
        // case nothing is removed.
        int indiceSeleccionado = listaArchivos.getSelectedIndex();
        if (indiceSeleccionado > -1) {
            DefaultListModel modelo = (DefaultListModel) listaArchivos.getModel();
            modelo.remove(indiceSeleccionado);
        }
    }

    /**
     * The list is passed on without checking whether it is empty.
     */
    private void firmar() {
        impress("FirmadorMultiple :: firmar >> Iniciando el proceso de firma múltiple de archivos");
        try {
            ConexionTarjeta conexion = new ConexionTarjeta();
            conexion.mLimpiarListaCertificados();
            conexion.cargarInfotokenExternos("FIRMA", null);
            // The selection window keeps a reference to this frame, which is only hidden below,
            // not disposed.
            VentanaSelectCertificado ventanaSelectCertificado = new VentanaSelectCertificado();
            ventanaSelectCertificado.setVentanaPrincipal(this);
            ventanaSelectCertificado.setConexion(conexion);
            ventanaSelectCertificado.mLlenarTabla();
            // The window gets a fresh copy of the listed files, so later edits to this list do not
            // reach it.
            ventanaSelectCertificado.setListaArchivos(convertirListaArchivos());

            this.setVisible(false);
            ventanaSelectCertificado.setVisible(true);
        } catch (KeyStoreException ex) {
            impress("FirmadorMultiple :: firmar >> Error al intentar cerrar la conexion con la tarjeta" + ex.getMessage());
            JOptionPane.showMessageDialog(this, "Ha ocurrido un problema con la conexion del keystore."
                    + "\n" + ex.getMessage() + "\nNo se puede iniciar el proceso.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Copies the model's files into a new ArrayList, keeping list order.
     */
    private List<File> convertirListaArchivos() {
        ArrayList<File> archivos = new ArrayList<>();
        DefaultListModel modelo = (DefaultListModel) listaArchivos.getModel();
        for (int i = 0; i < modelo.getSize(); i++) {
            File archivo = (File) modelo.getElementAt(i);
            archivos.add(archivo);
        }
        return archivos;
    }

    /**
     * @return the filtro
     */
    public FiltroODF getFiltro() {
        return filtroODF;
    }

    /**
     * @param filtro the filtro to set
     */
    public void setFiltro(FiltroODF filtro) {
        this.filtroODF = filtro;
    }

    /**
     * Each message goes both to standard output and, at debug level, to the log4j logger.
     */
    private void impress(String text) {
        System.out.println(text);
        LOG.debug(text);
    }

}
