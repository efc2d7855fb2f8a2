/*
 * Decides whether a URL holds an OpenDocument package by reading the whole zip through
 * ODFDSSDocumentService.leerPaquete and testing the text of its mimetype entry.
 */
package model.Core.be.fedict.eid.applet.service.odf;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import model.Core.be.fedict.eid.dss.document.odf.ODFDSSDocumentService;

/**
 * Reconoce los documentos ODF.
 */
public class ODFSignatureVerifier {

    /**
     * Verdadero cuando el contenido de la URL es un paquete zip cuya entrada
     * "mimetype" nombra un tipo OpenDocument.
     */
    public static boolean isODF(URL url) throws IOException {
        // The whole package is read into memory, and leerPaquete closes the opened stream. A
        // stream that is not a zip yields no entries, so mimetype is null and the result is false.
        byte[] mimetype = ODFDSSDocumentService.leerPaquete(url.openStream()).get("mimetype");
        return mimetype != null
                && new String(mimetype, StandardCharsets.US_ASCII).startsWith("application/vnd.oasis.opendocument.");
    }
}
