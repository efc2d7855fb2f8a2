package model.Core.be.fedict.eid.dss.document.odf;

import java.util.List;

import model.JC.JCSignatureInfo;

// ESQUELETO: to be replaced.
public class ODFDSSDocumentService {

    public List<JCSignatureInfo> verifySignatures(byte[] document, JCSignatureInfo signatureInfo) throws Exception {
        throw new UnsupportedOperationException();
    }
}
