package model.JC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import util.RutaDriverTarjeta;
import util.Utilitarios;

/**
 * Reads and writes the XML configuration file kept in the user's home directory. All getters and
 * setters work on the in-memory DOM in doc, and only guardar writes it back to disk.
 */
public class JCCargarConfiguracion {

    //Datos personas
    public static String NOMBRE = "NOMBRE";
    public static String ROL = "ROL";
    public static String IMAGEN = "IMAGEN";
    public static String DIRECCION = "DIRECCION";
    public static String GENERO = "GENERO";
    public static String COMPANIA = "COMPANIA";
    //Polototicas
    public static String ID_POLITICAS_CERTIFICADOS = "ID_POLITICAS_CERTIFICADOS";
    public static String URL_POLITICAS_CERTIFICADOS = "URL_POLITICAS_CERTIFICADOS";
    public static String DESCRIPCION_POLITICA_CERT = "DESCRIPCION_POLITICA_CERT";
    //Politicas TSA
    public static String ID_POLITICAS_TSA = "ID_POLITICAS_TSA";
    public static String URL_POLITICAS_TSA = "URL_POLITICAS_TSA";
    public static String TSA_SERVER = "TSA_SERVER";
    //INCLUIR POLITICAS
    public static String INCLUIR_POLITICAS = "INCLUIR_POLITICAS";
    public static String INCLUIR_DATOS_IDENTIFICACION_EN_FIRMA = "INCLUIR_DATOS_IDENTIFICACION_EN_FIRMA";
    //Informacion referente a Driver de la tarjeta
    public static String DRIVER_TARJETA = "DRIVER_TARJETA";

    //Objetos de lectura y escritura.
    private Document doc = null;
    private Element raiz;
    private String rutaArchivoConfiguracion;
//Bitacora de datos, solamente para visualizar datos y acciones sobre archivo de configuración
    private StringBuilder bitacoraLocal;

    /**
     * Constructor
     */
    public JCCargarConfiguracion() {
        bitacoraLocal = new StringBuilder();
        // The path must be set before buscarArchivoConfig runs, because that method and
        // crearXMLDefault both read rutaArchivoConfiguracion.
        rutaArchivoConfiguracion = generarRutaBaseArchivoConfiguracion();
        doc = buscarArchivoConfig();
    }//Fin constructor

    public String getBitacoraLocal() {
        return bitacoraLocal.toString();
    }

    /**
     * Busca el valor de la primera etiqueta con el nombre dado.
     *
     * @param datoBuscar
     * @return
     */
    public String getDato(String datoBuscar) {
        // Only the first element with this tag is used. If the tag is absent, item(0) is null and
        // this line throws NullPointerException.
        NodeList lista = doc.getElementsByTagName(datoBuscar);
        // This reads the first child node of the element. An element with no text has no child, so
        // item(0) is null here and the call throws.
        return lista.item(0).getChildNodes().item(0).getNodeValue() + "";
    }

    /**
     * Intenta almacenar una carga en memoria volatil al archivo de
     * configuración.
     *
     * @param datoBuscar
     * @param valor
     */
    public void setDato(String datoBuscar, String valor) {
        // An empty value is stored as "_" so the element keeps a text child. Otherwise a later
        // getDato on the same tag would find no child node and throw.
        if ("".equals(valor)) {
            valor = "_";
        }
        NodeList lista = doc.getElementsByTagName(datoBuscar);
        // setTextContent replaces every child of the element with a single text node.
        lista.item(0).setTextContent(valor);
    }

    /**
     * Guarda los datos cargados en memoria volatil
     */
    public void guardar() throws IOException {
        File archivo = null;

        try {
            // Everything set with setDato since the last load stays in memory until this method
            // writes it.
            archivo = new File(rutaArchivoConfiguracion);//identificamos el archivo a guardar
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            DOMSource source = new DOMSource(doc);

            // The existing file is overwritten, not appended to.
            try (FileOutputStream salida = new FileOutputStream(archivo.getAbsolutePath())) {
                transformer.transform(source, new StreamResult(salida));
            }

            // The file is parsed again after writing, so doc matches what was actually saved.
            doc = buscarArchivoConfig();
        } catch (Exception e) {

            e.printStackTrace();
            throw new IOException(e);
        }
    }

    /**
     * Método que se encarga de buscar el archivo que contiene la configuración.
     */
    public Document buscarArchivoConfig() {
        impress("JC  buscarArchivoConfig :: crearArchivoDefault >>Buscando archivo de configuracion.");
        Document archivoDoc = null;
        //Verificamos, si el archivo existe en la ruta de configuración
        File archivoConfig = new File(rutaArchivoConfiguracion);
        // If the file is missing, a default file is written and then parsed. Any parse or read
        // failure leaves null, and later getDato calls would fail.
        if (archivoConfig.exists()) {
            //Si existe, mandamos a que cargue el archivo
            archivoDoc = getDocumentoXML(rutaArchivoConfiguracion);
            return archivoDoc;
        } else {
            //Mandamos a que nos cree el archivo de configuración predefinido.
            try {
                //Si no existe le asignamos una base por defecto
                crearXMLDefault();
                //Volvemos a cargarlo para ya editar
                archivoDoc = getDocumentoXML(rutaArchivoConfiguracion);
                return archivoDoc;
            } catch (IOException ex) {
                Logger.getLogger(JCCargarConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // This is reached only when crearXMLDefault throws IOException, so the result is null.
        return archivoDoc;
    }//Fin método buscarArchivoConfig

    /**
     * Lee el archivo XML y te lo devuelve de tipo Document.
     *
     * @param ruta
     * @return
     */
    public Document getDocumentoXML(String ruta) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Files that contain a DOCTYPE declaration are rejected. They make parse throw, and
            // this method then returns null.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(
                    new FileInputStream(ruta));
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            Logger.getLogger(JCCargarConfiguracion.class.getName()).log(Level.SEVERE, null, ex);
            // Callers receive null instead of an exception for any parse, I/O or parser
            // configuration error.
            return null;
        }
    }//Fin método getDocumentoXML

    /**
     * Crea el XML con un formato punteado para editar internamente y le asigna
     * predefinidos generales.
     *
     * @return
     * @throws IOException
     */
    public org.jdom2.Document crearXMLDefault() throws IOException {
        impress("JC JCCargarConfiguracion :: crearXMLDefault >> Creando archivo de configuracion por default.");
        // The root is kept in the raiz field. The file tree is CONFIGURACION with the children
        // PERSONA, POLITICAS and DRIVER_TARJETA.
        raiz = new Element("CONFIGURACION");
        org.jdom2.Document documento = new org.jdom2.Document(raiz);

//        #Datos que se encuentran en el certificado
        Element persona = new Element("PERSONA");

        Element nombre = new Element("NOMBRE");
        Element rol = new Element("ROL");
        Element genero = new Element("GENERO");
        Element imagen = new Element("IMAGEN");
        Element direccion = new Element("DIRECCION");
        Element compania = new Element("COMPANIA");
        Element incluirDatosIdentificacion = new Element("INCLUIR_DATOS_IDENTIFICACION_EN_FIRMA");
        // ROL starts as "Firmante"; the other PERSONA children start as "_", the stored form of an
        // empty value, so getDato and setDato find them on a new file.
        rol.setText("Firmante");

        persona.addContent(rol);
        for (Element dato : new Element[]{nombre, genero, imagen, direccion, compania, incluirDatosIdentificacion}) {
            persona.addContent(dato.setText("_"));
        }

//        #Polotica de firma
        Element politicas = new Element("POLITICAS");

        Element certificados = new Element("CERTIFICADOS");
        Element tsa = new Element("TSA");
        Element incluirPoliticas = new Element("INCLUIR_POLITICAS");

        politicas.addContent(certificados);
        politicas.addContent(tsa);
        politicas.addContent(incluirPoliticas);

        Element idPolTSA = new Element("ID_POLITICAS_TSA");
        Element urlPolTSA = new Element("URL_POLITICAS_TSA");
        Element serverTSA = new Element("TSA_SERVER");

        idPolTSA.setText("OID 2.16.188.1.1.1.1.5");
        urlPolTSA.setText("http://www.firmadigital.go.cr/Documentos/PoliticadeSelladodetiempover100.pdf");
        serverTSA.setText("http://tsa.sinpe.fi.cr/tsaHttp/");
        // INCLUIR_POLITICAS starts as "0". The CERTIFICADOS policy tags start as "_".
        incluirPoliticas.setText("0");
        for (String etiqueta : new String[]{ID_POLITICAS_CERTIFICADOS, URL_POLITICAS_CERTIFICADOS, DESCRIPCION_POLITICA_CERT}) {
            certificados.addContent(new Element(etiqueta).setText("_"));
        }

        tsa.addContent(idPolTSA);
        tsa.addContent(urlPolTSA);
        tsa.addContent(serverTSA);

        //#Informacion referente a Driver de la tarjeta
        Element driverTarjeta = new Element(DRIVER_TARJETA);
        String rutaDriverTarjeta = RutaDriverTarjeta.obtenerRutaDriverTarjeta();
        // If no driver path is found, the error text itself becomes the DRIVER_TARJETA value, and
        // it is also added to the log.
        if (rutaDriverTarjeta != null) {
            driverTarjeta.setText(rutaDriverTarjeta);
        } else {
            String mensajeError = "No se encuentra el controlador de la tarjeta.";
            driverTarjeta.setText(mensajeError);
            agregarBitacoraLocal(mensajeError);
        }

        //Agregamos todo a la raiz del documento
        raiz.addContent(persona);
        raiz.addContent(politicas);
        raiz.addContent(driverTarjeta);

        // The document is printed to standard output first and then written to the configuration
        // path. The second write replaces any existing file.
        XMLOutputter xMLOutputter = new XMLOutputter();
        //Lo escribimos en pantalla.
        xMLOutputter.output(documento, System.out);
        //Transformamos el outputter en un file, para crear el archivo XML
        try (PrintWriter escritor = new PrintWriter(rutaArchivoConfiguracion)) {
            xMLOutputter.output(documento, escritor);
        }
        return documento;
    }//fin metodo crearXmlDefault

    public void eliminarArchivo() {
        File archivo = new File(rutaArchivoConfiguracion);
        if (archivo.exists()) {
            archivo.delete();
        }
        // Once the file is deleted, this call writes and loads a new default file. The net effect
        // is a reset to defaults.
        doc = buscarArchivoConfig();
    }

    public void impress(String text) {
        System.out.println(text);
    }

    /**
     * Permite generar la ruta base del archivo de configuración en el
     * directorio home del usuario.
     *
     * @return
     */
    private String generarRutaBaseArchivoConfiguracion() {
        // The leading dot makes the file hidden on Unix-like systems. For example, a home of
        // /home/u gives /home/u/.JCConfigFirmaDigital.xml.
        return Utilitarios.obtenerRutaHomeUsuario() + File.separator + ".JCConfigFirmaDigital.xml";
    }

    /**
     * Agrega un mensaje a la bitacora
     *
     * @param mensaje
     */
    private void agregarBitacoraLocal(String mensaje) {
        // Messages are appended with no separator, so consecutive entries run together.
        bitacoraLocal.append(mensaje);
    }
}//End class JCCargarConfiguracion
