/*
 * STAND-IN for the smart-card reader (javax.smartcardio, PC/SC). It is a TerminalFactory provider
 * with one reader that holds a card with an ATR, so ConexionTarjeta.isCarPresente finds a card.
 * The card's PKCS#11 token itself is Debian's softhsm2 (see EntornoSimulado). Installed with
 * -Djava.security.properties=stubs/java.security and the system property
 * javax.smartcardio.TerminalFactory.DefaultType=LectorSimulado.
 */
package stubs;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class LectorSimulado extends Provider {

    private static volatile boolean tarjetaPresente = true;

    public LectorSimulado() {
        super("LectorSimulado", "1.0", "Lector de tarjetas simulado");
        put("TerminalFactory.LectorSimulado", Fabrica.class.getName());
    }

    /** Pone o quita la tarjeta del lector. */
    public static void setTarjetaPresente(boolean presente) {
        tarjetaPresente = presente;
    }

    public static class Fabrica extends TerminalFactorySpi {

        public Fabrica(Object parametros) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    // The state argument is ignored, so even CARD_PRESENT lists the reader with no
                    // card in it, whereas javax.smartcardio returns only the terminals in the
                    // given state.
                    return Collections.singletonList(LECTOR);
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // This returns at once without waiting out the timeout, unlike
                    // javax.smartcardio, where the call blocks until a change or the timeout.
                    return false;
                }
            };
        }
    }

    private static final CardTerminal LECTOR = new CardTerminal() {
        @Override
        public String getName() {
            return "Lector simulado 0";
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!tarjetaPresente) {
                throw new CardException("No hay tarjeta en el lector");
            }
            return TARJETA;
        }

        @Override
        public boolean isCardPresent() {
            return tarjetaPresente;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            // This answers at once with the current flag instead of waiting up to the timeout.
            return tarjetaPresente;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return !tarjetaPresente;
        }
    };

    private static final Card TARJETA = new Card() {
        @Override
        public ATR getATR() {
            return new ATR(new byte[]{0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01});
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            throw new UnsupportedOperationException("El lector simulado no intercambia APDU");
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException("El lector simulado no intercambia APDU");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException("El lector simulado no intercambia APDU");
        }

        @Override
        public void disconnect(boolean reset) {
        }
    };
}
