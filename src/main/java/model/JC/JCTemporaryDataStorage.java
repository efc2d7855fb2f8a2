/*
 * Keeps signing data in memory. Bytes written to the shared output stream can later be read back
 * as a snapshot, and named Serializable attributes live in a map for as long as the instance does.
 */
package model.JC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import model.Core.be.fedict.eid.applet.service.signer.TemporaryDataStorage;

/**
 * Almacenamiento temporal en memoria de los datos y atributos usados durante la firma.
 */
public class JCTemporaryDataStorage implements TemporaryDataStorage {

    /**
     * Grows with every write and is never reset, so repeated writes append to what is already
     * there.
     */
    private ByteArrayOutputStream outputStream;
    private Map<String, Serializable> attributes;

    public JCTemporaryDataStorage() {

        this.outputStream = new ByteArrayOutputStream();
        this.attributes = new HashMap<String, Serializable>();
    }

    @Override
    public InputStream getTempInputStream() {
        // toByteArray copies the buffer, so the returned stream sees only the bytes written before
        // this call.
        return new ByteArrayInputStream(this.outputStream.toByteArray());
    }

    @Override
    public OutputStream getTempOutputStream() {
        return this.outputStream;
    }

    @Override
    public Serializable getAttribute(String attributeName) {
        return this.attributes.get(attributeName);
    }

    @Override
    public void setAttribute(String attributeName, Serializable attributeValue) {

        this.attributes.put(attributeName, attributeValue);
    }
}
