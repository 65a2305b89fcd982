/*
 * Runs the program's main with a free port and the debug argument on a separate thread, and waits
 * until the window exists and the error label shows "Error: Stau am Ende". It then checks that
 * main has returned on its own. Last, it compares the window size, global time, streets,
 * crossings, vehicle names and vehicle points with fixed expected values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Set;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Startet das Programm wie <code>java SimuServer PORT debug</code> im Projektverzeichnis; laeuft in eigener JVM.
 */
class DebugReplayTest {

    @Test
    void debugStartReplaysSimuBigDat() throws Exception {
        String port = Integer.toString(Probe.freePort());
        // main runs on its own thread so the test can poll the window meanwhile; the later join
        // shows it returns without any client connecting.
        Thread program = new Thread(() -> SimuServer.main(new String[] {port, "debug"}));
        program.start();
        // simServer is a static field filled once the window exists; reading it earlier would give
        // null.
        Probe.waitFor("Fenster", () -> MainServer.simServer != null);
        SimuServer frame = MainServer.simServer;
        // Index 2 among the window's labels is the error line, the same index SimuServerTest uses
        // for error messages.
        JLabel error = Probe.part(frame, JLabel.class, 2);
        Probe.waitFor("msg der Datei", () -> error.getText().equals("Error: Stau am Ende"));
        // Waits at most 20 s; if main is still running then, the assertion fails instead of the
        // test hanging.
        program.join(20000);
        assertFalse(program.isAlive());

        // Same size SimuServerTest expects at 80% zoom after init 640 480: 640 * 0.8 + 162 = 674
        // and 480 * 0.8 + 57 = 441.
        assertEquals(new Dimension(674, 441), frame.getSize());
        assertEquals(" Globalezeit: 5.0", Probe.part(frame, JLabel.class, 1).getText());
        assertEquals(Set.of("A1", "A2", "B1", "B2", "C1", "C2"), Street.allStreets.keySet());
        assertEquals(2, SimulationBoard.arlCrossings.size());
        assertEquals("Auto1 Auto2 Bus1 Bus2", String.join(" ", SimulationBoard.getNameList()));
        // A1 bei 0.8: 120 Pixel auf dem senkrechten Abschnitt, 7 Pixel daneben, Punkt (10) zentriert
        assertEquals(new Point(288, 315), MainServer.simBoard.getVehicle(0).pXY);
        // The second vehicle exists but no point was computed for it.
        assertNull(MainServer.simBoard.getVehicle(1).pXY);
        assertEquals(new Point(303, 236), MainServer.simBoard.getVehicle(2).pXY);
        assertEquals(new Point(289, 166), MainServer.simBoard.getVehicle(3).pXY);
    }
}
