/*
 * Reads an ODF zip into an ordered map from entry name to bytes, finds every ds:Signature in the
 * signatures entry and turns each one into a JCSignatureInfo with its chain, CRLs, OCSP responses,
 * timestamp time, claimed signing time and role. Validity comes from validar. It first demands a
 * reference for every signable entry, then lets the JSR 105 validator check the digests and the
 * signature value, resolving entry names through dereferenciador. leerPaquete, seFirma and
 * dereferenciador are public and static, so JCSigner builds and resolves references by the same
 * rules used here.
 */
package model.Core.be.fedict.eid.dss.document.odf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import model.Core.be.fedict.eid.dss.spi.utils.exception.XAdESValidationException;
import model.JC.JCSignatureInfo;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Lee y verifica las firmas XAdES X-L de un documento ODF, guardadas en
 * META-INF/documentsignatures.xml. Las constantes y utilidades del formato
 * las comparte JCSigner, que lo escribe.
 */
public class ODFDSSDocumentService {

    /**
     * This entry name is left out of the signed entries by seFirma, so adding a new signature to
     * it does not break earlier ones.
     */
    public static final String FIRMAS = "META-INF/documentsignatures.xml";
    public static final String NS_FIRMAS = "urn:oasis:names:tc:opendocument:xmlns:digitalsignature:1.0";
    /**
     * All XAdES lookups and writes use this namespace; an element in any other namespace is not
     * found by primero or valores.
     */
    public static final String NS_XADES = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * This is the Type of the reference that points at SignedProperties.
     */
    public static final String TIPO_SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";

    /**
     * Una JCSignatureInfo por cada ds:Signature del documento, en su orden;
     * una lista vacía si el documento no está firmado. El segundo argumento
     * no se usa.
     */
    public List<JCSignatureInfo> verifySignatures(byte[] document, JCSignatureInfo signatureInfo)
            throws XAdESValidationException, IOException, ParserConfigurationException, SAXException,
            GeneralSecurityException, MarshalException, CMSException, TSPException {
        List<JCSignatureInfo> listaFirmas = new ArrayList<>();
        // The whole package is held in memory in zip order, because validar needs every entry's
        // bytes to resolve the references.
        Map<String, byte[]> paquete = leerPaquete(new ByteArrayInputStream(document));
        byte[] firmas = paquete.get(FIRMAS);
        // A document without the signatures entry yields an empty list, which analizarDocumento
        // treats as not valid.
        if (firmas == null) {
            impress("JC ODFDSSDocumentService :: verifySignatures >> El documento no contiene firmas.");
            return listaFirmas;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for the getElementsByTagNameNS lookups that follow.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(firmas));
        // The search covers the whole tree, so every ds:Signature is found in document order
        // wherever it is nested.
        NodeList nodos = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Times are shown as day/month/year with a 24-hour clock, in the JVM default time zone.
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        for (int i = 0; i < nodos.getLength(); i++) {
            Element firma = (Element) nodos.item(i);
            // These lookups search all descendants, so the first matching element anywhere inside
            // this signature is used.
            Element firmadas = primero(firma, NS_XADES, "SignedProperties");
            Element sello = primero(firma, NS_XADES, "SignatureTimeStamp");
            Element revocacion = primero(firma, NS_XADES, "RevocationValues");
            // One incomplete signature makes the whole call throw, instead of marking only that
            // signature as invalid.
            if (firmadas == null || sello == null || revocacion == null) {
                throw new XAdESValidationException("La firma " + (i + 1) + " no es XAdES X-L: le falta QualifyingProperties,"
                        + " SignatureTimeStamp o RevocationValues.");
            }
            // La cadena es la de ds:KeyInfo, el firmante primero.
            List<X509Certificate> cadena = new ArrayList<>();
            // Every X509Certificate under this signature is decoded in document order, and the
            // first one is treated as the signer.
            for (byte[] certificado : valores(firma, XMLSignature.XMLNS, "X509Certificate")) {
                cadena.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificado)));
            }
            List<X509CRL> crls = new ArrayList<>();
            // The CRLs and OCSP responses are only parsed here to be returned in the info object;
            // validar does not use them.
            for (byte[] crl : valores(revocacion, NS_XADES, "EncapsulatedCRLValue")) {
                crls.add((X509CRL) cf.generateCRL(new ByteArrayInputStream(crl)));
            }
            List<OCSPResp> ocsps = new ArrayList<>();
            for (byte[] ocsp : valores(revocacion, NS_XADES, "EncapsulatedOCSPValue")) {
                ocsps.add(new OCSPResp(ocsp));
            }
            // Only the first EncapsulatedTimeStamp is read, and the generation time in its TSTInfo
            // becomes the time shown for the signature.
            TimeStampToken token = new TimeStampToken(new CMSSignedData(valores(sello, NS_XADES, "EncapsulatedTimeStamp").get(0)));
            Element fechaPC = primero(firmadas, NS_XADES, "SigningTime");
            Element rol = primero(firmadas, NS_XADES, "ClaimedRole");
            // JCSigner writes SigningTime with Instant.toString, so Instant.parse reads it back. A
            // missing SigningTime or ClaimedRole becomes "INDEFINIDO", and the role text is kept
            // untrimmed.
            JCSignatureInfo info = new JCSignatureInfo(cadena.get(0), formato.format(token.getTimeStampInfo().getGenTime()),
                    fechaPC == null ? "INDEFINIDO" : formato.format(Date.from(Instant.parse(fechaPC.getTextContent().trim()))),
                    rol == null ? "INDEFINIDO" : rol.getTextContent(), cadena, crls, ocsps);
            // The validity is stored on the info object rather than thrown, so one invalid
            // signature does not stop the others from being reported.
            info.setIsValida(validar(firma, firmadas, cadena.get(0), paquete));
            info.setSignatureElement(firma);
            listaFirmas.add(info);
        }
        return listaFirmas;
    }

    /**
     * Validación central de la firma: cada entrada del paquete tiene su
     * referencia, cada resumen coincide y el valor de firma corresponde a la
     * llave del firmante.
     */
    private boolean validar(Element firma, Element firmadas, X509Certificate firmante, Map<String, byte[]> paquete)
            throws MarshalException {
        // The public key of the first KeyInfo certificate is used to check the signature value.
        DOMValidateContext contexto = new DOMValidateContext(firmante.getPublicKey(), firma);
        // Entry-name references resolve to package bytes, while "#id" fragments go to the default
        // dereferencer.
        contexto.setURIDereferencer(dereferenciador(paquete));
        // Declaring Id as an ID attribute lets the "#...-SignedProperties" reference find its
        // element; without it the fragment cannot be resolved.
        contexto.setIdAttributeNS(firmadas, null, "Id");
        // Hay una referencia por entrada del paquete, y un documento con muchas imágenes pasa
        // de las 30 que admite la validación segura; solo se leen entradas del paquete.
        contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature xmlFirma = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
        Set<String> referenciadas = new HashSet<>();
        // Fragment references, such as the one to SignedProperties, are skipped. Every other URI
        // is mapped back to an entry name by decoding its path, which reverses how JCSigner
        // encoded it.
        for (Reference referencia : xmlFirma.getSignedInfo().getReferences()) {
            if (!referencia.getURI().startsWith("#")) {
                referenciadas.add(nombreEntrada(referencia.getURI()));
            }
        }
        // A signature that leaves out any signable entry present now fails, for example an image
        // added after signing. A reference to an entry that is no longer present fails later, in
        // the dereferencer.
        for (String nombre : paquete.keySet()) {
            if (seFirma(nombre) && !referenciadas.contains(nombre)) {
                impress("JC ODFDSSDocumentService :: validar >> La firma no cubre la entrada " + nombre);
                return false;
            }
        }
        // validate checks the SignedInfo signature and every reference digest. An unresolvable
        // reference surfaces as XMLSignatureException and is reported as invalid rather than
        // thrown.
        try {
            return xmlFirma.validate(contexto);
        } catch (XMLSignatureException ex) {
            impress("JC ODFDSSDocumentService :: validar >> No se puede validar la firma: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Las entradas del paquete (zip) en su orden, con su contenido.
     */
    public static Map<String, byte[]> leerPaquete(InputStream flujo) throws IOException {
        // A LinkedHashMap keeps zip order, so JCSigner writes the entries back and builds its
        // references in the original order.
        Map<String, byte[]> paquete = new LinkedHashMap<>();
        // Closing the ZipInputStream also closes the stream that was passed in.
        try (ZipInputStream zip = new ZipInputStream(flujo)) {
            // readAllBytes reads only the current entry. A repeated entry name keeps the later
            // bytes at the position of the first one.
            for (ZipEntry entrada; (entrada = zip.getNextEntry()) != null;) {
                paquete.put(entrada.getName(), zip.readAllBytes());
            }
        }
        return paquete;
    }

    /**
     * Las entradas que una firma cubre: todas menos mimetype, el archivo de
     * firmas y las carpetas.
     */
    public static boolean seFirma(String nombre) {
        // Directory entries end in '/', so "Pictures/" is skipped while "Pictures/a.png" is
        // signed.
        return !nombre.endsWith("/") && !"mimetype".equals(nombre) && !FIRMAS.equals(nombre);
    }

    /**
     * Resuelve las URI de las referencias: "#id" dentro del XML de firmas, las
     * demás son entradas del paquete.
     */
    public static URIDereferencer dereferenciador(Map<String, byte[]> paquete) {
        // The factory's default dereferencer resolves same-document "#id" fragments against the
        // signing or validation context.
        URIDereferencer porDefecto = XMLSignatureFactory.getInstance("DOM").getURIDereferencer();
        return (referencia, contexto) -> {
            String uri = referencia.getURI();
            if (uri.startsWith("#")) {
                return porDefecto.dereference(referencia, contexto);
            }
            // The decoded path is looked up, so an entry referenced as "a%20b.png" matches the
            // entry named "a b.png".
            byte[] datos = paquete.get(nombreEntrada(uri));
            if (datos == null) {
                throw new URIReferenceException("El documento no contiene la entrada " + uri);
            }
            // The raw bytes are returned; a canonicalization transform on the reference, when
            // present, parses them as XML.
            return new OctetStreamData(new ByteArrayInputStream(datos), uri, null);
        };
    }

    private static String nombreEntrada(String uri) {
        // URI.create throws IllegalArgumentException for a string that is not a valid URI; for a
        // relative reference, the decoded path is the entry name.
        return URI.create(uri).getPath();
    }

    private static Element primero(Element padre, String ns, String nombre) {
        // Returns null when nothing matches, and the callers test for that.
        return (Element) padre.getElementsByTagNameNS(ns, nombre).item(0);
    }

    private static List<byte[]> valores(Element padre, String ns, String nombre) {
        List<byte[]> valores = new ArrayList<>();
        NodeList nodos = padre.getElementsByTagNameNS(ns, nombre);
        for (int i = 0; i < nodos.getLength(); i++) {
            // The MIME decoder ignores line breaks and other characters outside the base64
            // alphabet, so values wrapped across lines in the XML still decode.
            valores.add(Base64.getMimeDecoder().decode(nodos.item(i).getTextContent()));
        }
        return valores;
    }

    private static void impress(String text) {
        System.out.println(text);
    }
}
