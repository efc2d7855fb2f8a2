/*
 * Produces a signed copy of an ODF package. It reads every zip entry, gathers revocation data for
 * the signer chain and appends an XML-DSig signature to the package's signatures XML, with
 * references to each signable entry plus a XAdES SignedProperties block. After the key signs, the
 * unsigned X-L properties are added in order: a timestamp over SignatureValue, the certificate and
 * revocation references, a second timestamp over those, then the certificate and revocation
 * values. The new zip goes through the temporary storage to the _firmado path. setUp must run
 * before each document, because it resets the services, the set of TSA certificates and the output
 * path.
 */
package model.JC;

import conexion.ToolCertificados;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import model.Core.be.fedict.eid.applet.service.signer.facets.RevocationData;
import model.Core.be.fedict.eid.dss.document.odf.ODFDSSDocumentService;
import model.Core.be.fedict.eid.dss.spi.utils.exception.XAdESValidationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Firma un documento ODF con una firma XAdES X-L y deja una copia firmada,
 * <nombre>_firmado.<ext>, en la carpeta del original, que no se modifica.
 */
public class JCSigner {

    /**
     * The TSA endpoint from the configuration; sellar posts every timestamp request to it.
     */
    private String tsaServer;
    // OID de la política que se pide a la TSA, o null si no se incluyen las políticas.
    private String politicaTSA;
    /**
     * Holds the zip being built; signerDocumento writes to it and then reads it back.
     */
    private JCTemporaryDataStorage temporaryDataStorage;
    private JCTrustServiceRevacationDataService revocationDataService;
    private JCTrustServiceTimeStamServiceValidator timeStampServiceValidator;
    /**
     * Revocation data for the current signature. sellar passes this same object to the TSA
     * validator, so TSA data lands here too.
     */
    private RevocationData revocationData;
    // Certificados de las autoridades de sellado, para CertificateValues.
    private Set<X509Certificate> certificadosTSA;
    /**
     * This is set before any network work, so it names the intended output even when signing fails
     * later.
     */
    private String rutaFileSalida;

    /**
     * Prepara la firma de un documento: lee la configuración y crea servicios
     * nuevos, para que nada pase de un documento al siguiente.
     */
    public void setUp() {
        // Init.init loads the Apache XML Security setup that the Canonicalizer in sellar needs.
        Init.init();
        JCCargarConfiguracion configuracion = new JCCargarConfiguracion();
        tsaServer = configuracion.getDato(JCCargarConfiguracion.TSA_SERVER);
        // Only the exact value "1" enables the policy. A leading "OID " is removed, so "OID 1.2.3"
        // becomes "1.2.3", the form that ASN1ObjectIdentifier parses in sellar.
        politicaTSA = "1".equals(configuracion.getDato(JCCargarConfiguracion.INCLUIR_POLITICAS))
                ? configuracion.getDato(JCCargarConfiguracion.ID_POLITICAS_TSA).replaceFirst("^OID ", "") : null;
        temporaryDataStorage = new JCTemporaryDataStorage();
        revocationDataService = new JCTrustServiceRevacationDataService();
        timeStampServiceValidator = new JCTrustServiceTimeStamServiceValidator();
        certificadosTSA = new LinkedHashSet<>();
        // Clearing the path means a failed call does not leave the previous document's path
        // behind.
        rutaFileSalida = null;
    }

    /**
     * Firma el documento de la URL con la llave privada de keyPair (que queda
     * en la tarjeta) y la cadena dada, el firmante primero. Retorna true
     * cuando la copia firmada queda escrita.
     */
    public boolean signerDocumento(String urlDocumento, List<X509Certificate> chain, KeyPair keyPair, String rol,
            JCHiloCargar hiloCargar) throws IOException, URISyntaxException, GeneralSecurityException,
            ParserConfigurationException, SAXException, MarshalException, XMLSignatureException, XMLSecurityException,
            TransformerException, TSPException, Exception {
        hiloCargar.setDato("Leyendo el documento...");
        URL url = new URL(urlDocumento);
        // toURI followed by new File requires a file: URL; any other scheme makes the File
        // constructor throw IllegalArgumentException.
        File original = new File(url.toURI());
        String nombre = original.getName();
        // For example, /docs/acta.odt gives /docs/acta_firmado.odt, and a name without an
        // extension, "acta", gives "acta_firmado." with a trailing dot.
        rutaFileSalida = new File(original.getParentFile(),
                FilenameUtils.getBaseName(nombre) + "_firmado." + FilenameUtils.getExtension(nombre)).getPath();
        // The package is read before the revocation data is fetched, so an unreadable input fails
        // before any network call.
        Map<String, byte[]> paquete = ODFDSSDocumentService.leerPaquete(url.openStream());

        hiloCargar.setDato("Obteniendo las CRL y la respuesta OCSP de la cadena de certificados...");
        revocationData = revocationDataService.getRevocationData(chain);
        // A null result stops the call before any XML is built or the key is used, so no file is
        // written.
        if (revocationData == null) {
            hiloCargar.setDato("No se pudieron obtener los datos de revocación de los certificados.");
            throw new IOException("No se pudieron obtener las CRL o la respuesta OCSP de la cadena de certificados,"
                    + " no se creó la copia firmada.");
        }

        // Las firmas anteriores se conservan: la nueva se agrega a su lado.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the ds and xades elements visible to the verifier's namespace
        // lookups; esXML uses the same factory.
        dbf.setNamespaceAware(true);
        Document doc;
        byte[] firmas = paquete.get(ODFDSSDocumentService.FIRMAS);
        if (firmas != null) {
            // Earlier ds:Signature elements stay in the DOM and the new one is appended after
            // them. Earlier signatures do not cover this entry, so they remain valid.
            doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(firmas));
        } else {
            doc = dbf.newDocumentBuilder().newDocument();
            Element raiz = doc.createElementNS(ODFDSSDocumentService.NS_FIRMAS, "document-signatures");
            // Declarado como atributo para que la canonicalización al firmar sea la misma que al verificar.
            raiz.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", ODFDSSDocumentService.NS_FIRMAS);
            doc.appendChild(raiz);
        }

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
        List<Reference> referencias = new ArrayList<>();
        // Entries are referenced in package order through seFirma, so validar sees the same set.
        // Well-formed .xml entries are digested after inclusive canonicalization, and all other
        // entries by their raw bytes.
        for (String entrada : paquete.keySet()) {
            if (ODFDSSDocumentService.seFirma(entrada)) {
                // Una entrada .xml que no es XML (vacía o mal formada) se firma por sus bytes.
                List<Transform> transformaciones = entrada.endsWith(".xml") && esXML(dbf, paquete.get(entrada))
                        ? List.of(fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null)) : null;
                // The entry name becomes a relative URI with illegal characters percent-encoded,
                // so "Pictures/a b.png" becomes "Pictures/a%20b.png"; nombreEntrada decodes it
                // back when the reference is resolved.
                referencias.add(fac.newReference(new URI(null, null, entrada, null).toASCIIString(), sha256,
                        transformaciones, null, null));
            }
        }

        // Propiedades firmadas XAdES.
        String id = "id-" + UUID.randomUUID();
        // One random id links the pieces. The Signature Id, the Target of QualifyingProperties,
        // the SignedProperties Id and the SignatureValue Id all derive from it, so several
        // signatures in one file do not clash.
        Element propiedades = doc.createElementNS(ODFDSSDocumentService.NS_XADES, "xades:QualifyingProperties");
        propiedades.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", ODFDSSDocumentService.NS_XADES);
        propiedades.setAttribute("Target", "#" + id);
        Element firmadas = agregar(propiedades, "xades:SignedProperties", null);
        firmadas.setAttribute("Id", id + "-SignedProperties");
        Element propiedadesFirma = agregar(firmadas, "xades:SignedSignatureProperties", null);
        // SigningTime is truncated to whole seconds and written as an ISO-8601 UTC instant, the
        // form that verifySignatures reads back with Instant.parse.
        agregar(propiedadesFirma, "xades:SigningTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        // SigningCertificate binds the signer certificate into the signed data through its digest,
        // issuer and serial number.
        referenciaCertificado(agregar(agregar(propiedadesFirma, "xades:SigningCertificate", null), "xades:Cert", null),
                chain.get(0));
        agregar(agregar(agregar(propiedadesFirma, "xades:SignerRole", null), "xades:ClaimedRoles", null),
                "xades:ClaimedRole", rol);
        // Because SignedProperties is itself referenced, changing the signing time, the
        // certificate reference or the role breaks the signature.
        referencias.add(fac.newReference("#" + id + "-SignedProperties", sha256, null,
                ODFDSSDocumentService.TIPO_SIGNED_PROPERTIES, null));

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        // Inclusive C14N and RSA-SHA256 are fixed, so the key must be RSA. KeyInfo carries the
        // whole chain in the given order, which the verifier reads back with the signer first, and
        // QualifyingProperties travels inside a ds:Object.
        XMLSignature firma = fac.newXMLSignature(
                fac.newSignedInfo(
                        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), referencias),
                kif.newKeyInfo(List.of(kif.newX509Data(chain))),
                List.of(fac.newXMLObject(List.of(new DOMStructure(propiedades)), null, null, null)),
                id, id + "-SignatureValue");
        // The signature is appended as the last child of the root, and the SignatureValue lookup
        // after sign relies on that position.
        DOMSignContext contexto = new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement());
        // Signature elements are written with the ds prefix, matching the prefix that agregar uses
        // for ds: names.
        contexto.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        contexto.setURIDereferencer(ODFDSSDocumentService.dereferenciador(paquete));
        // This must be set before sign, so that the SignedProperties fragment reference resolves
        // while the digests are computed.
        contexto.setIdAttributeNS(firmadas, null, "Id");
        hiloCargar.setDato("Firmando el documento con la tarjeta...");
        // sign computes every reference digest and then signs the canonical SignedInfo with the
        // private key.
        firma.sign(contexto);

        // Propiedades no firmadas: la parte X-L.
        Element valorFirma = (Element) ((Element) doc.getDocumentElement().getLastChild())
                .getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0);
        // The unsigned properties go into the same QualifyingProperties node. The ds:Object
        // holding it is not referenced, so adding them after sign leaves the signature valid.
        Element noFirmadas = agregar(agregar(propiedades, "xades:UnsignedProperties", null),
                "xades:UnsignedSignatureProperties", null);
        hiloCargar.setDato("Solicitando el sello de tiempo de la firma...");
        // This first timestamp covers the canonical SignatureValue element and also triggers the
        // validation of the TSA chain inside sellar.
        Element selloFirma = sellar(noFirmadas, "xades:SignatureTimeStamp", valorFirma);

        Element refsCertificados = agregar(noFirmadas, "xades:CompleteCertificateRefs", null);
        Element certRefs = agregar(refsCertificados, "xades:CertRefs", null);
        // Every chain certificate except the signer is listed, since SigningCertificate already
        // covers the signer; a one-element chain leaves CertRefs empty.
        for (X509Certificate certificado : chain.subList(1, chain.size())) {
            referenciaCertificado(agregar(certRefs, "xades:Cert", null), certificado);
        }
        Element refsRevocacion = agregar(noFirmadas, "xades:CompleteRevocationRefs", null);
        Element crlRefs = agregar(refsRevocacion, "xades:CRLRefs", null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // Each CRL is written once. distintos compares base64 text, so the same CRL fetched for
        // two certificates collapses into one reference.
        for (String crl64 : distintos(revocationData.getCrls())) {
            byte[] datos = Base64.getDecoder().decode(crl64);
            X509CRL crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(datos));
            Element crlRef = agregar(crlRefs, "xades:CRLRef", null);
            // The digest is taken over the same DER bytes that RevocationValues later
            // encapsulates.
            resumen(agregar(crlRef, "xades:DigestAlgAndValue", null), datos);
            Element identificador = agregar(crlRef, "xades:CRLIdentifier", null);
            // The issuer is written as an RFC 2253 name and the issue time as the CRL's thisUpdate
            // in ISO-8601 form.
            agregar(identificador, "xades:Issuer", crl.getIssuerX500Principal().getName());
            agregar(identificador, "xades:IssueTime", crl.getThisUpdate().toInstant().toString());
        }
        Element ocspRefs = agregar(refsRevocacion, "xades:OCSPRefs", null);
        for (String ocsp64 : distintos(revocationData.getOcsps())) {
            byte[] datos = Base64.getDecoder().decode(ocsp64);
            // Only the basic response type is handled; its responder id and production time
            // identify the reply.
            BasicOCSPResp respuesta = (BasicOCSPResp) new OCSPResp(datos).getResponseObject();
            Element ocspRef = agregar(ocspRefs, "xades:OCSPRef", null);
            Element identificador = agregar(ocspRef, "xades:OCSPIdentifier", null);
            Element responderId = agregar(identificador, "xades:ResponderID", null);
            ResponderID rid = respuesta.getResponderId().toASN1Primitive();
            // A ResponderID holds either a name or a key hash; the key hash is written
            // base64-encoded in ByKey.
            if (rid.getName() != null) {
                agregar(responderId, "xades:ByName", rid.getName().toString());
            } else {
                agregar(responderId, "xades:ByKey", Base64.getEncoder().encodeToString(rid.getKeyHash()));
            }
            agregar(identificador, "xades:ProducedAt", respuesta.getProducedAt().toInstant().toString());
            resumen(agregar(ocspRef, "xades:DigestAlgAndValue", null), datos);
        }
        hiloCargar.setDato("Solicitando el sello de tiempo de las referencias...");
        // The second timestamp covers SignatureValue, the first timestamp and both reference
        // blocks, canonicalized in that order. certificadosTSA is no longer empty at this point,
        // so the TSA validator is not called again.
        sellar(noFirmadas, "xades:SigAndRefsTimeStamp", valorFirma, selloFirma, refsCertificados, refsRevocacion);

        // Chain order comes first, and a TSA certificate already in the chain is dropped, because
        // X509Certificate equality compares encoded forms.
        Set<X509Certificate> certificados = new LinkedHashSet<>(chain);
        certificados.addAll(certificadosTSA);
        Element valoresCertificados = agregar(noFirmadas, "xades:CertificateValues", null);
        for (X509Certificate certificado : certificados) {
            agregar(valoresCertificados, "xades:EncapsulatedX509Certificate",
                    Base64.getEncoder().encodeToString(certificado.getEncoded()));
        }
        // The values come after the first sellar call, so they include whatever the TSA validation
        // added. They use the same distintos as the references, which keeps the two lists aligned.
        Element valoresRevocacion = agregar(noFirmadas, "xades:RevocationValues", null);
        Element crlValues = agregar(valoresRevocacion, "xades:CRLValues", null);
        for (String crl : distintos(revocationData.getCrls())) {
            agregar(crlValues, "xades:EncapsulatedCRLValue", crl);
        }
        Element ocspValues = agregar(valoresRevocacion, "xades:OCSPValues", null);
        for (String ocsp : distintos(revocationData.getOcsps())) {
            agregar(ocspValues, "xades:EncapsulatedOCSPValue", ocsp);
        }

        // El paquete firmado se arma en el almacenamiento temporal: mimetype primero y sin comprimir.
        hiloCargar.setDato("Creando la copia firmada...");
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // The identity transform serializes the whole signatures DOM, earlier signatures included.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        Map<String, byte[]> salida = new LinkedHashMap<>();
        // Putting mimetype first and then calling putAll keeps mimetype as the first zip entry,
        // while the other entries keep their order.
        salida.put("mimetype", paquete.get("mimetype"));
        salida.putAll(paquete);
        // The signatures entry is replaced with the new XML, or added last when the original had
        // none.
        salida.put(ODFDSSDocumentService.FIRMAS, xml.toByteArray());
        try (ZipOutputStream zip = new ZipOutputStream(temporaryDataStorage.getTempOutputStream())) {
            for (Map.Entry<String, byte[]> entrada : salida.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entrada.getKey());
                // mimetype is written uncompressed. A STORED entry needs its size and CRC set
                // before putNextEntry, or ZipOutputStream throws ZipException.
                if ("mimetype".equals(entrada.getKey())) {
                    CRC32 crc = new CRC32();
                    crc.update(entrada.getValue());
                    zipEntry.setMethod(ZipEntry.STORED);
                    zipEntry.setSize(entrada.getValue().length);
                    zipEntry.setCrc(crc.getValue());
                }
                zip.putNextEntry(zipEntry);
                zip.write(entrada.getValue());
                zip.closeEntry();
            }
        }
        // The finished zip is read back from the same storage. REPLACE_EXISTING overwrites an
        // earlier _firmado file.
        try (InputStream copia = temporaryDataStorage.getTempInputStream()) {
            Files.copy(copia, Path.of(rutaFileSalida), StandardCopyOption.REPLACE_EXISTING);
        }
        impress("JC JCSigner :: signerDocumento >> Copia firmada escrita en " + rutaFileSalida);
        return true;
    }

    /**
     * Verdadero cuando el documento de la ruta tiene firmas y todas son
     * válidas.
     */
    public boolean analizarDocumento(String rutaFileSalida) throws XAdESValidationException, IOException, Exception {
        // The file is read fresh from disk, and exceptions from malformed signatures propagate
        // instead of producing false.
        List<JCSignatureInfo> firmas = new ODFDSSDocumentService().verifySignatures(Files.readAllBytes(Path.of(rutaFileSalida)), null);
        for (JCSignatureInfo firma : firmas) {
            if (!firma.isIsValida()) {
                return false;
            }
        }
        // Zero signatures gives false, so an unsigned file never counts as valid.
        return !firmas.isEmpty();
    }

    public String getRutaFileSalida() {
        return rutaFileSalida;
    }

    /**
     * Agrega al padre un elemento ds: o xades: con el texto dado (o sin
     * texto si es null).
     */
    private Element agregar(Element padre, String nombre, String texto) {
        // The prefix picks the namespace: names starting with "ds:" go to XML-DSig and all others
        // to XAdES, and the qualified name keeps its prefix.
        Element elemento = padre.getOwnerDocument().createElementNS(
                nombre.startsWith("ds:") ? XMLSignature.XMLNS : ODFDSSDocumentService.NS_XADES, nombre);
        if (texto != null) {
            elemento.setTextContent(texto);
        }
        padre.appendChild(elemento);
        return elemento;
    }

    /**
     * Writes a ds:DigestMethod and ds:DigestValue pair holding the base64 SHA-256 digest of the
     * given bytes.
     */
    private void resumen(Element padre, byte[] datos) throws GeneralSecurityException {
        agregar(padre, "ds:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA256);
        agregar(padre, "ds:DigestValue",
                Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(datos)));
    }

    /**
     * A certificate is identified by the digest of its DER encoding, its issuer as an RFC 2253
     * name and its decimal serial number.
     */
    private void referenciaCertificado(Element cert, X509Certificate certificado) throws GeneralSecurityException {
        resumen(agregar(cert, "xades:CertDigest", null), certificado.getEncoded());
        Element emisorSerie = agregar(cert, "xades:IssuerSerial", null);
        agregar(emisorSerie, "ds:X509IssuerName", certificado.getIssuerX500Principal().getName());
        agregar(emisorSerie, "ds:X509SerialNumber", certificado.getSerialNumber().toString());
    }

    /**
     * Pide al servidor TSA un sello de tiempo RFC 3161 sobre los nodos
     * canonicalizados y lo agrega al padre en un elemento con el nombre dado;
     * en el primer sello valida la cadena de la TSA, que agrega sus CRL a los datos de revocación.
     */
    private Element sellar(Element padre, String nombre, Element... nodos) throws IOException, XMLSecurityException,
            GeneralSecurityException, TSPException {
        // The nodes are canonicalized one after another into one buffer, so the hashed data is
        // their concatenation in argument order.
        ByteArrayOutputStream datos = new ByteArrayOutputStream();
        Canonicalizer c14n = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        for (Element nodo : nodos) {
            c14n.canonicalizeSubtree(nodo, datos);
        }
        TimeStampRequestGenerator generador = new TimeStampRequestGenerator();
        // This asks the TSA to put its certificate in the token, which the lookup of
        // certificadoTSA depends on.
        generador.setCertReq(true);
        if (politicaTSA != null) {
            generador.setReqPolicy(new ASN1ObjectIdentifier(politicaTSA));
        }
        // The random 64-bit nonce, the imprint and the policy are checked against the reply by
        // respuesta.validate.
        TimeStampRequest peticion = generador.generate(TSPAlgorithms.SHA256,
                MessageDigest.getInstance("SHA-256").digest(datos.toByteArray()), new BigInteger(64, new SecureRandom()));
        HttpURLConnection conexion = (HttpURLConnection) new URL(tsaServer).openConnection();
        conexion.setRequestMethod("POST");
        conexion.setDoOutput(true);
        conexion.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream salida = conexion.getOutputStream()) {
            salida.write(peticion.getEncoded());
        }
        TimeStampResponse respuesta;
        try (InputStream entrada = conexion.getInputStream()) {
            respuesta = new TimeStampResponse(entrada);
        }
        // validate throws TSPException when a granted reply does not match the request; a rejected
        // reply has no token and is caught by the null check.
        respuesta.validate(peticion);
        TimeStampToken sello = respuesta.getTimeStampToken();
        if (sello == null) {
            throw new TSPException("El servidor de sellado de tiempo no entregó el sello: " + respuesta.getStatusString());
        }
        // The TSA certificate is the one in the token's store that matches the token's signer id.
        X509CertificateHolder certificadoTSA = (X509CertificateHolder) sello.getCertificates().getMatches(sello.getSID()).iterator().next();
        List<X509Certificate> cadenaTSA = new ArrayList<>();
        cadenaTSA.add(new JcaX509CertificateConverter().getCertificate(certificadoTSA));
        new ToolCertificados().getChainCertificates(cadenaTSA.get(0), cadenaTSA);
        // Los datos de revocación de la TSA se obtienen una vez por firma, antes de escribir sus referencias.
        if (certificadosTSA.isEmpty()) {
            timeStampServiceValidator.validate(cadenaTSA, revocationData);
        }
        // Every timestamp's chain is kept, so CertificateValues lists all TSA certificates, with
        // repeats dropped by the set.
        certificadosTSA.addAll(cadenaTSA);

        Element elemento = agregar(padre, nombre, null);
        // This records the canonicalization used for the hashed data, the same algorithm as the
        // Canonicalizer used above.
        agregar(elemento, "ds:CanonicalizationMethod", null).setAttribute("Algorithm", Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        agregar(elemento, "xades:EncapsulatedTimeStamp", Base64.getEncoder().encodeToString(sello.getEncoded()));
        return elemento;
    }

    /**
     * Los valores en base64, sin repetir.
     */
    private Set<String> distintos(List<byte[]> valores) {
        // Base64 text is used because byte arrays compare by identity; order of first appearance
        // is kept.
        Set<String> distintos = new LinkedHashSet<>();
        for (byte[] valor : valores) {
            distintos.add(Base64.getEncoder().encodeToString(valor));
        }
        return distintos;
    }

    /**
     * Parses with the shared namespace-aware factory, and a DefaultHandler suppresses the printing
     * of parser errors. Any parse failure, such as an empty entry, returns false.
     */
    private boolean esXML(DocumentBuilderFactory dbf, byte[] datos) {
        try {
            DocumentBuilder constructor = dbf.newDocumentBuilder();
            constructor.setErrorHandler(new DefaultHandler());
            constructor.parse(new ByteArrayInputStream(datos));
            return true;
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            return false;
        }
    }

    /**
     * Progress messages go to standard output only.
     */
    private void impress(String text) {
        System.out.println(text);
    }
}
