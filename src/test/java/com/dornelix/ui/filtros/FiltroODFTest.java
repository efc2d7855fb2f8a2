package com.dornelix.ui.filtros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FiltroODFTest {

    @Test
    public void extensionEnMinusculasONula() {
        assertEquals("odt", ExtensionesODF.obtenerExtension(new File("/tmp/Informe.v2.ODT")));
        assertNull(ExtensionesODF.obtenerExtension(new File("/tmp/Informe")));
        assertNull(ExtensionesODF.obtenerExtension(new File("/tmp/Informe.")));
    }

    @Test
    public void soloDocumentosODFYCarpetas() {
        FiltroODF filtro = new FiltroODF();
        assertTrue(filtro.accept(new File(System.getProperty("java.io.tmpdir"))));
        assertTrue(filtro.accept(new File("/tmp/hoja.ods")));
        assertTrue(filtro.accept(new File("/tmp/dibujo.ODG")));
        assertFalse(filtro.accept(new File("/tmp/carta.pdf")));
        assertFalse(filtro.accept(new File("/tmp/sin_extension")));
    }
}
