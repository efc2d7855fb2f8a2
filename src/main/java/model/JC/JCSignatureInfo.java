/*
 * Holds the details of one signature (signer certificate, time strings, role, certificate chain,
 * CRLs and OCSP responses) and turns them into short Spanish status messages. The default
 * constructor starts with empty lists. cargarRevocationData then fills the CRL list by downloading
 * one CRL per chain certificate through JCDataCRL, and getCrls and getCrlCertificate read that
 * list. getOcspResponses reads only the responses supplied through the constructor or
 * setOcspResponses. Name, identification and issuer values are taken from certificate DNs through
 * ToolCertificados, so signer must be set before those getters run.
 */
package model.JC;

import conexion.ToolCertificados;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.Core.be.fedict.eid.dss.spi.utils.exception.NotGetURLException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.w3c.dom.Element;

public class JCSignatureInfo {

    private static final long serialVersionUID = 1L;
    private X509Certificate signer;
    /**
     * Time strings stay "INDEFINIDO" until a constructor or setter replaces them.
     */
    private String fechaTimeStamp = "INDEFINIDO";
    private String fechaFirmaPC = "INDEFINIDO";
    private String role = "INDEFINIDO";
    /**
     * ToolCertificados instance used to extract DN fields and CRL URLs; both constructors create
     * it.
     */
    private ToolCertificados tool;

    private List<X509Certificate> chain;
    private String nacionalidad;
    private String issuedDN;
    private List<X509CRL> crls;
    private List<OCSPResp> ocspResponses;
    private boolean isValida;

    private Element signatureElement;

    /**
     * Takes the lists as given, so crls must be mutable and non-null if cargarRevocationData is
     * called later, since cargarCRLs adds to it.
     */
    public JCSignatureInfo(X509Certificate signer, String fechaTimeStamp, String fechaFirmaPC, String role, List<X509Certificate> chain, List<X509CRL> crls, List<OCSPResp> ocspResponses) {
        this.signer = signer;
        this.fechaTimeStamp = fechaTimeStamp;
        this.fechaFirmaPC = fechaFirmaPC;
        this.role = role;
        this.chain = chain;
        this.crls = crls;
        this.ocspResponses = ocspResponses;
        this.tool = new ToolCertificados();
    }

    /**
     * Empty lists here let getCrls, getOcspResponses and cargarRevocationData run before any
     * setter without meeting a null list.
     */
    public JCSignatureInfo() {
        this.tool = new ToolCertificados();
        this.crls = new ArrayList<>();
        this.ocspResponses = new ArrayList<>();
        this.chain = new ArrayList<>();
    }

    public boolean isIsValida() {
        return isValida;
    }

    public void setIsValida(boolean isValida) {
        this.isValida = isValida;
    }

    public X509Certificate getSigner() {
        return signer;
    }

    public void setSigner(X509Certificate signer) {
        this.signer = signer;
    }

    public void setSigningTime(String fechaTimeStamp) {
        this.fechaTimeStamp = fechaTimeStamp;
    }

    public String getSigningTimeStamp() {
        return fechaTimeStamp;
    }

    public String getFechaFirmaPC() {
        return fechaFirmaPC;
    }

    public void setFechaFirmaPC(String fechaFirmaPC) {
        this.fechaFirmaPC = fechaFirmaPC;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }

    /**
     * Passes the "SERIALNUMBER=" prefix and the subject DN to tool.getEtiqueta; a null signer
     * makes this throw NullPointerException.
     */
    public String getIdentificacion() {
        return tool.getEtiqueta("SERIALNUMBER=", signer.getSubjectDN().getName());
    }

    public String getNombre() {
        return tool.getEtiqueta("CN=", signer.getSubjectDN().getName());
    }

    public List<X509Certificate> getChain() {
        return this.chain;
    }

    public void setChain(List<X509Certificate> chain) {
        this.chain = chain;
    }

    /**
     * Recomputes issuedDN on every call from the issuer DN rather than returning a stored value.
     */
    public String getIssuedDN() {
        issuedDN = tool.getEtiqueta("CN=", signer.getIssuerDN().getName());
        return issuedDN;
    }

// traemos todas las list<> de CRL
    public String getCrls() {
        // Checks every chain certificate against every CRL. It returns at the first revoked entry
        // with that certificate's CN; otherwise any non-revoked check leaves "Certificados
        // válidos.", and an empty chain or CRL list keeps "Indefinido". Example: a two-certificate
        // chain and one CRL that lists neither gives "Certificados válidos.".
        String mensaje = "Indefinido";
        for (X509Certificate x509Certificate : chain) {
            for (X509CRL crl : crls) {
                X509CRLEntry dato = crl.getRevokedCertificate(x509Certificate);
                if (dato != null) {
                    mensaje = "Revocación encontrada: " + tool.getEtiqueta("CN=", x509Certificate.getSubjectDN().getName());
                    return mensaje;
                } else {
                    mensaje = "Certificados válidos.";
                }
            }
        }
        return mensaje;
    }

    /**
     * Returns true as soon as any CRL lists the certificate, printing its revocation date; returns
     * false if the CRLs were searched and none lists it.
     */
    public boolean getCrlCertificate(X509Certificate certificate) {
        if (!crls.isEmpty()) {
            for (X509CRL crl : crls) {
                X509CRLEntry dato = crl.getRevokedCertificate(certificate);
                if (dato != null) {
                    Date fechaRevocacion = dato.getRevocationDate();
                    impress("Certificados revocado en " + fechaRevocacion);
                    return true;
                }//Fin if dato
            }//Fin for crls
            return false;
        } else {
            return true;
        }

    }

    public void setCrls(List<X509CRL> crls) {
        this.crls = crls;
    }

    /**
     * Walks every single response inside each successful OCSP reply, and keeps "Indefinido" when
     * there is none. Example: entries GOOD then UNKNOWN end with "Estado de certificado
     * indefinido", while a REVOKED entry anywhere returns "Certificado revocado".
     */
    public String getOcspResponses() throws OCSPException {
        String mensaje = "Indefinido";
        for (OCSPResp ocspResp : ocspResponses) {
            // Responses with any status other than SUCCESSFUL are skipped. getResponseObject can
            // throw OCSPException, which is passed to the caller.
            if (ocspResp.getStatus() == OCSPResp.SUCCESSFUL) {
                BasicOCSPResp brep = (BasicOCSPResp) ocspResp.getResponseObject();
                for (SingleResp sResp : brep.getResponses()) {
                    Object stat = sResp.getCertStatus();
                    // GOOD is compared by reference because it is a constant, not a status class.
                    // A revoked entry ends the search; otherwise the last one examined decides
                    // the result.
                    if (stat == CertificateStatus.GOOD) {
                        mensaje = "Certificado valido.";
                    } else if (stat instanceof RevokedStatus) {
                        mensaje = "Certificado revocado";
                        return mensaje;
                    } else if (stat instanceof UnknownStatus) {
                        mensaje = "Estado de certificado indefinido";
                    }
                }
            }
        }
        return mensaje;
    }

    public void setOcspResponses(List<OCSPResp> ocspResponses) {
        this.ocspResponses = ocspResponses;
    }

    public Element getSignatureElement() {
        return signatureElement;
    }

    public void setSignatureElement(Element signatureElement) {
        this.signatureElement = signatureElement;
    }

    /**
     * Aqui se extraen las CRL
     */
    public void cargarRevocationData() {

        impress("JC JCSignatureInfo :: getRevocationData>> Descargando los revocationData");
        // Each of the four exception types is printed and swallowed, so the caller gets no signal
        // of a failure; CRLs added before it stay in the list and later chain certificates are not
        // tried.
        try {
            cargarCRLs(this.getChain());
        } catch (MalformedURLException ex) {
            impress("JC JCSignatureInfo :: cargarRevocationData >> Error URL mal formada MalformedURLException " + ex.getMessage());
        } catch (CertificateException ex) {
            impress("JC JCSignatureInfo :: cargarRevocationData >> Error CertificateException " + ex.getMessage());
        } catch (CRLException ex) {
            impress("JC JCSignatureInfo :: cargarRevocationData >> Error CRLException " + ex.getMessage());
        } catch (IOException ex) {
            impress("JC JCSignatureInfo :: cargarRevocationData >> Error IOException " + ex.getMessage());
        }
    }//Fin método cargarRevocationData

    /**
     * Permite cargar las respectivas CRL de una cadena dada.
     *
     * @param certificateChain
     * @throws IOException
     * @throws MalformedURLException
     * @throws CertificateException
     * @throws CRLException
     */
    private void cargarCRLs(List<X509Certificate> certificateChain) throws IOException, MalformedURLException, CertificateException, CRLException {
        impress("JC JCSignatureInfo :: cargarCRLs>> Descargando CRL's");
        JCDataCRL jcdcrl = null;
        // One CRL per chain certificate is appended in chain order to crls, which is not cleared
        // first, so a second call appends again.
        for (X509Certificate x509Certificate : certificateChain) {
            try {
                String crlLocation = tool.getCRLURL(x509Certificate);
                impress("URL Location: " + crlLocation);
                jcdcrl = new JCDataCRL(crlLocation);
                X509CRL crl = jcdcrl.downloadCRL();
                crls.add(crl);
            } catch (NotGetURLException ex) {
                impress("JC JCSignatureInfo :: cargarCRLs>> No se puede obtener las respectivas URL de\n"
                        + x509Certificate.getSubjectDN().getName()+"\n"+ ex.getMessage());
            }
        }
    }//Fin método cargarCRLs

    private void impress(String text) {
        System.out.println(text);
    }
}//End class JCSignatureInfo
