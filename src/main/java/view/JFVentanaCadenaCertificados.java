/*
 * Shows a signature's certificate chain as a tree and, for the certificate selected in it, the
 * value of the field picked from a fixed list of labels. construirArbol, reached through
 * cargarArbolCertificados, fills listaCertificates, builds a one-branch tree with the chain's last
 * certificate at the root, marks each node by the result of getCrlCertificate and selects row 0.
 * cargaInicialTextArea then finds the certificate whose subject matches the selected node's label,
 * stores its field map in datosCertificado and shows the entry for the selected label, and the
 * list handlers reuse that map. Before the window closes, one of the two owner setters must have
 * been called, since cerrarVentana shows the owner they chose.
 */
package view;

import conexion.ToolCertificados;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.LayoutStyle;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import model.JC.JCSignatureInfo;

/**
 * Vista desde donde se muestra el detalle de los certificados.
 */
public class JFVentanaCadenaCertificados extends javax.swing.JFrame {

    private static JFVentanaCadenaCertificados singleton;
    /**
     * Owner shown again on close while isSimple is false; set by setJPVerdatosFirma.
     */
    private JPVerDatosFirma jPVerDatosFirma;
    /**
     * Picks the owner cerrarVentana shows: true after setJFVentanaSelectCertificado, false after
     * setJPVerdatosFirma, so whichever setter ran last decides.
     */
    boolean isSimple = false;
    private JFVentanaSelectCertificado jFVentanaSelectCertificado;
    /**
     * Replaced on each construirArbol call by a model rooted at the chain's last certificate.
     */
    private DefaultTreeModel modelo;
    /**
     * Supplies the node labels and, for each certificate, the map of field values keyed by the
     * list labels.
     */
    private ToolCertificados tool;
    /**
     * Chain in the order getChain returns it; tree row r holds the certificate at index size - 1 -
     * r. Empty until construirArbol runs.
     */
    private List<X509Certificate> listaCertificates;
    /**
     * Holds the data of the certificate last found by cargaInicialTextArea, empty until one is
     * found. The list handlers read it using the selected list label as the key.
     */
    private Map datosCertificado = new HashMap();

    /**
     *Crea la ventana de detalle de certificados.
     */
    public JFVentanaCadenaCertificados() {
        // Must run first, because every later step uses the components it creates.
        initComponents();
        tool = new ToolCertificados();
        ImageIcon imagen = new ImageIcon(JFVentanaCadenaCertificados.class.getResource("/imagenes/certificado62x68.png"));
        this.setIconImage(imagen.getImage());
        this.setResizable(true);
        this.setTitle("Detalle de certificados");
        this.setLocationRelativeTo(this);
        // Starts empty, so the cargaInicialTextArea call below finds no certificate before a chain
        // is loaded.
        listaCertificates = new ArrayList();
        // Selects the first label, Version, so the text area has a key to show once a certificate
        // is found.
        jListDatos.setSelectedIndex(0);
        cargaInicialTextArea();

        cargarAyudas();
    }
    /**
     *Se construye el arbol de los certificados
     * @param signatureInfo objeto da inormacion de la firma.
     */
    public void construirArbol(JCSignatureInfo signatureInfo) {
        listaCertificates = signatureInfo.getChain();
        int cantiNodos = 0;
        IconNode[] nodes = new IconNode[listaCertificates.size()];
        // Fills nodes back to front: for a chain [leaf, intermediate, root], nodes becomes [root,
        // intermediate, leaf], so the chain's last certificate is the tree root. Each label is
        // what getEtiqueta returns for the CN= prefix of the subject DN.
        for (int i = listaCertificates.size() - 1; i >= 0; i--) {
            nodes[cantiNodos] = new IconNode(tool.getEtiqueta("CN=", listaCertificates.get(i)
                    .getSubjectDN().getName()));
            cantiNodos++;
        }
        // Links each node to the next one. This makes one straight path with n - 1 links, so a
        // path of row r has r + 1 elements.
        for (int i = 0; i < nodes.length - 1; i++) {
            nodes[i].add(nodes[i + 1]);
        }
        // nodes[0] becomes the root, so the chain must hold at least one certificate.
        modelo = new DefaultTreeModel(nodes[0]);
        jTSeleccionCertificados.setModel(modelo);
        // Node i holds chain index size - 1 - i; with three certificates, node 0 is index 2 and
        // node 2 is index 0.
        for (int i = 0; i < nodes.length; i++) {
            // los nodos estan en orden inverso a la cadena
            X509Certificate x509 = listaCertificates.get(listaCertificates.size() - 1 - i);
            boolean revoq = signatureInfo.getCrlCertificate(x509);
            // A true result gives the node the NoChain icon and sets the warning; one such
            // certificate is enough to show it.
            if (revoq) {
               nodes[i].setIconName("NoChain");
                jLInfo.setText("Problema en la validación de los certificados.");

            }
             else {
                nodes[i].setIconName("Valid");

            }
        }
        // The names passed to setIconName above are the keys of this table, stored as the
        // JTree.icons client property.
        jTSeleccionCertificados.putClientProperty("JTree.icons", hacerIconos());
        jTSeleccionCertificados.setCellRenderer(new IconNodeRenderer());
        // A click anywhere on the tree reloads the text for the row selected at that moment.
        jTSeleccionCertificados.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                doMouseClicked(me);
            }
            public void doMouseClicked(MouseEvent me) {
                cargaInicialTextArea();
            }
        });
        // Row 0 is the root, the chain's last certificate; selecting it gives cargaInicialTextArea
        // a path to read.
        jTSeleccionCertificados.setSelectionRow(0);
        cargaInicialTextArea();
        this.validate();
    }
    /**
     *se crea un objeto donde se obtienen las imagenes del arbol de certificados.
     */
    private Hashtable hacerIconos() {
        // Maps icon names to classpath images; Valid and NoChain are the two names construirArbol
        // assigns.
        Hashtable icons = new Hashtable();
        icons.put("Valid", new ImageIcon(JFVentanaCadenaCertificados.class.getResource("/imagenes/Firma_Valida.png")));
        icons.put("NoValid", new ImageIcon(JFVentanaCadenaCertificados.class.getResource("/imagenes/FirmanoValida.png")));
        icons.put("NoChain", new ImageIcon(JFVentanaCadenaCertificados.class.getResource("/imagenes/firmCorrecnoValidaCertificad.png")));
        return icons;
    }

    /**
     * Carga un al descripcion de un dato del certificado perteneciente a un nodo previamente seleccionado.
     */
    private void cargaInicialTextArea(){
        // With no selection getMaxSelectionRow is -1 and getPathForRow returns null, so the text
        // stays as it was.
        TreePath tp = jTSeleccionCertificados.getPathForRow(jTSeleccionCertificados.getMaxSelectionRow());
        String[] partes = null;
        if(tp != null) {
            // TreePath.toString lists the labels as [A, B, C]; splitting on commas and removing
            // brackets and spaces turns [Root CA, Sub CA] into RootCA and SubCA.
            String tps = tp.toString();
            partes =tps.split(",");
            for (int i = 0; i < partes.length; i++) {
                String parte=partes[i];
                parte = parte.replace("]", "").replace("[", "").replace(" ", "");
                partes[i]=parte;
            }
            // A path to row r has r + 1 elements, so part r is the selected node's label. A
            // certificate matches when its subject DN, with spaces removed and upper-cased,
            // contains that label; the loop does not stop, so with several matches the last one in
            // the chain is shown.
            for (int i = 0; i < listaCertificates.size(); i++) {
                X509Certificate x509 = listaCertificates.get(i);
                if (x509.getSubjectDN().getName().
                        replace(" ", "").toUpperCase().contains(partes[jTSeleccionCertificados.getMaxSelectionRow()])) {
                    // Replaces the shared map that the list handlers read.
                    datosCertificado = tool.getDatosCertificado(x509);
                    // Keyed by the selected list label, such as Version; a label with no entry
                    // shows the text null, since the missing value is concatenated with an empty
                    // string.
                    jTextArea1.setText(datosCertificado.get(jListDatos.getSelectedValue())+"");
                }
            }
        }
    }
    /**
     * Se cargan los mensajes de ayuda a la interfaz grafica.
     */
    private void cargarAyudas(){
 // Swing shows tooltip text starting with <html> as HTML; each image source is the URL getResource
 // returns for the help icon, placed beside a positioned block with a heading and description.
 jTextArea1.setToolTipText(
         "<html><img src=\"" + this.getClass().getResource("/imagenes/ayuda3.png")
         + "\" />"
   + "<div style=\"position: absolute; left: 40px; top: 2px; height: 60px; width: 280px; padding: 1em;\""
   + "><h4>Datos de selección</h4><i>Esta es la información del dato seleccionado en la lista, perteneciente al certificado</i></div></html>"
            );
  jTSeleccionCertificados.setToolTipText(
        "<html><img src=\"" + this.getClass().getResource("/imagenes/ayuda3.png")
        + "\" /><div style=\"position: absolute; left: 40px; top: 2px; height: 60px; width: 280px; padding: 1em;\""
        + "><h4>Cadena de certificados</h4><i>Esta es la cadena de certificados, a partir de la CA raíz de su certificado.</i></div></html>"
      );
  jBCerrar.setToolTipText(
          "<html><img src=\"" + this.getClass().getResource("/imagenes/ayuda3.png")
          + "\" /><div style=\"position: absolute; left: 40px; top: 2px; height: 60px; width: 280px; padding: 1em;\""
          + "><h4>Cerra ventana</h4><i>Haga click sobre este botón salir de la vista de certificados</i></div></html>"
   );
  jListDatos.setToolTipText(
          "<html><img src=\"" + this.getClass().getResource("/imagenes/ayuda3.png")
          + "\" /><div style=\"position: absolute; left: 40px; top: 2px; height: 60px; width: 280px; padding: 1em;\""
          + "><h4>Lista de datos del certificado digital</h4><i>Seleccione el dato que del desea conocer su contenido, este se mostrara en el campo de texto de la izquierda</i></div></html>"
  );
    }

    /**
     *set del objeto jPVerdatosFirma
     */
    public void setJPVerdatosFirma(JPVerDatosFirma jPVerDatosFirma) {
        this.jPVerDatosFirma = jPVerDatosFirma;
        isSimple = false;
    }
    /**
     *set del objeto jFVentanaSelectCertificado
     */
    public void setJFVentanaSelectCertificado(JFVentanaSelectCertificado jFVentanaSelectCertificado) {
        this.jFVentanaSelectCertificado = jFVentanaSelectCertificado;
        // Also sets isSimple, so cerrarVentana will show this window rather than jPVerDatosFirma.
        isSimple = true;
    }
    /**
     *Se cierra la ventana
     */
    public void cerrarVentana() {
        // Disposes this window first, then shows the owner chosen by the setter called last; one
        // setter must have run, as the owner field read here is otherwise unset.
        dispose();
        if (isSimple) {
            jFVentanaSelectCertificado.mostrar();
        } else {
            jPVerDatosFirma.mostrar();
        }
    }
    /**
     *Se construye el arbol de certificados.
     * @param signatureInfo objeto da inormacion de la firma.
     */
    public void cargarArbolCertificados(JCSignatureInfo signatureInfo){
        // Runs the whole construirArbol build: new model, icons, renderer, click listener and
        // selection of row 0.
        construirArbol(signatureInfo);
    }
    /**
     *This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        jPanel4 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTSeleccionCertificados = new javax.swing.JTree();
        jScrollPane2 = new javax.swing.JScrollPane();
        jListDatos = new javax.swing.JList();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jPanel2 = new javax.swing.JPanel();
        jBCerrar = new javax.swing.JButton();
        jLInfo = new javax.swing.JLabel();

        // Closing from the title bar also goes through cerrarVentana, so the owner window
        // reappears just as with the Cerrar button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Keeps this window above the other windows while it is open.
        setAlwaysOnTop(true);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // jPanel3 is the header: a 264-pixel title on the left and the logo on the right, with a
        // gap between them that prefers 276 pixels and can grow.
        jPanel3.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel3.setOpaque(false);

        jLabel1.setFont(new java.awt.Font("Ubuntu", 1, 18));
        jLabel1.setText("Información de certificados.");

        jLabel11.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagenes/logofirma80x48.png")));

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 264, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 276, Short.MAX_VALUE)
                .addComponent(jLabel11)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel11)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jTSeleccionCertificados.setFont(new java.awt.Font("Ubuntu", 1, 11));
        jTSeleccionCertificados.setForeground(new java.awt.Color(1, 1, 1));
        jTSeleccionCertificados.setToolTipText("Cadena de certificados");
        jTSeleccionCertificados.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        // The up and down arrows on the tree reload the text area, as a mouse click does.
        jTSeleccionCertificados.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTSeleccionCertificadosKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTSeleccionCertificadosKeyReleased(evt);
            }
        });
        jScrollPane1.setViewportView(jTSeleccionCertificados);

        jScrollPane2.setBorder(new javax.swing.border.MatteBorder(null));
        jScrollPane2.setFont(jScrollPane2.getFont().deriveFont(jScrollPane2.getFont().getStyle() | java.awt.Font.BOLD, 15));

        jListDatos.setBorder(new javax.swing.border.LineBorder(new java.awt.Color(0, 0, 0), 1, true));
        jListDatos.setFont(new java.awt.Font("SansSerif", 1, 11));
        jListDatos.setModel(new javax.swing.AbstractListModel() {
            // These labels are used directly as keys into datosCertificado. Renaming one changes
            // which certificate field it finds.
            String[] strings = { "Version", "Serial Number", "Issuer", "Valid to", "Valid From", "Subject", "Signature", "Thumbprint SHA", "Thumbprint MD5", "URL OCSP", "URL CRL", "URL CA" };
            // Returns 12, so list indexes run from 0 to 11.
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        // Single selection keeps getSelectedValue to one label, the key read from
        // datosCertificado.
        jListDatos.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jListDatos.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        jListDatos.setSelectionBackground(new java.awt.Color(0, 0, 0));
        // Dragging over the list refreshes the text at every event, following the label under the
        // drag.
        jListDatos.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                jListDatosMouseDragged(evt);
            }
        });
        jListDatos.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListDatosMouseClicked(evt);
            }
        });
        jListDatos.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jListDatosKeyReleased(evt);
            }
        });
        jScrollPane2.setViewportView(jListDatos);

        // Read-only; wrapping at word boundaries keeps long values inside the area's width.
        jTextArea1.setEditable(false);
        jTextArea1.setBackground(new java.awt.Color(254, 254, 254));
        jTextArea1.setColumns(20);
        jTextArea1.setFont(new java.awt.Font("SansSerif", 1, 12));
        jTextArea1.setForeground(new java.awt.Color(1, 1, 1));
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.setCaretColor(new java.awt.Color(197, 197, 197));
        jTextArea1.setCursor(new java.awt.Cursor(java.awt.Cursor.TEXT_CURSOR));
        jTextArea1.setDisabledTextColor(new java.awt.Color(172, 172, 172));
        jScrollPane3.setViewportView(jTextArea1);

        // jPanel2 is the footer: jLInfo stretches on the left and the 124-pixel Cerrar button sits
        // 18 pixels from the right edge.
        jPanel2.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jPanel2.setOpaque(false);

        jBCerrar.setText("Cerrar");
        jBCerrar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBCerrarActionPerformed(evt);
            }
        });

        jLInfo.setFont(new java.awt.Font("Tahoma", 1, 10));

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jBCerrar, GroupLayout.PREFERRED_SIZE, 124, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jBCerrar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(10, 10, 10))
        );

        // jPanel4 stacks the header, the tree, the list and text area side by side, and the
        // footer; the header is fixed at 58 pixels high and the tree area at 133.
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jScrollPane2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane3))
                    .addComponent(jScrollPane1))
                .addContainerGap())
        );
        // Only the row holding the list and text area grows vertically; the text area prefers 131
        // pixels and the list has a minimum of 0.
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 133, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 131, Short.MAX_VALUE)
                    .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addGap(7, 7, 7)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The content pane holds only jPanel4, stretched in both directions.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Sizes the frame from the preferred sizes set above.
        pack();
    }//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        cerrarVentana();
    }//GEN-LAST:event_formWindowClosing

    private void jBCerrarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBCerrarActionPerformed
        cerrarVentana();
    }//GEN-LAST:event_jBCerrarActionPerformed

    private void jTSeleccionCertificadosKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTSeleccionCertificadosKeyPressed
      if(evt.getKeyCode()==java.awt.event.KeyEvent.VK_UP|| evt.getKeyCode()==java.awt.event.KeyEvent.VK_DOWN){
          // Only the up and down arrows refresh the text, with the data of the certificate now
          // selected in the tree.
          cargaInicialTextArea();
           this.validate();
        }
    }//GEN-LAST:event_jTSeleccionCertificadosKeyPressed

    private void jTSeleccionCertificadosKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTSeleccionCertificadosKeyReleased
     // Repeats the same reload as on key press for the same two keys when they are released.
     if(evt.getKeyCode()==java.awt.event.KeyEvent.VK_UP|| evt.getKeyCode()==java.awt.event.KeyEvent.VK_DOWN){
          cargaInicialTextArea();
           this.validate();
        }
    }//GEN-LAST:event_jTSeleccionCertificadosKeyReleased

    private void jListDatosMouseDragged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jListDatosMouseDragged
        // Appending an empty string makes an empty selection the key null, which has no entry, so
        // the text becomes null.
        jTextArea1.setText(datosCertificado.get(jListDatos.getSelectedValue()+"")+"");
    }//GEN-LAST:event_jListDatosMouseDragged

    private void jListDatosMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jListDatosMouseClicked
        // A click shows the field for the clicked label from the map of the certificate found
        // last.
        jTextArea1.setText(datosCertificado.get(jListDatos.getSelectedValue()+"")+"");
    }//GEN-LAST:event_jListDatosMouseClicked

    private void jListDatosKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jListDatosKeyReleased
        // Only the up and down arrows refresh the text from datosCertificado, once the key is
        // released and the list has moved its selection. Other keys leave it unchanged.
        if(evt.getKeyCode()==java.awt.event.KeyEvent.VK_UP|| evt.getKeyCode()==java.awt.event.KeyEvent.VK_DOWN){
          jTextArea1.setText(datosCertificado.get(jListDatos.getSelectedValue()+"")+"");
          // Prints the key code to standard output: 38 for up, 40 for down.
          System.out.println(evt.getKeyCode());
        }
    }//GEN-LAST:event_jListDatosKeyReleased

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBCerrar;
    /**
     * Shows the warning construirArbol sets when any certificate gets the NoChain icon.
     */
    private javax.swing.JLabel jLInfo;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel11;
    /**
     * Its labels are the keys into datosCertificado.
     */
    private javax.swing.JList jListDatos;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane3;
    /**
     * One-branch chain tree; its selected row decides which certificate cargaInicialTextArea
     * loads.
     */
    private javax.swing.JTree jTSeleccionCertificados;
    /**
     * Shows the value of the selected field for the selected certificate.
     */
    private javax.swing.JTextArea jTextArea1;
    // End of variables declaration//GEN-END:variables

}
