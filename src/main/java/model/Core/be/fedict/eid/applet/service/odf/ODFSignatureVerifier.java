package model.Core.be.fedict.eid.applet.service.odf;

import java.io.IOException;
import java.net.URL;

// ESQUELETO: to be replaced.
public class ODFSignatureVerifier {

    public static boolean isODF(URL url) throws IOException {
        throw new UnsupportedOperationException();
    }
}
