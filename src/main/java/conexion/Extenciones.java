package conexion;

/**
 * Clase creada solo para definir constantes de las extensiones.
 * 
 */
public class Extenciones {

	/**
	 * These are OIDs in dotted form; URL_Certificates_Chain and CHAIN_URL hold the same value.
	 */
	public static String OCSPURLExt = "1.3.6.1.5.5.7.1.1";
	public static String URL_Certificates_Chain = "1.3.6.1.5.5.7.48.2";
	public static String OCSPURL = "1.3.6.1.5.5.7.48.1";
	public static String CRLURLExt = "2.5.29.31"; // OID extension CRL URL
	public static String CHAIN_URL = "1.3.6.1.5.5.7.48.2";

}
