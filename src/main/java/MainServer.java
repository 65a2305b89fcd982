import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.StringTokenizer;

/**
 * Steuerklasse, die die Simulation ueber die Socketschnittstelle steuert.
 */
public class MainServer extends Thread {

    /**
     * Socket-Referenz auf einen SimulationServer, der ueber den Socket eine Simulation durchfuehrt.
     */
    public static ServerSocket sSocket;

    /**
     * Socket auf dem die Simulation durchgefuehrt wird. (Client verbunden mit dem <code>sSocket</code> Server.)
     */
    public static Socket sktConnection;

    /**
     * Referenz auf das SimuBoard der GUI, welches auch im Debug-Modus gesetzt wird.
     */
    public static SimulationBoard simBoard;

    /**
     * Referenz auf den SimulationServer, um Status im Debug-Modus ueber Fehler zu setzen oder auch
     * um FensterGroesse zu setzen.
     */
    public static SimuServer simServer;

    /**
     * Instanziiert MainServer.
     *
     * @param sktServ ServerSocket über den gesteuert wird.
     * @param port    Port auf dem der Server lauscht.
     * @param sBoard  Zeichenflaeche, auf der die Simulation gezeichnet wird.
     * @param simSrv  Referenz auf das UI der Java-Server-Anwendung.
     */
    public MainServer(ServerSocket sktServ, int port, SimulationBoard sBoard, SimuServer simSrv) {
        // Daten uebernehmen (weil static und dort gebraucht)
        sSocket = sktServ;
        // Die statischen Felder sind vor start() unten gesetzt, so findet der Thread sie schon vor.
        simBoard = sBoard;
        simServer = simSrv;

        // Jetzt Thread starten
        simServer.showServerStatus("Server bereit auf Port " + port + ".");
        // The thread starts inside the constructor, so runSimu begins blocking in accept() on its
        // own thread as soon as the object exists, while the caller returns at once.
        start();
    }

    /**
     * Liest SimuBig.dat.
     */
    public void runDebug() {
        Scanner sc = null;
        try {
            // Each "#"-separated chunk of the file is one command, e.g. "sc 1 2 3#" gives "sc 1 2
            // 3"; line breaks around it are dropped by the tokenizer below.
            sc = new Scanner(new File("SimuBig.dat")).useDelimiter("#");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return;
        }
        while (sc.hasNext()) {
            // Input in String lesen
            String sInput = sc.next();

            // String jetzt tokenisieren
            StringTokenizer tok = new StringTokenizer(sInput, " \r\n");

            // String ausgeben
            simServer.showServerStatus("Empfangen: " + sInput);

            // String interpretieren - also je nach 1. Wort den Type unterscheiden
            if (tok.countTokens() > 0) {                    // Wenn String nicht leer
                // The first token selects the command, and the remaining tokens stay in tok for
                // the handler.
                String type = tok.nextToken();
                int vehID;
                if (type.equals("sc")) {            // setCar
                    // true marks a car and false a bus. The returned id is compared with the
                    // selected one, so the info text is refreshed only for the vehicle shown.
                    vehID = simBoard.setVehicle(tok, true);
                    // The name list is rebuilt only when setVehicle flagged a new vehicle;
                    // updateList also resets the selection to the first entry.
                    if (simBoard.hasNewVehicle) simServer.updateList(SimulationBoard.getNameList());
                    // valueChanged does not use its event argument, so null is accepted.
                    if (simServer.iSelVeh == vehID) simServer.valueChanged(null);
                    simBoard.forceRepaint();
                } else if (type.equals("sb")) {            // setBus
                    vehID = simBoard.setVehicle(tok, false);
                    if (simBoard.hasNewVehicle) simServer.updateList(SimulationBoard.getNameList());
                    if (simServer.iSelVeh == vehID) simServer.valueChanged(null);
                    simBoard.forceRepaint();
                } else if (type.equals("init")) {            // initGraphics
                    simServer.initGraphics(tok);
                } else if (type.equals("crossing")) {            // readCrossing
                    simBoard.readCrossing(tok);
                    simBoard.forceRepaint();
                } else if (type.equals("street")) {            // readStreet
                    simBoard.readStreet(tok);
                    simBoard.forceRepaint();
                } else if (type.equals("remove")) {            // removeVehicle
                    simBoard.removeVehicle(tok);
                    // After a removal the list is rebuilt every time, without the hasNewVehicle
                    // check.
                    simServer.updateList(SimulationBoard.getNameList());
                    simBoard.repaint();
                } else if (type.equals("close")) {            // closeServer

                    // Server-Fenster bereinigen, aber Socket offen lassen
                    simServer.clearServer();

                } else if (type.equals("time")) {        // timerMsg
                    simServer.timerMsg(tok);
                } else if (type.equals("msg")) {            // errorMsg
                    // Cuts the line break before the command and the four-character "msg " prefix,
                    // e.g. "\nmsg Stau!" gives "Stau!". Ein "msg" ohne Text ergibt eine leere Meldung.
                    String sText = sInput.stripLeading();
                    simServer.errorMsg(sText.length() > 4 ? sText.substring(4) : "");
                } else {                                    // Ungueltiger Befehl
                    // errorMsg sleeps 5 s, so an unknown command delays the rest of the replay by
                    // that much.
                    simServer.errorMsg("Illegal command-token.");
                }

                try {
                    // The 200 ms pause per non-empty command paces the replay so each step stays
                    // visible; 50 commands take at least 10 s.
                    sleep(200);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored rather than dropped; the loop continues
                    // anyway.
                    currentThread().interrupt();
                }

            }
        }
        sc.close();
    }

    /**
     * Wartet auf Aufbau der Serververbindung.
     * Wenn Verbindung besteht, werden Methodenaufrufe entgegengenommen.
     */
    public void runSimu() {
        String sInput = "";                                                     // Ausgabezeilen

        try {
            // Blocks until the first client connects; only one connection is served at a time.
            sktConnection = sSocket.accept();                                   // Neue Verbindung entgegennehmen
            InputStream in = sktConnection.getInputStream();
            while (true) {                                                      // In einer Endlosschleife auf eingehende Daten warten
                int CharIn;
                StringBuffer strBuffer = new StringBuffer();

                // A command ends at '\n', '\r', '#' or the end of the stream. "sc 1 2#\r\n" therefore
                // yields "sc 1 2" and then two empty strings, which the countTokens check skips.
                while ((CharIn = in.read()) != '\n' && CharIn != '\r' && CharIn != '#' && CharIn != -1) {
                    // Only values above 0 are appended, so NUL bytes never reach the tokenizer.
                    if (CharIn > 0) strBuffer.append((char) CharIn);
                }
                // Client hat die Verbindung ohne close beendet: wie close behandeln
                if (CharIn == -1 && strBuffer.length() == 0) strBuffer.append("close");
                sInput = strBuffer.toString();

                // msg lines stay out of the status label; they are shown in the error label
                // through errorMsg instead.
                if (!sInput.startsWith("msg")) {
                    simServer.showServerStatus("Empfangen: " + sInput);
                }

                // String tokenisieren
                // Blanks, Doppelkreuz und Nullzeichen als TrennZeichen, alles wird ausgefiltert
                StringTokenizer tok = new StringTokenizer(sInput, " #\0");

                // String interpretieren - also je nach 1. Wort den Type unterscheiden
                if (tok.countTokens() > 0) {                    // Wenn String nicht leer
                    String type = tok.nextToken();
                    int vehID;
                    if (type.equals("sc")) {            // setCar
                        vehID = simBoard.setVehicle(tok, true);
                        if (simBoard.hasNewVehicle) simServer.updateList(SimulationBoard.getNameList());
                        if (simServer.iSelVeh == vehID) simServer.valueChanged(null);
                        simBoard.repaint();
                    } else if (type.equals("sb")) {            // setBus
                        vehID = simBoard.setVehicle(tok, false);
                        if (simBoard.hasNewVehicle) simServer.updateList(SimulationBoard.getNameList());
                        if (simServer.iSelVeh == vehID) simServer.valueChanged(null);
                        simBoard.repaint();
                    } else if (type.equals("init")) {            // initGraphics
                        simServer.initGraphics(tok);
                    } else if (type.equals("crossing")) {            // readCrossing
                        // crossing and street do not repaint; the board is redrawn on the next
                        // paint or vehicle command.
                        simBoard.readCrossing(tok);
                    } else if (type.equals("street")) {            // readStreet
                        simBoard.readStreet(tok);
                    } else if (type.equals("close")) {            // closeServer
                        // Verbindung ueber Socket schliessen
                        sktConnection.close();

                        // Nun Server fuer weitere Verbindungen oeffnen
                        sktConnection = sSocket.accept();

                        // Letzten InputStream schliessen
                        in.close();

                        // Neuen InputStream ueber Endpunkt der Client-Verbindung generieren.
                        in = sktConnection.getInputStream();

                        // Server-Fenster bereinigen.
                        simServer.clearServer();
                    } else if (type.equals("remove")) {            // removeVehicle
                        simBoard.removeVehicle(tok);
                        simServer.updateList(SimulationBoard.getNameList());
                        simBoard.repaint();
                    } else if (type.equals("paint")) {            // paintBoard
                        simBoard.repaint();
                    } else if (type.equals("time")) {            // timerMsg
                        simServer.timerMsg(tok);
                    } else if (type.equals("msg")) {            // errorMsg
                        // errorMsg blocks this reader thread for 5 s, so no input is read during
                        // that time. Ein "msg" ohne Text ergibt eine leere Meldung.
                        simServer.errorMsg(sInput.length() > 4 ? sInput.substring(4) : "");
                    } else {
                        simServer.errorMsg("Illegal command-token.");          //Ungueltiger Befehl
                    }
                }
            }
        } catch (IOException e) {
            // Any IOException ends runSimu and with it the thread, and no further clients are
            // accepted. sInput is the last command read before the failure.
            simServer.showServerStatus("Exception: " + e.getMessage() + " bei " + sInput);
        }
    }

    /**
     * Bei Aufruf wird Simulation ueber Socketkommunikationsschnittstelle gestartet und die
     * Simulationskomponenten hochgefahren.
     */
    public void run() {
        // Only runSimu runs on this thread; runDebug is not called from here.
        runSimu();
    }

}
