/*
 * Starts the program once as main on a free port, then drives it as a socket client with
 * '#'-terminated commands. The tests share that one connection, window and static board state, so
 * each test relies on the state the previous one left. sync sends a distinct time command and
 * waits until the time label shows that value, so everything sent before it has been handled.
 * Results are read from the window's components, the static Street and SimulationBoard state and,
 * for drawing, screen pixels via Robot.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Startet das Programm wie main und steuert es als Client ueber den Socket. Die Tests bauen aufeinander auf.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimuServerTest {

    private static int port;
    private static Socket client;
    private static SimuServer frame;
    private static Robot robot;
    /**
     * Grows with each sync, so each marker time differs from the one shown before and the wait
     * cannot match stale label text.
     */
    private static int syncCount = 0;

    @BeforeAll
    static void startProgram() throws Exception {
        port = Probe.freePort();
        // Without debug, main returns after the window is set up and the server listens, so the
        // client can connect right after.
        SimuServer.main(new String[] {Integer.toString(port)});
        frame = MainServer.simServer;
        client = new Socket("127.0.0.1", port);
        robot = new Robot();
    }

    private static void send(String commands) throws Exception {
        // Commands go out as ISO-8859-1 bytes; several may share one write, each ended by '#'.
        client.getOutputStream().write(commands.getBytes(StandardCharsets.ISO_8859_1));
        client.getOutputStream().flush();
    }

    /** Wartet, bis alle zuvor gesendeten Befehle abgearbeitet sind: Befehle laufen der Reihe nach. */
    private static void sync() throws Exception {
        syncCount++;
        send("time " + syncCount + "#");
        Probe.waitFor("Zeit " + syncCount, () -> label(1).getText().equals(" Globalezeit: " + syncCount + ".0"));
    }

    /** 0: Serverstatus, 1: globale Zeit, 2: Fehlermeldung. */
    private static JLabel label(int n) {
        return Probe.part(frame, JLabel.class, n);
    }

    private static void waitForError(String text) throws Exception {
        // Also requires the label to be opaque, the state in which it shows its red background for
        // an error.
        Probe.waitFor(text, () -> label(2).getText().equals("Error: " + text) && label(2).isOpaque());
    }

    private static JList<?> vehicleList() {
        return (JList<?>) Probe.part(frame, JScrollPane.class, 0).getViewport().getView();
    }

    private static List<Object> listedNames() {
        ListModel<?> model = vehicleList().getModel();
        Object[] names = new Object[model.getSize()];
        for (int i = 0; i < names.length; i++) {
            names[i] = model.getElementAt(i);
        }
        // List.of rejects null elements, so a null entry in the list model would throw here.
        return List.of(names);
    }

    private static String vehicleInfo() {
        return Probe.part(frame, JTextArea.class, 0).getText();
    }

    /** Farbe auf dem Bildschirm 3 Pixel innerhalb der linken oberen Ecke des gezeichneten Fahrzeugs (6 bis 15 Pixel gross). */
    private static Color onScreen(Vehicle v, double zoom) {
        Point board = MainServer.simBoard.getLocationOnScreen();
        // Scales the vehicle's board point by the zoom and adds the board's screen origin; at 0.8
        // a point (294, 202) is probed at 235 + 3, 161 + 3 past the origin.
        return robot.getPixelColor(board.x + (int) (v.pXY.x * zoom) + 3, board.y + (int) (v.pXY.y * zoom) + 3);
    }

    @Test
    @Order(1)
    void initSizesWindowAndRejectsBadSize() throws Exception {
        // Width 50 lies below the allowed 100, so the window keeps its starting 600 x 600.
        send("init 50 480#");
        waitForError("Unzulaessiger Wert fuer Fenstergroesse (erlaubt [100,3000]).");
        assertEquals(Color.RED, label(2).getBackground());
        assertEquals(new Dimension(600, 600), frame.getSize());
        send("init 640 480#");
        // 640 x 480 at the starting 80% zoom gives 512 + 162 by 384 + 57.
        Probe.waitFor("674 x 441", () -> frame.getSize().equals(new Dimension(674, 441)));
    }

    @Test
    @Order(2)
    void crossingAndStreetInBothDirections() throws Exception {
        // street takes two names, a length, a point count and that many x y pairs; the second name
        // gets the same points in reverse order.
        send("crossing 300 200#street A1 A2 500 3 100 200 300 200 300 400#");
        sync();
        assertEquals(List.of(new Point(300, 200)), SimulationBoard.arlCrossings);
        assertArrayEquals(new int[] {100, 300, 300}, Street.getStreet("A1").getX());
        assertArrayEquals(new int[] {200, 200, 400}, Street.getStreet("A1").getY());
        assertArrayEquals(new int[] {300, 300, 100}, Street.getStreet("A2").getX());
        assertArrayEquals(new int[] {400, 200, 200}, Street.getStreet("A2").getY());

        // Ohne Namen: Fehlermeldungen, der Server liest weiter
        send("street#");
        // A street command without fields reports a length of -1.
        waitForError("Weglaenge -1 ausserhalb des Bereichs [0,10000].");
        sync();
    }

    @Test
    @Order(3)
    void carsAndBusesArePlacedAndMoveOnlyForward() throws Exception {
        // The last two commands repeat Auto1 and Auto2 on the same street: Auto1 moves ahead from
        // 0.25 to 0.5, Auto2 would go back from 0.1 to 0.05.
        send("sc Auto1 A1 0.25 50 38#sb Bus1 A2 0.75 30#sc Auto2 A1 0.1 40 20#"
                + "sc Auto1 A1 0.5 60 37#sc Auto2 A1 0.05 70 19#");
        sync();
        assertEquals(List.of("Auto1", "Bus1", "Auto2"), listedNames());
        Vehicle auto1 = MainServer.simBoard.getVehicle(0);
        Vehicle bus1 = MainServer.simBoard.getVehicle(1);
        Vehicle auto2 = MainServer.simBoard.getVehicle(2);
        // 0.5 von 400 Pixeln: Ende des ersten Abschnitts (300,200), 7 Pixel neben der Mitte, Punkt (10) zentriert
        assertEquals(new Point(294, 202), auto1.pXY);
        assertEquals(60, auto1.dSpeed);
        assertEquals(37, auto1.dTankInhalt);
        // Gegenrichtung: 0.75 liegt bei (200,200), der Versatz auf der anderen Seite, Punkt (8) zentriert
        assertEquals(new Point(195, 189), bus1.pXY);
        assertFalse(bus1.isCar);
        // Auto2 wurde hinter seiner Position gemeldet und bleibt stehen
        assertEquals(0.1, auto2.dRelPosition);
        // The refused update keeps the old speed and tank value as well as the position.
        assertEquals(40, auto2.dSpeed);
        assertEquals(20, auto2.dTankInhalt);

        // Auf einer anderen Strasse gilt auch eine kleinere Position: 20 Pixel nach (300,400), Versatz nach rechts
        send("sc Auto2 A2 0.05 45 18#");
        sync();
        assertEquals(0.05, auto2.dRelPosition);
        assertEquals(new Point(302, 375), auto2.pXY);

        send("sc Auto3 B1 0.5 50 38#");
        waitForError("Weg B1 noch nicht als Strasse definiert.");
        // Without any fields, the street name in the message is empty, hence the two spaces.
        send("sc#");
        waitForError("Weg  noch nicht als Strasse definiert.");
        sync();
        // Neither rejected vehicle was added to the list.
        assertEquals(List.of("Auto1", "Bus1", "Auto2"), listedNames());
    }

    @Test
    @Order(4)
    void selectingAVehicleShowsItsDataAndMarksIt() throws Exception {
        Vehicle auto1 = MainServer.simBoard.getVehicle(0);
        Vehicle bus1 = MainServer.simBoard.getVehicle(1);
        // Auto1 is drawn in cyan before any selection was made, here at the starting 80% zoom.
        Probe.waitFor("Auto1 cyan", () -> Color.CYAN.equals(onScreen(auto1, 0.8)));

        // invokeAndWait returns only after the selection listener has run, so the info text can be
        // read right after.
        Probe.onEdt(() -> vehicleList().setSelectedIndex(1));
        // A bus shows no tank section; the car's text below ends with one.
        assertEquals("Faehrt auf:\nA2\n\nRel. Position auf Weg:\n0.75\n\nGeschwindigkeit:\n30km/h\n\n", vehicleInfo());
        assertTrue(bus1.isActive);
        assertFalse(auto1.isActive);
        Probe.waitFor("Bus1 cyan gezeichnet", () -> Color.CYAN.equals(onScreen(bus1, 0.8)));
        // The vehicle no longer selected is drawn in red.
        Probe.waitFor("Auto1 rot gezeichnet", () -> Color.RED.equals(onScreen(auto1, 0.8)));

        Probe.onEdt(() -> vehicleList().setSelectedIndex(0));
        assertTrue(vehicleInfo().endsWith("Geschwindigkeit:\n60km/h\n\nTankinhalt:\n37.0L"), vehicleInfo());
        assertTrue(auto1.isActive);
    }

    @Test
    @Order(5)
    void zoomBoxScalesBoardAndWindow() throws Exception {
        @SuppressWarnings("unchecked")
        JComboBox<String> zoom = Probe.part(frame, JComboBox.class, 0);
        Vehicle auto1 = MainServer.simBoard.getVehicle(0);

        Probe.onEdt(() -> zoom.setSelectedItem("Zoom 150%"));
        // 150% gives 960 + 162 by 720 + 57, that is 1122 x 777.
        assertEquals(new Dimension(640 * 3 / 2 + 162, 480 * 3 / 2 + 57), frame.getSize());
        Probe.waitFor("Auto1 bei 150% gezeichnet", () -> Color.CYAN.equals(onScreen(auto1, 1.5)));

        Probe.onEdt(() -> zoom.setSelectedItem("Zoom 80%"));
        assertEquals(new Dimension(674, 441), frame.getSize());
    }

    @Test
    @Order(6)
    void removedVehicleIsNotDrawnButCanBeSetAgain() throws Exception {
        // remove without a name is sent as well; Bus1 stays in the list, only its drawing is
        // dropped.
        send("remove Bus1#remove#");
        sync();
        assertEquals(List.of("Auto1", "Bus1", "Auto2"), listedNames());
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        // Paints into an offscreen image, so the check does not depend on what is on screen.
        Probe.onEdt(() -> MainServer.simBoard.paintComponent(image.createGraphics()));
        // Bei 80% haette Bus1 (8 Pixel, 6 gezeichnet) seine Mitte in der Ecke bei (3,3)
        assertNotEquals(Color.GREEN.getRGB(), image.getRGB(3, 3));

        send("sb Bus1 A2 0.5 30#");
        sync();
        // After removal Bus1 is placed anew, so 0.5 on A2 is taken although it lies behind its
        // earlier 0.75.
        assertEquals(new Point(303, 196), MainServer.simBoard.getVehicle(1).pXY);
    }

    @Test
    @Order(7)
    void timeMsgAndUnknownCommand() throws Exception {
        // Three commands in one write: a non-integer time, a message, and an unknown command word.
        send("time 12.5#msg Stau im Tunnel#fly Auto1#");
        Probe.waitFor("Zeit 12.5", () -> label(1).getText().equals(" Globalezeit: 12.5"));
        waitForError("Stau im Tunnel");
        waitForError("Illegal command-token.");
        send("msg#");
        // msg with no text leaves only the "Error: " prefix.
        waitForError("");
        sync();
    }

    @Test
    @Order(8)
    void paintRedrawsTheBoard() throws Exception {
        // Erst die Fehlermeldung des vorigen Tests abwarten: ihr Verschwinden aendert das Layout
        sync();
        // Gives the layout time to settle before the board's screen origin is read.
        Thread.sleep(300);
        // crossing zeichnet nicht neu: erst paint bringt die Kreuzung (500,300) bei 80% auf den Bildschirm
        send("crossing 500 300#");
        sync();
        Point board = MainServer.simBoard.getLocationOnScreen();
        Thread.sleep(300);
        // 500 * 0.8 = 400 and 300 * 0.8 = 240 is where the new crossing would appear on screen.
        assertNotEquals(Color.BLACK, robot.getPixelColor(board.x + 400, board.y + 240));
        send("paint#");
        Probe.waitFor("Kreuzung gezeichnet", () -> Color.BLACK.equals(robot.getPixelColor(board.x + 400, board.y + 240)));
    }

    @Test
    @Order(9)
    void closeServesNextClientAndClearsWindow() throws Exception {
        // close ends this session; the server then accepts the next client on the same port.
        send("close#");
        client = new Socket("127.0.0.1", port);
        Probe.waitFor("Fenster geleert", () -> SimulationBoard.arlVehicles.isEmpty());
        assertTrue(Street.allStreets.isEmpty());
        assertTrue(SimulationBoard.arlCrossings.isEmpty());
        assertEquals(List.of(), listedNames());
        assertEquals("", vehicleInfo());
        // Label 0 goes back to the ready text with the port once the window is cleared.
        assertEquals("Server bereit auf Port " + port + '.', label(0).getText());

        send("street B1 B2 100 2 10 10 200 10#");
        sync();
        assertEquals(Set.of("B1", "B2"), Street.allStreets.keySet());

        // Ein Client, der ohne close geht, gibt den Server ebenso fuer den naechsten frei
        client.close();
        client = new Socket("127.0.0.1", port);
        Probe.waitFor("Fenster wieder geleert", () -> Street.allStreets.isEmpty());
        sync();
    }
}
