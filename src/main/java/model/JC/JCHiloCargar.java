package model.JC;

import javax.swing.JOptionPane;

import view.JFVentanaEspera;

/**
 * Keeps the wait window open until setIsContinuar(false) is called. When the loop ends, it closes
 * the window and shows the collected data in a dialog.
 */
public class JCHiloCargar extends Thread {

    private JFVentanaEspera ventanaEspera;
    //Se utiliza para cerrar la ventana de la clase.
    private volatile boolean isContinuar = true;
    /**
     * The constructor calls setRutaArchivoFirmado, which sets this value to 100. The loop
     * therefore starts polling every 100 ms.
     */
    private int espera = 800;//800 mlsg

    public JCHiloCargar() {
        // The window is made visible as soon as the object is built, before start is called.
        ventanaEspera = new JFVentanaEspera();
        ventanaEspera.setVisible(true);
        setDato("");
        setRutaArchivoFirmado("");
    }

    @Override
    public void run() {
        ventanaEspera.setDatoCarga("Iniciando el proceso de firma XADES X-L...");
        // Closing can lag by up to one espera interval after the flag is cleared.
        while (isContinuar) {//Se mantiene en espera hasta que se llame a setIsContinuar(false).
            try {
                sleep(espera);
            } catch (InterruptedException ex) {
                ventanaEspera.setDatoCarga("Error al cerrar la ventana");
                ventanaEspera.setRutaArchivoFirmado(ex.getMessage());
                ventanaEspera.dispose();
                JOptionPane.showMessageDialog(null, ventanaEspera.getDatos() + "");
            }

        }
        ventanaEspera.dispose();//cerramos la ventana
        JOptionPane.showMessageDialog(null, ventanaEspera.getDatos() + "");
    }

    public boolean isIsContinuar() {
        return isContinuar;
    }

    /**
     * Método que se utliza para establecer un dato en el label de la ventana.
     *
     * @param dato
     */
    public void setDato(String dato) {
        ventanaEspera.setDatoCarga(dato);
    }

    /**
     * Permite mandar el resumen de la ruta del archivo firmado.
     *
     * @param dato
     */
    public void setRutaArchivoFirmado(String dato) {
        ventanaEspera.setRutaArchivoFirmado(dato);
        // A shorter wait means the loop notices the stop flag sooner.
        espera = 100;//Disminuimos el tiempo de espera para cerrar la ventana rápido.
    }

    public void setIsContinuar(boolean isContinuar) {
        this.isContinuar = isContinuar;
    }
}//End class JCHiloCargar
