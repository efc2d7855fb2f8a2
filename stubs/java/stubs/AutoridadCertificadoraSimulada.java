/*
 * STAND-IN for the certificate authority's servers that the program talks to: the issuer
 * certificates named in each certificate's Authority Information Access, the CRL at each
 * distribution point, the OCSP responder and the RFC 3161 time-stamp server (TSA_SERVER). It runs
 * over HTTP on 127.0.0.1 and does the real work with BouncyCastle: a root CA and an issuing CA, a
 * time-stamp authority, and the card's certificates (two for signing, one of them revoked, and one
 * for authentication). CRLs, OCSP answers and time-stamps are made and signed on each request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class AutoridadCertificadoraSimulada {

    private static final long DIA = 24L * 60 * 60 * 1000;
    /** The stand-in TSA's own policy, used when a request names none. */
    private static final ASN1ObjectIdentifier POLITICA_TSA = new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1.1");

    private final SecureRandom azar = new SecureRandom();
    private final HttpServer servidor;
    private final String base;
    private final DigestCalculatorProvider digestos;

    private final KeyPair llavesRaiz;
    private final X509Certificate raiz;
    private final KeyPair llavesEmisora;
    private final X509Certificate emisora;
    private final KeyPair llavesTsa;
    private final X509Certificate tsa;
    private final Map<X509Certificate, PrivateKey> llavesTarjeta = new HashMap<>();
    private final X509Certificate firma;
    private final X509Certificate revocado;
    private final X509Certificate autenticacion;
    /** Serial numbers revoked by the issuing CA, with their revocation date. */
    private final Map<BigInteger, Date> revocados = new ConcurrentHashMap<>();
    private BigInteger numeroSello = BigInteger.ONE;

    public AutoridadCertificadoraSimulada() throws Exception {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        digestos = new JcaDigestCalculatorProviderBuilder().build();

        llavesRaiz = nuevasLlaves();
        raiz = emitir("C=CR,O=Autoridad Simulada,CN=CA RAIZ SIMULADA", llavesRaiz, null, null, true, null, null);
        llavesEmisora = nuevasLlaves();
        emisora = emitir("C=CR,O=Autoridad Simulada,CN=CA EMISORA SIMULADA", llavesEmisora, raiz, llavesRaiz, true,
                "raiz", null);
        llavesTsa = nuevasLlaves();
        tsa = emitir("C=CR,O=Autoridad Simulada,CN=SELLO DE TIEMPO SIMULADO", llavesTsa, emisora, llavesEmisora,
                false, "emisora", new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        firma = emitirTarjeta("C=CR,SERIALNUMBER=CPF-01-1111-1111,CN=ANA SOTO VARGAS (FIRMA)",
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        revocado = emitirTarjeta("C=CR,SERIALNUMBER=CPF-02-2222-2222,CN=LUIS MORA ROJAS (FIRMA)",
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
        autenticacion = emitirTarjeta("C=CR,SERIALNUMBER=CPF-01-1111-1111,CN=ANA SOTO VARGAS (AUTENTICACION)",
                KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
        revocados.put(revocado.getSerialNumber(), new Date(System.currentTimeMillis() - 60_000));

        servidor.createContext("/ca/raiz.cer", ex -> responder(ex, "application/pkix-cert", raiz::getEncoded));
        servidor.createContext("/ca/emisora.cer", ex -> responder(ex, "application/pkix-cert", emisora::getEncoded));
        servidor.createContext("/crl/raiz.crl", ex -> responder(ex, "application/pkix-crl", () -> crl(raiz, llavesRaiz)));
        servidor.createContext("/crl/emisora.crl", ex -> responder(ex, "application/pkix-crl", () -> crl(emisora, llavesEmisora)));
        // Only a request in the POST body is read here. An RFC 6960 responder also takes requests
        // by GET, base64-encoded in the URL; such a call reaches this context with an empty body
        // and fails.
        servidor.createContext("/ocsp", ex -> responder(ex, "application/ocsp-response", () -> ocsp(ex.getRequestBody().readAllBytes())));
        servidor.createContext("/tsa", ex -> responder(ex, "application/timestamp-reply", () -> sello(ex.getRequestBody().readAllBytes())));
        // The HTTP dispatcher thread takes the daemon flag of the thread that starts it, so the
        // stand-in ends with the program.
        Thread arranque = new Thread(servidor::start);
        arranque.setDaemon(true);
        arranque.start();
        arranque.join();
    }

    public String getUrlTsa() {
        return base + "/tsa";
    }

    public X509Certificate getCertificadoFirma() {
        return firma;
    }

    public X509Certificate getCertificadoRevocado() {
        return revocado;
    }

    public X509Certificate getCertificadoAutenticacion() {
        return autenticacion;
    }

    /** Revokes the time-stamp authority's certificate, or takes the revocation back; for the tests. */
    public void revocarTsa(boolean revocada) {
        if (revocada) {
            revocados.put(tsa.getSerialNumber(), new Date());
        } else {
            revocados.remove(tsa.getSerialNumber());
        }
    }

    /** The private keys of the card's certificates, for the token. */
    Map<X509Certificate, PrivateKey> getLlavesTarjeta() {
        return llavesTarjeta;
    }

    private KeyPair nuevasLlaves() throws Exception {
        KeyPairGenerator generador = KeyPairGenerator.getInstance("RSA");
        generador.initialize(2048, azar);
        return generador.generateKeyPair();
    }

    private X509Certificate emitirTarjeta(String sujeto, int usos) throws Exception {
        KeyPair llaves = nuevasLlaves();
        X509Certificate certificado = emitir(sujeto, llaves, emisora, llavesEmisora, false, "emisora", new KeyUsage(usos));
        llavesTarjeta.put(certificado, llaves.getPrivate());
        return certificado;
    }

    /**
     * Issues a certificate. Without an issuer it is self-signed (the root). nombreEmisor names the
     * issuer's certificate and CRL on this server; a certificate issued by the issuing CA also
     * carries the OCSP URL.
     */
    private X509Certificate emitir(String sujeto, KeyPair llaves, X509Certificate emisor, KeyPair llavesEmisor,
            boolean esCA, String nombreEmisor, KeyUsage usos) throws Exception {
        X500Name nombreSujeto = new X500Name(sujeto);
        X500Name nombreEmisorDN = emisor == null ? nombreSujeto
                : new JcaX509CertificateHolder(emisor).getSubject();
        long ahora = System.currentTimeMillis();
        JcaX509v3CertificateBuilder constructor = new JcaX509v3CertificateBuilder(nombreEmisorDN,
                new BigInteger(63, azar), new Date(ahora - DIA), new Date(ahora + 365 * DIA), nombreSujeto,
                llaves.getPublic());
        constructor.addExtension(Extension.basicConstraints, true, new BasicConstraints(esCA));
        constructor.addExtension(Extension.keyUsage, true,
                esCA ? new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign) : usos);
        if (nombreEmisor != null) {
            GeneralName urlCrl = new GeneralName(GeneralName.uniformResourceIdentifier, base + "/crl/" + nombreEmisor + ".crl");
            constructor.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                new DistributionPoint(new DistributionPointName(new GeneralNames(urlCrl)), null, null)}));
            AccessDescription emisorUrl = new AccessDescription(AccessDescription.id_ad_caIssuers,
                    new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ca/" + nombreEmisor + ".cer"));
            AccessDescription ocspUrl = new AccessDescription(AccessDescription.id_ad_ocsp,
                    new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp"));
            constructor.addExtension(Extension.authorityInfoAccess, false, esCA
                    ? new AuthorityInformationAccess(emisorUrl)
                    : new AuthorityInformationAccess(new AccessDescription[]{emisorUrl, ocspUrl}));
        }
        if (sujeto.contains("CN=SELLO")) {
            constructor.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        PrivateKey llaveFirma = llavesEmisor == null ? llaves.getPrivate() : llavesEmisor.getPrivate();
        return new JcaX509CertificateConverter().getCertificate(constructor.build(firmante(llaveFirma)));
    }

    private ContentSigner firmante(PrivateKey llave) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(llave);
    }

    /** A fresh CRL of the given CA; the issuing CA's lists the revoked certificates. */
    private byte[] crl(X509Certificate ca, KeyPair llaves) throws Exception {
        Date ahora = new Date();
        X509v2CRLBuilder constructor = new X509v2CRLBuilder(new JcaX509CertificateHolder(ca).getSubject(), ahora);
        constructor.setNextUpdate(new Date(ahora.getTime() + DIA));
        if (ca == emisora) {
            for (Map.Entry<BigInteger, Date> revocacion : revocados.entrySet()) {
                constructor.addCRLEntry(revocacion.getKey(), revocacion.getValue(), CRLReason.keyCompromise);
            }
        }
        return constructor.build(firmante(llaves.getPrivate())).getEncoded();
    }

    /** Answers each certificate asked about from the issuing CA's own records. */
    private byte[] ocsp(byte[] peticion) throws Exception {
        OCSPReq solicitud = new OCSPReq(peticion);
        X509CertificateHolder emisor = new JcaX509CertificateHolder(emisora);
        BasicOCSPRespBuilder respuesta = new BasicOCSPRespBuilder(
                new RespID(emisor.getSubjectPublicKeyInfo(), digestos.get(CertificateID.HASH_SHA1)));
        for (Req consulta : solicitud.getRequestList()) {
            CertificateID id = consulta.getCertID();
            CertificateStatus estado;
            if (!id.matchesIssuer(emisor, digestos) || !emitido(id.getSerialNumber())) {
                estado = new UnknownStatus();
            } else if (revocados.containsKey(id.getSerialNumber())) {
                estado = new RevokedStatus(revocados.get(id.getSerialNumber()), CRLReason.keyCompromise);
            } else {
                estado = CertificateStatus.GOOD;
            }
            respuesta.addResponse(id, estado);
        }
        Extension nonce = solicitud.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            respuesta.setResponseExtensions(new org.bouncycastle.asn1.x509.Extensions(nonce));
        }
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, respuesta.build(
                firmante(llavesEmisora.getPrivate()), new X509CertificateHolder[]{emisor}, new Date())).getEncoded();
    }

    private boolean emitido(BigInteger serie) {
        if (tsa.getSerialNumber().equals(serie)) {
            return true;
        }
        for (X509Certificate certificado : llavesTarjeta.keySet()) {
            if (certificado.getSerialNumber().equals(serie)) {
                return true;
            }
        }
        return false;
    }

    /** An RFC 3161 time-stamp over the request's imprint, signed by the time-stamp authority. */
    private synchronized byte[] sello(byte[] peticion) throws Exception {
        TimeStampRequest solicitud = new TimeStampRequest(peticion);
        TimeStampTokenGenerator generador = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", llavesTsa.getPrivate(), tsa),
                digestos.get(CertificateID.HASH_SHA1),
                POLITICA_TSA);
        generador.addCertificates(new JcaCertStore(List.of(tsa)));
        numeroSello = numeroSello.add(BigInteger.ONE);
        return new TimeStampResponseGenerator(generador, TSPAlgorithms.ALLOWED)
                .generate(solicitud, numeroSello, new Date()).getEncoded();
    }

    private interface Contenido {

        byte[] crear() throws Exception;
    }

    private static void responder(HttpExchange intercambio, String tipo, Contenido contenido) throws IOException {
        try {
            byte[] datos = contenido.crear();
            intercambio.getResponseHeaders().set("Content-Type", tipo);
            intercambio.sendResponseHeaders(200, datos.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(datos);
            }
        } catch (Exception ex) {
            System.out.println("AutoridadCertificadoraSimulada >> " + ex);
            // Any exception in building an answer, such as an OCSP request that cannot be parsed,
            // gives HTTP 500 with no body. An RFC 6960 responder would instead send an OCSP
            // response whose status is malformedRequest or internalError.
            intercambio.sendResponseHeaders(500, -1);
        } finally {
            intercambio.close();
        }
    }
}
