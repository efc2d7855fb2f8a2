package conexion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.AutoridadCertificadoraSimulada;
import stubs.EntornoSimulado;

public class ToolCertificadosTest {

    private final ToolCertificados tool = new ToolCertificados();

    @Test
    public void etiquetaDelNombre() {
        assertEquals(" DEMO", tool.getEtiqueta("O=", "CN=Sello, O=Demo"));
        assertEquals(" ANA SOTO", tool.getEtiqueta("CN=", "C=CR, CN=\"Ana Soto\""));
        assertEquals("undefinit", tool.getEtiqueta("OU=", "CN=Sello, O=Demo"));
        assertEquals("undefinit", tool.getEtiqueta("CN=", null));
    }

    @Test
    public void urlsDelCertificado() throws Exception {
        AutoridadCertificadoraSimulada autoridad = EntornoSimulado.preparar();
        Map datos = tool.getDatosCertificado(autoridad.getCertificadoFirma());
        assertTrue(datos.get("URL CRL").toString().matches("http://127\\.0\\.0\\.1:\\d+/crl/emisora\\.crl"));
        assertTrue(datos.get("URL OCSP").toString().endsWith("/ocsp"));
        assertTrue(datos.get("URL CA").toString().endsWith("/ca/emisora.cer"));
        // The issuing CA names its issuer but no OCSP responder.
        X509Certificate firma = autoridad.getCertificadoFirma();
        List<X509Certificate> cadena = tool.getChainCertificates(firma, new ArrayList<>(List.of(firma)));
        assertEquals("NO OCSP", tool.getDatosCertificado(cadena.get(1)).get("URL OCSP"));
    }
}
