import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Hilfen der Tests: freier Port, begrenztes Warten, Zugriff auf die Bestandteile des Fensters.
 */
final class Probe {

    private Probe() {
    }

    /**
     * @return ein gerade freier Port auf diesem Rechner.
     */
    static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Wartet hoechstens 20 s, bis die Bedingung gilt (errorMsg haelt den Server je Fehler 5 s auf).
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Nicht eingetreten: " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Liefert die n-te Komponente des Typs im ContentPane des Fensters, in der Reihenfolge des Hinzufuegens.
     */
    static <T> T part(SimuServer frame, Class<T> type, int n) {
        Component[] all = frame.getContentPane().getComponents();
        return Arrays.stream(all).filter(type::isInstance).map(type::cast).skip(n).findFirst().orElseThrow();
    }

    /**
     * Fuehrt eine Bedienung des Fensters auf dem Event-Thread aus, wie ein Klick es taete.
     */
    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }
}
