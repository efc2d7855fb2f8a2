/*
 * Declares a scratch area used while signing. JCSigner writes the finished zip to the output
 * stream, then reads it back from the input stream to copy it to the output file, so the input
 * must return what was written.
 */
package model.Core.be.fedict.eid.applet.service.signer;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Almacenamiento temporal de los datos y atributos usados durante la firma.
 */
public interface TemporaryDataStorage {

    OutputStream getTempOutputStream();

    InputStream getTempInputStream();

    void setAttribute(String attributeName, Serializable attributeValue);

    Serializable getAttribute(String attributeName);
}
