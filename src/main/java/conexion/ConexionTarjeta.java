package conexion;

import java.io.File;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import model.JC.JCCargarConfiguracion;

import org.apache.commons.io.FilenameUtils;
import org.apache.xml.security.Init;

import util.Mensajes;
import util.RespuestaAcceso;
import util.RespuestaAcceso.TIPO_ERROR;
import util.RutaDriverTarjeta;

/**
 * Opens the smart card, logs into it through a SunPKCS11 provider built from the configured
 * driver, and keeps the loaded KeyStore and card until they are cleared.
 */
public class ConexionTarjeta {

	private KeyStore my_KeyStore;

	private Card ticoTarjeta;

	private final JCCargarConfiguracion configuracion;

	private String my_Driver;

	private ArrayList<InfoTokenCertificados> listaInfoTokenCertificados = null;
        
	private ToolCertificados toolCertificados = null;

	/** Constructor se cargan los objetos iniciales para establecer comunicaciOn con la tarjeta.*/
	public ConexionTarjeta() {
		impress("JC ConexionTarjeta >> Cargando la configuracion inicial para comunicacion con la tarjeta..... ");
		toolCertificados = new ToolCertificados();
		listaInfoTokenCertificados = new ArrayList<>();
		configuracion = new JCCargarConfiguracion();
		// This is set at construction so it is in place before isCarPresente first asks for the
		// default TerminalFactory.
		System.setProperty("sun.security.smartcardio.library",
				configuracion.getDato(JCCargarConfiguracion.DRIVER_TARJETA));
	}

	public ArrayList<InfoTokenCertificados> getListaInfoTokenCertificados() {
		return listaInfoTokenCertificados;
	}

	/**
	 * Carga los certificados una vez establecida la conexion con la tarjeta.
     *
     * @param tipo tipo de certificados a cargar, "FIRMA" para los de firma
     * @param pin clave para comunicarse con la tarjeta, puede ser nulla
     * 
	 * @return RespuestaAcceso con tipo y mensaje.
	 * 
	 * @throws KeyStoreException
	 *             cuando no se puede Cargar el Keystore.
	 */
	public RespuestaAcceso cargarInfotokenExternos(String tipo, String pin) throws KeyStoreException {
		String acceso = null;
		// With no pin the user is prompted; otherwise the given pin is tried once, and its failure
		// response is returned unchanged.
		if (pin == null) {
			acceso = getAcceso();
		} else {
			RespuestaAcceso resGetAccesoPin = getAccesoPin(pin);
			if (!resGetAccesoPin.isResultado()) {
				return resGetAccesoPin;

			}
			acceso = resGetAccesoPin.getMensaje();
		}
		// "KBA" is the failure value from getAcceso; getAccesoPin's message on success is the pin
		// itself.
		if (!"KBA".equals(acceso)) {
			Enumeration<String> aliases = my_KeyStore.aliases();
			ArrayList<X509Certificate> listaCert = new ArrayList<>();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate certificado = (X509Certificate) my_KeyStore.getCertificate(alias);
				if ("FIRMA".equals(tipo)) {
					// Only certificates whose printed key usage is exactly DigitalSignature plus
					// Non_repudiation are kept. Any tipo other than "FIRMA" collects nothing.
					if (certificado.toString().contains("KeyUsage [\n  DigitalSignature\n  Non_repudiation\n]")) {
						listaCert.add(certificado);
					}
				}
			}
			if (!listaCert.isEmpty()) {
				InfoTokenCertificados infoTokenCertificados = new InfoTokenCertificados();
				infoTokenCertificados.setListaCertificados(listaCert);
				listaInfoTokenCertificados.add(infoTokenCertificados);
				// The pin that unlocked the token is stored with its certificates so getKeyPair
				// can be called with it later.
				infoTokenCertificados.setKey(acceso);
			}
		} else {
			return (new RespuestaAcceso(false, "Error al cargar los tokens, pin incorrecto o tarjeta desconectada",
					TIPO_ERROR.INDEFINIDO));
		}
		// The list keeps entries from earlier calls until mLimpiarListaCertificados, so this
		// checks everything loaded so far.
		if (listaInfoTokenCertificados.isEmpty()) {
			impress("JC ConexionTarjeta :: getCertificadosExternos >> No se usan tokens externos");
			return (new RespuestaAcceso(false, "No hay certificados", TIPO_ERROR.NO_HAY_CERTIFICADOS));
		}
		return (new RespuestaAcceso(true, "Certificados cargados correctamente.", null));
	}

	/**
	 * Le mostramos un panel para que el usuario ingrese la clave de la tarjeta.
         * 
	 * @return la clave ingresada cuando el logeo fue exitoso, "KBA" cuando no
	 *         se logro logear.
	 */
	private String getAcceso() {
		impress("JC ConexionTarjeta :: getAcceso >> Intentando logearse al token");
		my_Driver = configuracion.getDato(JCCargarConfiguracion.DRIVER_TARJETA);
		File archivo_driver = new File(my_Driver);
		String ext = FilenameUtils.getExtension(my_Driver);
		// The driver must exist and carry the extension RutaDriverTarjeta expects; otherwise no
		// login is attempted.
		if (archivo_driver.exists() && RutaDriverTarjeta.obtenerExtensionDriverTarjeta().equals(ext)) {
			impress("JC ConexionTarjeta :: getAcceso >> El driver de la tarjeta existe");
			JPasswordField pwd = new JPasswordField(6);
			String pass = "";
			int action;
			int contador = 1;
			while (true) {
				// The card is checked before every prompt, so a removed card ends the loop with
				// "KBA".
				if (isCarPresente() == null) {
					impress("JC ConexionTarjeta :: getAcceso >> Logeo fallido token desconectado ");
					Mensajes.mostrarMensajeError(Mensajes.MENSAJE_ERROR_LEER_TARJETA,
							Mensajes.TITULO_ERROR_LEER_TARJETA, null);
					return "KBA";
				}
				action = JOptionPane.showConfirmDialog(null, pwd, "Ingrese su clave secreta intentos " + contador,
						JOptionPane.OK_CANCEL_OPTION);
				// Closing the dialog counts as the user cancelling.
				if (action == JOptionPane.CLOSED_OPTION || action == JOptionPane.CANCEL_OPTION) {
					break;
				}
				pass = new String(pwd.getPassword());
				char[] passwd = pass.toCharArray();
				boolean isConectado = cargaKeyStore(passwd);
				if (isConectado) {
					return pass;
				}
				impress("JC ConexionTarjeta :: getAcceso >> Intento de logeo fallido, cantidad de intento " + contador);
				if (contador == 3) {
					impress("JC ConexionTarjeta :: getAcceso >> Logeo fallido por que la cantidad de intentos excede de 3");
					return "KBA";
				}

				// The same password field is reused, so it is emptied before the next prompt.
				pwd.setText("");
				contador++;
			}

		} else {
			JOptionPane.showMessageDialog(null,
					"No se encuentra el driver de la tarjeta, indicado en la configuración\n"
							+ "comunique se con los encargados del la tarjeta para ingresar la ruta correcta");
			impress("No se encuentra el driver la tarjeta");
		}
		impress("JC ConexionTarjeta :: getCertificadosInternos >> Legeo cancelado por el usuario ");
		return "KBA";
	}

	/**
	 * Loguea con la clave recibida (pin) y carga el KeyStore.
	 * 
	 * @param pin
	 *            clave o password
	 * @return RespuestaAcceso exitosa con el pin como mensaje cuando el logeo
	 *         fue exitoso, o con el tipo de error cuando no se logro logear.
	 */
	private RespuestaAcceso getAccesoPin(String pin) {

		// This mirrors getAcceso's driver and card checks, but makes a single attempt and reports
		// each failure with its own error type.
		my_Driver = configuracion.getDato(JCCargarConfiguracion.DRIVER_TARJETA);
		File archivo_driver = new File(my_Driver);
		String ext = FilenameUtils.getExtension(my_Driver);
		if (archivo_driver.exists() && RutaDriverTarjeta.obtenerExtensionDriverTarjeta().equals(ext)) {

			if (isCarPresente() != null) {
				char[] passwd = pin.toCharArray();
				boolean isConectado = cargaKeyStore(passwd);
				if (isConectado) {
					return (new RespuestaAcceso(true, pin, null));
				}
				impress("JC ConexionTarjeta :: getAccesoPin >> Intento de logeo fallido");
				return (new RespuestaAcceso(false, "Logueo fallido, pin incorrecto.", TIPO_ERROR.PIN_INCORRECTO));
			}
			return (new RespuestaAcceso(false,
					"Falló al cargar los certificados, la tarjeta no está presente.",
					TIPO_ERROR.TARJETA_DESCONECTADA));
		}
		return (new RespuestaAcceso(false, "El driver de la tarjeta no se encuentra.",
				TIPO_ERROR.DRIVER_TARJETA_NO_ENCONTRADO));
	}

	/**
	 * Carga el KeyStore que está en el dispositivo una vez que se realiza la
	 * conexion con la tarjeta.
	 * 
	 * @param passwd
	 *            la clave del KS, del PIN con que este protegida el KeyStore.
	 */
	private boolean cargaKeyStore(char passwd[]) {
		impress("JC ConexionTarjeta :: cargaKeyStore >> Cargando el Keystore ");
		Provider provider = null;
		try {
			impress("JC ConexionTarjeta :: cargaKeyStore >>Conectando con el driver" + " asepkcs.dll");
			// The fixed name gives every load the same provider name, which is what lets the
			// lookup below find an earlier registration.
			String configName = "name=SunPKCS11-Open\r\n" + "library=" + my_Driver;
			impress("JC ConexionTarjeta :: cargaKeyStore >> Archivo de configuracion cargado: \n" + configName);

			provider = Security.getProvider("SunPKCS11").configure("--" + configName);

			// Security.addProvider ignores a provider whose name is already installed, so the
			// previous one is removed first. Its login is ended too: the driver keeps a login for
			// the whole process, and the new password would not be checked.
			if (Security.getProvider(provider.getName()) != null) {
				((AuthProvider) Security.getProvider(provider.getName())).logout();
				Security.removeProvider(provider.getName());
			}

			Security.addProvider(provider);
			impress(" Provider\n" + provider);

			my_KeyStore = KeyStore.getInstance("PKCS11", provider);
			// Login with the PIN happens here; any failure lands in one of the catches and yields
			// false.
			my_KeyStore.load(null, passwd);

			if (null == my_KeyStore) {
				return false;
			}
			// The XML security library is initialised only after a successful login.
			Init.init();
			impress("JC ConexionTarjeta :: cargaKeyStore >>Se logra establecer conexion con la"
					+ " tarjeta el keystore SunPKCS11 se puede utilizar");
			return true;
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, "Error de lectura de la tarjeta");
			impress("JC ConexionTarjeta :: cargaKeyStore >>Error de lectura de la tarjeta");
			// Each failure clears the KeyStore and unregisters the provider so the next call
			// starts a fresh login instead of reusing a partial one.
			my_KeyStore = null;
			Security.removeProvider(provider.getName());
			provider = null;
			return false;
		} catch (NoSuchAlgorithmException ex) {
			my_KeyStore = null;
			Security.removeProvider(provider.getName());
			provider = null;
			impress("JC ConexionTarjeta :: cargaKeyStore >>Error NoSuchAlgorithmException al "
					+ "querer conectar con la tarjeta");
			return false;
		} catch (CertificateException | LoginException ex) {
			my_KeyStore = null;
			Security.removeProvider(provider.getName());
			provider = null;
			impress("JC ConexionTarjeta :: cargaKeyStore >>Error CertificateException al "
					+ "querer conectar con la tarjeta");
			return false;
		} catch (KeyStoreException ex) {
			my_KeyStore = null;
			Security.removeProvider(provider.getName());
			provider = null;
			JOptionPane.showMessageDialog(null, "No se encuentra el driver de la tarjeta, "
							+ "indicado en la configuraciï¿½n\ncomunique se con los encargados del la tarjeta"
							+ " para ingresar la ruta correcta");
			impress("JC ConexionTarjeta :: cargaKeyStore >>Error KeyStoreException al"
					+ " querer conectar con la tarjeta");
			return false;
		}
	}

	/**
	 * Permite saber si el dispositivo criptografico esta conectado al computador yel dnie introducido correspondiente al usuario.
	 * 
	 * @return . null cuando la tarjeta no esta presente, returna la instancia
	 *         de la tarjeta cuando se conecta exitosamente.
	 */
	public Card isCarPresente() {

		// Once connected, the cached Card is returned without checking the reader again.
		if (ticoTarjeta != null) {
			return ticoTarjeta;
		}

		try {
			impress("JC ConexionTarjeta ::  isCarPresente >> Iniciando conexiOn con tarjeta DNIe");
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = factory.terminals().list();
			boolean isTicoTarjeta = false;
			// The first reader with a card present and a non-empty ATR wins. "*" lets the
			// connection use any protocol.
			for (int i = 0; i < terminals.size() && !isTicoTarjeta; i++) {
				CardTerminal terminal = terminals.get(i);
				if (terminal.isCardPresent()) {
					ticoTarjeta = terminal.connect("*");
					byte[] atrCard = ticoTarjeta.getATR().getBytes();
					if (0 < atrCard.length) {
						isTicoTarjeta = true;
					}
				}
			}

			// If no card qualified, the last card connected is dropped, so the caller only ever
			// gets null or a card with an ATR.
			if (!isTicoTarjeta) {
				ticoTarjeta = null;
			}
		} catch (Exception e) {
			impress("JC ConexionTarjeta ::  isCarPresente >> Error al conectar la tarjeta");
			ticoTarjeta = null;
		}

		impress("JC ConexionTarjeta ::  isCarPresente >> Finalizada conexiï¿½n con tarjeta");
		return ticoTarjeta;
	}

	/**
	 * Metodo que limpia los certificados cargados en memoria, luego del
	 * proceso de firma.
	 */
	public void mLimpiarListaCertificados() {
		impress("JC ConexionTarjeta :: mLimpiarListaCertificados >> Limpiando certificados de memoria...");
		// Clearing empties the same lists that were handed out, so holders of those lists see them
		// emptied. Dropping the KeyStore forces the next load to log in again.
		for (int i = 0; i < listaInfoTokenCertificados.size(); i++) {
			InfoTokenCertificados infoTokenCertificados = listaInfoTokenCertificados.get(i);
			infoTokenCertificados.limpiarLista();
		}
		my_KeyStore = null;
		listaInfoTokenCertificados.clear();
		impress("JC ConexionTarjeta :: mLimpiarListaCertificados >> Memoria liberada.");
	}

	/**
	 * Devuelve la cadena de certificados del certificado del usuario autenticado.
	 * 
	 * @return Lista con X509Certificate, cada elemento de la lista contiene un
	 *         certificado de la cadena de certificados.
	 */
	public List<X509Certificate> getCertificateChain (X509Certificate x509Certificate) throws KeyStoreException {
		// The user's certificate is always the first element; ToolCertificados extends the chain
		// from it.
		List<X509Certificate> chainCertificateJDK = new ArrayList<>();
		chainCertificateJDK.add(x509Certificate);
		chainCertificateJDK = toolCertificados.getChainCertificates(x509Certificate, chainCertificateJDK);
		return (chainCertificateJDK);
	}

	/**
	 * Obtiene el par de llaves, publica y privada, del certificado indicado.
	 * 
	 * @param x509Certificate
	 *            Certificado X509 que encapsulada la llave publica.
	 * @param clave
	 *            clave de la tarjeta, password.
	 * 
	 * @return KeyPair o null, cuando no se puede leer el keyStore
	 *         KeyStoreException, tambien cuando el algoritmo para recuperar
	 *         key NoSuchAlgorithmException o la clave no es la indicada
	 *         UnrecoverableKeyException.
	 */
	public KeyPair getKeyPair(X509Certificate x509Certificate, char[] clave) {
		// This requires a KeyStore already loaded by cargaKeyStore. The public key comes from the
		// certificate, and the private key stays on the token.
		try {
			Key key = my_KeyStore.getKey(my_KeyStore.getCertificateAlias(x509Certificate), clave);
			if (key == null) {
				impress("JC ConexionTarjeta :: getKeyPair >> No se pudo obtener el KeyPair se retorna un null...");
				return null;
			} else {
				return new KeyPair(x509Certificate.getPublicKey(), (PrivateKey) key);
			}
		} catch (KeyStoreException ex) {
			impress("JC ConexionTarjeta :: getKeyPair >> Se puede establecer conexion con el KeyStore, KeyStoreException");
			return null;
		} catch (NoSuchAlgorithmException ex) {
			impress("JC ConexionTarjeta :: getKeyPair >> Error NoSuchAlgorithmException");
			return null;
		} catch (UnrecoverableKeyException ex) {
			impress("JC ConexionTarjeta :: getKeyPair >> Error UnrecoverableKeyException");
			return null;
		}
	}

	private  void impress(String text){

		System.out.println(text);
	}
}
