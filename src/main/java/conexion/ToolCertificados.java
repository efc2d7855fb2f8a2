/*
 * Pulls descriptive data out of X.509 certificates and follows their embedded URLs.
 * getDatosCertificado builds a display map from header fields, hex-encoded signature and key,
 * SHA-1/MD5 thumbprints, and the CRL, OCSP and CA-chain URLs. The URLs are read from the
 * cRLDistributionPoints and authorityInfoAccess extensions, which getExtensionValue unwraps from
 * their DER octet-string envelope. getChainCertificates uses the same authorityInfoAccess lookup
 * to download each issuer in turn, checking it with isIssuedBy before appending it to a
 * caller-supplied list. All diagnostics are printed through impress.
 */
package conexion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Core.be.fedict.eid.dss.spi.utils.exception.NotGetURLException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class ToolCertificados {

    /**
     * Lookup table for toHexString: index 0 to 15 gives the lowercase hex character for one
     * nibble.
     */
    private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns a two-element array with the SHA-1 thumbprint at index 0 and the MD5 thumbprint at
     * index 1, both computed over the certificate's DER encoding and formatted by toHexString. If
     * either digest is unavailable or the certificate cannot be encoded, both slots hold
     * "INDEFINIDO".
     */
    private String[] getSHA1_MD5(X509Certificate certificate) {
        String[] datos = new String[2];
        MessageDigest sha1 = null;
        MessageDigest md5 = null;
        try {
            sha1 = MessageDigest.getInstance("SHA1");
            md5 = MessageDigest.getInstance("MD5");

            sha1.update(certificate.getEncoded());
            md5.update(certificate.getEncoded());

            datos[0] = toHexString(sha1.digest());
            datos[1] = toHexString(md5.digest());

        } catch (NoSuchAlgorithmException ex) {
            impress("JC ToolCertificados :: getDatos >> Error al cargar el SHA1 y el MD5. " + ex.getMessage());

            // A fresh array is filled with the same marker in both slots, so callers can read both
            // indexes without a null check.
            datos = new String[2];
            datos[0] = "INDEFINIDO";
            datos[1] = "INDEFINIDO";
        } catch (CertificateEncodingException ex) {
            impress("JC ToolCertificados :: getDatos >> Error al cargar el SHA1 y el MD5. " + ex.getMessage());

            datos = new String[2];
            datos[0] = "INDEFINIDO";
            datos[1] = "INDEFINIDO";
        }
        
        return datos;
    }

    /**
     * Builds a raw Map keyed by display labels. Most values are Strings, but "Valid From" and
     * "Valid to" hold the Date objects themselves. A URL that cannot be found is stored under its
     * key as a fallback text instead of propagating the exception.
     */
    public Map getDatosCertificado(X509Certificate certificate) {

        Map datos = new HashMap();
        datos.put("Version", certificate.getVersion() + "");
        /// Serial
        datos.put("Serial Number", certificate.getSerialNumber() + "");

        // issuer
        datos.put("Issuer", certificate.getIssuerDN().getName());

        // FechaInicio
        datos.put("Valid From", certificate.getNotBefore());

        // FechaFin
        datos.put("Valid to", certificate.getNotAfter());

        //Subject
        datos.put("Subject", certificate.getSubjectDN().getName());

        //Subject Algorithm
        datos.put("Subject algorithm", "Buscar como hacer");

        //Signature
        datos.put("Signature", toHexString(certificate.getSignature()));

        //Public key
        datos.put("Public key", toHexString(certificate.getPublicKey().getEncoded()));

        //Signature Algorithm
        datos.put("Signature Algorithm", certificate.getSigAlgName());

        //Thumbprint (SHA1, MD5)
        String[] SHA_MD5 = getSHA1_MD5(certificate);
        // Index order matches getSHA1_MD5: 0 is SHA-1, 1 is MD5.
        datos.put("Thumbprint SHA", SHA_MD5[0]);
        datos.put("Thumbprint MD5", SHA_MD5[1]);

        // When there is no CRL URL, "URL CRL" is set to "No CRL". A CertificateParsingException is
        // only printed, which leaves no "URL CRL" key in the map.
        try {
            impress("GetURL CRL" + certificate.getSubjectDN().getName());
            try {
                String CRLURL = getCRLURL(certificate);
                datos.put("URL CRL", CRLURL);
            } catch (CertificateParsingException ex) {
                impress("GetURL CRL" + ex);
            }
        } catch (NotGetURLException ex) {
            datos.put("URL CRL", "No CRL");
            impress("GetURL CRL" + ex);
        }

        // getOcspUrl returns null instead of throwing when the certificate has no
        // authorityInfoAccess extension, so "URL OCSP" can map to null rather than "NO OCSP".
        try {
            impress("GetURL OCSP" + certificate.getSubjectDN().getName());
            //URL del OCSP
            String OCSPURL = getOcspUrl(certificate, Extenciones.OCSPURL);
            datos.put("URL OCSP", OCSPURL);
        } catch (NotGetURLException ex) {
            datos.put("URL OCSP", "NO OCSP");
            impress("GetURL CRL" + ex);
        }

        // Same authorityInfoAccess lookup, keyed by the chain access method. If it is absent, the
        // certificate is labelled "Raiz", meaning it is treated as the top of its chain.
        try {
            impress("GetURL CA" + certificate.getSubjectDN().getName());
            //URL del CA
            String CAURL = getOcspUrl(certificate, Extenciones.CHAIN_URL);
            datos.put("URL CA", CAURL);
        } catch (NotGetURLException ex) {
            datos.put("URL CA", "Raiz");
            impress("GetURL CRL" + ex);
        }

        return datos;
    }

    /**
     * Scans the authorityInfoAccess extension, a SEQUENCE of AccessDescription {accessMethod OID,
     * accessLocation GeneralName}, and returns the location of the first entry whose OID string
     * equals extensionURL. Returns null if the extension is missing or its bytes fail to parse.
     * Throws NotGetURLException if no entry matches or the matched location yields null.
     */
    public String getOcspUrl(X509Certificate certificate, String extensionURL) throws NotGetURLException {
        impress("JC ToolCertificados :: getOcspUrlCertificado >> Extrayendo datos de URL OCSP del certificado " + certificate.getSubjectDN().getName());
        try {
            ASN1Primitive obj = getExtensionValue(certificate, Extension.authorityInfoAccess.getId());
            if (obj == null) {
                return null;
            }
            ASN1Sequence AccessDescriptions = (ASN1Sequence) obj;
            for (int i = 0; i < AccessDescriptions.size(); i++) {
                ASN1Sequence AccessDescription = (ASN1Sequence) AccessDescriptions.getObjectAt(i);
                // Entries that do not have exactly two elements are skipped without error.
                if (AccessDescription.size() != 2) {
                } else {
                    if (AccessDescription.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                        ASN1ObjectIdentifier id = (ASN1ObjectIdentifier) AccessDescription.getObjectAt(0);
                        if (!extensionURL.equals(id.getId())) {
                        } else {
                            impress("JC ToolCertificados :: getOcspUrlCertificado >> Extrayendo datos del objeto identificado en el certificado como: " + id);
                            ASN1Primitive description = (ASN1Primitive) AccessDescription.getObjectAt(1);
                            // The GeneralName tag number is not checked. Whatever implicitly
                            // tagged octets are present are decoded, so a URI location comes back
                            // as its text.
                            String AccessLocation = getStringFromGeneralName(description);
                            if (AccessLocation == null) {
                                impress("JC ToolCertificados :: getOcspUrl >> No se encuentra la Ruta URL en el certificado para obtener una respuesta OCSP");
                                throw new NotGetURLException("No se encuentra la Ruta URL en el certificado para obtener una respuesta OCSP");
                            }
                            impress("JC ToolCertificados :: getOcspUrlCertificado >> Ruta URL de OCSP encontrada: " + AccessLocation);
                            return AccessLocation;
                        }
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        // The message identifies the certificate by its issuer's CN, extracted with getEtiqueta.
        impress("JC ToolCertificados :: getOcspUrlCertificado >> No se encuentra la Ruta URL en el certificado para la extencion: " + extensionURL + " en el certificado:" + getEtiqueta("CN=", certificate.getIssuerDN().getName()));
        throw new NotGetURLException("No se encuentra la Ruta URL en el certificado para la extencion: " + extensionURL + " en el certificado:" + getEtiqueta("CN=", certificate.getIssuerDN().getName()));
    }

    /**
     * Walks the distribution points in order and returns the first uniformResourceIdentifier found
     * in a fullName. Points that use nameRelativeToCRLIssuer are skipped. NotGetURLException is
     * thrown when the extension is absent, when it fails to parse (the IOException is mapped to
     * null), or when no URI exists.
     */
    public String getCRLURL(X509Certificate certificate) throws CertificateParsingException, NotGetURLException {
        impress("JC ToolCertificados :: getCRLURL >> Obteniendo la ruta del servidor para obtener la respuesta de CRL del certificado: " + certificate.getSubjectDN().getName());
        ASN1Primitive obj;
        try {
            obj = getExtensionValue(certificate, Extension.cRLDistributionPoints.getId());
        } catch (IOException e) {
            obj = null;
        }
        if (obj == null) {
            impress("JC ToolCertificados :: getCRLURL >> No se encuentra la Ruta URL en el certificado para obtener una respuesta CRL");
            throw new NotGetURLException("No se encuentra la Ruta URL en el certificado para obtener una respuesta CRL");
        }
        CRLDistPoint dist = CRLDistPoint.getInstance(obj);
        DistributionPoint[] dists = dist.getDistributionPoints();
        for (DistributionPoint p : dists) {
            DistributionPointName distributionPointName = p.getDistributionPoint();
            // Look for URIs in fullName
            if (DistributionPointName.FULL_NAME == distributionPointName.getType()) {
                GeneralNames generalNames = (GeneralNames) distributionPointName.getName();
                GeneralName[] names = generalNames.getNames();
                for (GeneralName name : names) {
                    // Only the first URI of the first fullName point is returned.
                    if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        // A URI GeneralName is an implicitly tagged IA5String, hence getInstance
                        // with explicit set to false.
                        DERIA5String derStr = DERIA5String.getInstance((ASN1TaggedObject) name.toASN1Primitive(), false);
                        impress("JC ToolCertificados :: getCRLURL >> Se obtubo la ruta para obtener la respuesta CRL, la ruta es: " + derStr.getString());
                        return derStr.getString();
                    }
                }
            }
        }
        impress("JC ToolCertificados :: getCRLURL >> No se encuentra la Ruta URL en el certificado para obtener una respuesta CRL");
        throw new NotGetURLException("No se encuentra la Ruta URL en el certificado para obtener una respuesta CRL");
    }

    /**
     * X509Certificate.getExtensionValue returns the DER of an OCTET STRING that wraps extnValue.
     * The first read strips that wrapper and the second parses the actual extension structure.
     * Returns null when the certificate lacks the OID.
     */
    private static ASN1Primitive getExtensionValue(X509Certificate certificate, String oid)
            throws IOException {
        final byte[] bytes = certificate.getExtensionValue(oid);
        if (bytes == null) {
            return null;
        }
        ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(bytes));
        ASN1OctetString octs = (ASN1OctetString) aIn.readObject();
        aIn = new ASN1InputStream(new ByteArrayInputStream(octs.getOctets()));
        return aIn.readObject();
    }

    /**
     * Expects a tagged GeneralName; any other primitive fails the cast with a ClassCastException.
     * ISO-8859-1 maps each byte to exactly one char, so ASCII URIs come through unchanged.
     */
    private static String getStringFromGeneralName(ASN1Primitive names) throws IOException {
        final ASN1TaggedObject taggedObject = (ASN1TaggedObject) names;
        return new String(ASN1OctetString.getInstance(taggedObject, false).getOctets(), "ISO-8859-1");
    }

    /**
     * Each byte becomes two lowercase hex digits plus a space, which is why capacity is three
     * chars per byte. For example, {0x0A, 0xFF} gives "0a ff " with a trailing space. An empty
     * array gives "".
     */
    private static String toHexString(final byte[] bytes) {

        final StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int b : bytes) {
            // The byte arrives sign-extended, so 0xFF would be -1. Masking restores 255, keeping
            // both table indexes within 0 to 15 (255 >> 4 = 15, 255 & 15 = 15).
            b &= 0xff;
            sb.append(HEXDIGITS[b >> 4]);
            sb.append(HEXDIGITS[b & 15]);
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Removes double quotes, splits on commas and uppercases each part, then returns the first
     * part that contains the label, with the label removed. For example, "CN=Demo, O=Test" with
     * "CN=" gives "DEMO". Leading spaces on later parts are kept, and the label must be uppercase
     * to ever match. Null, empty or unmatched input returns "undefinit".
     */
    public String getEtiqueta(String etiqueta, String cadenaBuscar) {
        String dato = "";
        String[] temp = null;

        if (cadenaBuscar != null && !"".equals(cadenaBuscar)) {
            temp = cadenaBuscar.replace("\"", "").split(",");
            for (int i = 0; i < temp.length; i++) {
                dato = temp[i].toUpperCase();
                if (dato.contains(etiqueta)) {
                    dato = dato.replace(etiqueta, "");
                    return dato;
                }
            }
        }
        impress("JC InfoTokenCertificados :: getEtiqueta >> No se pudo obener el SubjectDN del certificado, el certificado es vacio.");
        dato = "undefinit";
        
        return dato;
    }
    
    /**
     * Returns Date.toString() of notAfter, or "undefinit" when the certificate is null.
     */
    public String getFechaExpiracion(X509Certificate certificado) {

        String vence;

        if (null != certificado) {
            vence = certificado.getNotAfter().toString();
            if (null == vence && "".equals(vence)) {
                vence = "undefinit";
            }
        } else {
            vence = "undefinit";
            impress("JC InfoTokenCertificados :: getNombreIssuerDN >> No se pudo obener la fecha del certificado, el certificado es vacio.");
        }

        return vence;
    }
    
    /**
     * Recursively extends tspCertificateChain, which is mutated in place and also returned, one
     * issuer per level. Each level reads the chain URL from authorityInfoAccess, downloads the
     * certificate and appends it only if it differs from the current certificate, is not already
     * in the list, and passes isIssuedBy. Any failure ends the recursion and returns the list as
     * built so far.
     */
    public List<X509Certificate> getChainCertificates(X509Certificate certificate, List<X509Certificate> tspCertificateChain){
        
        String urlSiguiente = "";       
        try {
            // Obtenemos la URL para descargar el certificado siguiente 
            urlSiguiente = getOcspUrl(certificate, Extenciones.URL_Certificates_Chain);
            // Damos formato URL a la cadena de texto
            URL url = new URL(urlSiguiente);
            // Descargamos el certificado
            X509Certificate emisor = getCertificateToURL(url);
            // Solo se acepta el certificado si es el emisor del actual y no se ha visto antes en la cadena
            if (emisor.equals(certificate) || tspCertificateChain.contains(emisor) || !isIssuedBy(certificate, emisor)) {
                impress("JC JCTSPTimeStamService :: getChainTSA >> El certificado descargado no es el emisor del certificado: " + getEtiqueta("CN=", certificate.getSubjectDN().getName()));
                // Rejecting already-listed certificates stops the recursion if downloaded issuers
                // ever point back to an earlier certificate.
                return tspCertificateChain;
            }
            // The issuer is appended before the recursive call, so the next level's contains check
            // already sees it.
            impress("JC JCTSPTimeStamService :: getChainTSA >> Certificado descargado para cadena de certificados: " + getEtiqueta("CN=", emisor.getSubjectDN().getName()));
            // Añadimos el certificado a la lista
            tspCertificateChain.add(emisor);
            // Recursividad para descargar el siguiente certificado mediante el certificado descargado
            return getChainCertificates(emisor, tspCertificateChain);
        } catch (NotGetURLException ex) {
            // Detenemos la recursividad si ya no hay URL del siguiente certificado AKA raiz
            return tspCertificateChain;
        } catch (MalformedURLException ex) {
            // This also covers a certificate without authorityInfoAccess: getOcspUrl returns null
            // and the URL constructor rejects it.
            return tspCertificateChain;
        } catch (IOException ex) {
            return tspCertificateChain;
        } catch (CertificateException ex) {
            return tspCertificateChain;
        }
    }
    
    /**
     * Cheap check first: the certificate's issuer name must equal the candidate's subject name.
     * Then the signature is verified with the candidate's public key. Any verification failure,
     * such as a wrong key or an unsupported algorithm, returns false.
     */
    private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
        if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException ex) {
            return false;
        }
    }
    
    /**
     * Parses the first certificate from the URL's content. The finally block closes the stream
     * whether parsing succeeds or throws. Invalid data makes generateCertificate throw
     * CertificateException.
     */
    public X509Certificate getCertificateToURL(URL urlDescarga) throws MalformedURLException, IOException, CertificateException, NotGetURLException{
        // Creamos un InputStream con el que descargaremos el archivo por la URL
        InputStream stream = urlDescarga.openStream();
        try {
            // Al tipo de dato que tendremos sera un X509
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Generamos el certificado
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(stream);
            // Si el certificado es vacio lanzamos un error
            if(certificate == null){
                throw new NotGetURLException("No se pudo obtener una respuesta correcta del servidor " + urlDescarga);
            }
            return certificate;
        } finally {
            stream.close();
        }
    }
    
    /**
     * The path is resolved by Class.getResource, relative to this class's package unless it starts
     * with "/". The whole resource is read into a byte array, and the stream is closed by
     * try-with-resources.
     */
    public byte[] getResource(String rutaInterna) throws IOException {
            URL url = getClass().getResource(rutaInterna);
            impress("URL para obtener el PDF " + rutaInterna);
            try (InputStream stream = url.openStream()) {
                return IOUtils.toByteArray(stream);
            }
    }
    
    /**
     * Metodo que Imprime los mensajes que se le envian como parametros
     *
     * @param text - Mensaje que se imprimira
     */
    public void impress(String text) {
        // Every message in this class goes through here, so redirecting the output only needs a
        // change in this method.
        System.out.println(text);
    }

}
