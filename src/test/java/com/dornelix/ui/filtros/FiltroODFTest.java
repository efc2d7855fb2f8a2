/*
 * Checks that FiltroODF accepts directories and ODF files by extension in any letter case, and
 * rejects other extensions and names without one; none of these paths is created.
 */
package com.dornelix.ui.filtros;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class FiltroODFTest {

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
