package conexion;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Holds the certificates read from one token together with the pin that unlocked it.
 */
public class InfoTokenCertificados {

	/** Lista de certificados */
	private ArrayList<X509Certificate> listaCertificados;

	/** Tipo de certificados. */
	private String tipoCertificados = "";

	/** Tipo del token que contiene los certificados. */
	private String tipoToken = "";

	/** Clave del token que contiene los certificados. */
	protected String key = "";

	/**
	 * The constructor is package-private, so only classes in conexion create these.
	 */
	InfoTokenCertificados() {
	}

	/**
	 * Obtiene la lista de certificados.
	 * 
	 * @return Lista de certificados.
	 */
	public ArrayList<X509Certificate> getListaCertificados() {
		// This returns the live list, not a copy.
		return listaCertificados;
	}

	/**
	 * Le coloca la lista de certificados
	 * 
	 * @param listaCertificados
	 *            con la que se va ha inicializar.
	 */
	public void setListaCertificados(ArrayList<X509Certificate> listaCertificados) {
		this.listaCertificados = listaCertificados;
	}

	/**
	 * Coloca la clave del token
	 * 
	 * @param key
	 *            para ingresar al dispositivo.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Obtiene la clave para entrar a la tarjeta
	 * 
	 * @return Key para ingresar al token
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Elimina los certificados cargados a memoria
	 */
	void limpiarLista() {
		// The list is null until setListaCertificados is called; clearing it also empties the list
		// the caller passed in.
		listaCertificados.clear();
	}

        public void impres(String text){
            System.out.println(text);
        }
}
