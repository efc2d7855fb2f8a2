/*
 * Pins getEtiqueta: it returns the value after the given key, upper-cased, without quotes and led
 * by a space; a missing key or a null name gives "undefinit".
 */
package conexion;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ToolCertificadosTest {

    private final ToolCertificados tool = new ToolCertificados();

    @Test
    public void etiquetaDelNombre() {
        assertEquals(" DEMO", tool.getEtiqueta("O=", "CN=Sello, O=Demo"));
        assertEquals(" ANA SOTO", tool.getEtiqueta("CN=", "C=CR, CN=\"Ana Soto\""));
        assertEquals("undefinit", tool.getEtiqueta("OU=", "CN=Sello, O=Demo"));
        assertEquals("undefinit", tool.getEtiqueta("CN=", null));
    }
}
