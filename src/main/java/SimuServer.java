import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Stellt die grafische Benutzerschnittstelle fuer den VerkehrsSimulationsserver bereit.
 */
public class SimuServer extends JFrame implements ListSelectionListener, ActionListener {

    /**
     * ContentPanel der Applikation.
     */
    private JPanel pnlContentPane = null;

    /**
     * ComboBox fuer Zoom-Index, durch den die Fenstergroesse festgelegt wird.
     */
    private JComboBox<String> cbxZoom = null;

    /**
     * Label fuer StatusInfos des SimuServer.
     */
    private JLabel lblServerInfo = null;

    /**
     * Label fuer Anzeige der globalen Zeit der Simulation.
     */
    private JLabel lblTimerInfo = null;

    /**
     * Label fuer Anzeige von Errors ueber die Socket-Server-Schnittstelle.
     */
    private JLabel lblError = null;

    /**
     * Scrollpane fuer Listerdarstellung der gerade auf <code>SimulationBoard</code> vorhandenen Fahrzeuge.
     */
    private JScrollPane scrVehicles = null;

    /**
     * Vehicle-View fuer anzeige der aktuell Cursor-beruehrten oder -ausgewaehlten Fahrzeugnamen.
     */
    private JList<Object> lstVehicles = null;

    /**
     * Textfeld zum Anzeigen der aktuellen Verkehrsmittelinformationen bezogen auf das Element, das gerade in der Liste ausgewaehlt ist.
     */
    private JTextArea txtVehicleInfo = null;

    /**
     * Darstellungsflaeche der Simulation (als Referenz fuer den <code>MainServer</code>).
     */
    private SimulationBoard pnlGround = null;
    private static final long serialVersionUID = 1L;

    /**
     * Statische Referenz, der gesamten Java-Server-Applikation auf den einen gemeinsamen Server-Port.
     */
    private static ServerSocket sktSocket = null;

    /**
     * Der von <code>initServer</code> gestartete MainServer, ueber den <code>main</code> auch die Debug-Wiedergabe startet.
     */
    private MainServer mainServer = null;

    /**
     * Vehicle-ID des im Listenrender ausgewaehlten Fahrzeugs.
     */
    public int iSelVeh = 0;

    /**
     * Initiale Breite des Fensters, die durch <code>initGraphics</code> bestimmt wird (per Default 0).
     */
    public int initWidth;

    /**
     * Initiale Hoehe des Fensters, die durch <code>initGraphics</code> bestimmt wird (per Default 0).
     */
    public int initHeight;

    /**
     * Initialer Zoomfaktor der Darstellung im Simulationsfeld.
     */
    private double defaultZoom;

    /**
     * Port, ueber den mittels Socket-Server-Kommunikation die Simulation vorgenommen wird.
     */
    public int iPort;

    /**
     * Gibt ComboBox zum Zoomen der Ausgabeflaeche zurueck.
     * Bei erster Erzeugung wird festgelegt, dass die Groesse des SimulationsFeldes (<code>SimulationBoard</code>) 80% der
     * initialen groesse darstellen soll.
     *
     * @return ComboBox fuer Zoom-Index, durch den die Fenstergroesse festgelegt wird.
     */
    private JComboBox<String> getCbxZoom() {
        if (this.cbxZoom == null) {
            this.cbxZoom = new JComboBox<>();
            // The item order must match the cases in actionPerformed: index 0 is 1.5, down to
            // index 6 at 0.2.
            this.cbxZoom.addItem("Zoom 150%");
            this.cbxZoom.addItem("Zoom 120%");
            this.cbxZoom.addItem("Zoom 100%");
            this.cbxZoom.addItem("Zoom 80%");         // Init mit 80%
            this.cbxZoom.addItem("Zoom 60%");
            this.cbxZoom.addItem("Zoom 40%");
            this.cbxZoom.addItem("Zoom 20%");

            // Index 3 must stay "Zoom 80%" and defaultZoom 0.8 so the combo box, board zoom and
            // initial window size agree.
            this.cbxZoom.setSelectedIndex(3);           // Init mit 80%
            this.defaultZoom = 0.8;
            // This uses pnlGround directly, so getPnlGround() must have run first; getJContentPane
            // adds the board before the combo box.
            pnlGround.updateZoom(defaultZoom);          // Init mit 80%

            // The listener is added after setSelectedIndex(3), so the initial selection does not
            // fire actionPerformed.
            this.cbxZoom.addActionListener(this);
        }
        return cbxZoom;
    }

    /**
     * Gibt Label mit roter Hintergrundflaeche zurueck.
     * <br>Bevor es angezeigt wird, muss das JLabel sein <code>isOpaque</code> auf <code>true</code> gesetzt werden.
     *
     * @return Label mit rotem Hintergrund zum Einsetzen von Fehlermeldungen.
     */
    private JLabel getLblError() {
        if (this.lblError == null) {
            this.lblError = new JLabel();
            // While the label is not opaque the red background stays hidden; errorMsg switches it
            // on and off.
            this.lblError.setOpaque(false);
            this.lblError.setBackground(Color.RED);
        }
        return lblError;
    }

    /**
     * Gibt Label fuer die globale Zeit der Simulation zurueck.
     *
     * @return LabelFeld fuer Anzeige der globalen Zeit der Simulation.
     */
    private JLabel getLblTimerInfo() {
        if (this.lblTimerInfo == null) {
            this.lblTimerInfo = new JLabel();
            this.lblTimerInfo.setText(" Globale Zeit:");
            this.lblTimerInfo.setOpaque(true);
            this.lblTimerInfo.setBackground(Color.ORANGE);
        }
        return lblTimerInfo;
    }

    /**
     * Gibt Scrollpane fuer Listerdarstellung der gerade auf <code>SimulationBoard</code> vorhandenen Fahrzeuge zurueck.
     *
     * @return Scrollpane fuer ListenRenderer des SimulationBoard.
     */
    private JScrollPane getScrVehicles() {
        if (this.scrVehicles == null) {
            this.scrVehicles = new JScrollPane();
            // The list is created here, so lstVehicles exists once the content pane has been
            // built.
            this.scrVehicles.setViewportView(getLstVehicles());
            this.scrVehicles.setPreferredSize(new Dimension(150, 100));
        }
        return scrVehicles;
    }

    /**
     * Gibt Vehicles-View fuer anzeige der aktuell Cursor-beruehrten oder -ausgewaehlten Fahrzeugnamen zurueck.
     *
     * @return Listenanzeige fuer den SimulationsBoard-Renderer.
     */
    private JList<Object> getLstVehicles() {
        if (this.lstVehicles == null) {
            this.lstVehicles = new JList<>();
            this.lstVehicles.addListSelectionListener(this);
        }
        return lstVehicles;
    }

    /**
     * Liefert das Textfeld zum Anzeigen der aktuellen Verkehrsmittelinformationen zurück.
     *
     * @return das Textfeld, um die Fahrzeugdaten anzuzeigen.
     */
    private JTextArea getTxtVehicleInfo() {
        if (this.txtVehicleInfo == null) {
            this.txtVehicleInfo = new JTextArea();
            this.txtVehicleInfo.setPreferredSize(new Dimension(149, 180));
            this.txtVehicleInfo.setBorder(BorderFactory.createLineBorder(new Color(122, 138, 153), 1));
        }
        return txtVehicleInfo;
    }

    /**
     * Liefert das Panel, auf dem die Simulation angezeigt wird.
     *
     * @return PanelZeichnung des Feldes, auf das gezeichnet wird.
     */
    private JPanel getPnlGround() {
        if (this.pnlGround == null) {
            this.pnlGround = new SimulationBoard();
            this.pnlGround.setPreferredSize(new Dimension(30, 30));
        }
        return pnlGround;
    }

    /**
     * Erzeugt die Grafik-Komponenten.
     */
    private void initGraphics() {
        this.setContentPane(getJContentPane());
    }

    /**
     * Erzeugt Inhalt des Frames.
     *
     * @return pnlContentPane, das auf dem Frame angezeigt wird.
     */
    private JPanel getJContentPane() {
        if (pnlContentPane == null) {
            GridBagConstraints gbcComboBox = new GridBagConstraints();
            gbcComboBox.fill = GridBagConstraints.VERTICAL;
            gbcComboBox.gridx = 0;
            gbcComboBox.gridy = 0;
            gbcComboBox.weightx = 1.0;
            gbcComboBox.anchor = GridBagConstraints.NORTHWEST;
            gbcComboBox.insets = new Insets(3, 3, 0, 0);
            GridBagConstraints gbcBoard = new GridBagConstraints();
            gbcBoard.gridx = 0;
            gbcBoard.gridy = 1;
            gbcBoard.fill = GridBagConstraints.BOTH;
            gbcBoard.gridheight = 2;
            gbcBoard.anchor = GridBagConstraints.NORTHWEST;
            gbcBoard.gridwidth = 1;
            gbcBoard.weightx = 0.0;

            gbcBoard.insets = new Insets(5, 5, 5, 5);
            GridBagConstraints gbcStatusMessage = new GridBagConstraints();
            gbcStatusMessage.gridx = 0;
            gbcStatusMessage.gridy = 3;
            gbcStatusMessage.anchor = GridBagConstraints.SOUTHWEST;
            gbcStatusMessage.fill = GridBagConstraints.HORIZONTAL;
            gbcStatusMessage.insets = new Insets(0, 3, 3, 0);
            gbcStatusMessage.gridwidth = 1;
            GridBagConstraints gbcServerInfo = new GridBagConstraints();
            gbcServerInfo.fill = GridBagConstraints.VERTICAL;
            gbcServerInfo.gridx = 1;
            gbcServerInfo.gridy = 2;
            gbcServerInfo.weightx = 1.0;
            gbcServerInfo.weighty = 1.0;
            gbcServerInfo.anchor = GridBagConstraints.NORTHEAST;
            GridBagConstraints gbcTimerInfo = new GridBagConstraints();
            gbcTimerInfo.gridx = 2;
            gbcTimerInfo.gridy = 0;
            gbcTimerInfo.anchor = GridBagConstraints.SOUTHWEST;
            gbcTimerInfo.fill = GridBagConstraints.HORIZONTAL;
            gbcTimerInfo.insets = new Insets(10, 3, 10, 8);
            GridBagConstraints gbcVehicles = new GridBagConstraints();
            gbcVehicles.fill = GridBagConstraints.VERTICAL;
            gbcVehicles.gridx = 2;
            gbcVehicles.gridy = 1;
            gbcVehicles.weightx = 0.0;
            gbcVehicles.weighty = 1.0;
            gbcVehicles.anchor = GridBagConstraints.NORTHEAST;
            gbcVehicles.insets = new Insets(0, 0, 3, 2);
            GridBagConstraints gbcVInfo = new GridBagConstraints();
            gbcVInfo.fill = GridBagConstraints.NONE;
            gbcVInfo.gridx = 2;
            gbcVInfo.gridy = 2;
            gbcVInfo.weightx = 0.0;
            gbcVInfo.weighty = 0.0;
            gbcVInfo.anchor = GridBagConstraints.NORTHEAST;
            gbcVInfo.insets = new Insets(0, 0, 0, 3);
            GridBagConstraints gbcErrorMessage = new GridBagConstraints();
            gbcErrorMessage.fill = GridBagConstraints.NONE;
            gbcErrorMessage.gridx = 0;
            gbcErrorMessage.gridy = 4;
            gbcErrorMessage.weightx = 0.0;
            gbcErrorMessage.weighty = 0.0;
            gbcErrorMessage.insets = new Insets(0, 3, 3, 0);
            gbcErrorMessage.anchor = GridBagConstraints.SOUTHWEST;
            gbcErrorMessage.fill = GridBagConstraints.HORIZONTAL;
            gbcErrorMessage.ipadx = 0;
            // Created here rather than lazily. showServerStatus relies on it, so calling that
            // before getJContentPane throws NullPointerException.
            this.lblServerInfo = new JLabel();
            pnlContentPane = new JPanel();
            pnlContentPane.setLayout(new GridBagLayout());
            // The board is added before getCbxZoom() because that getter calls
            // pnlGround.updateZoom.
            pnlContentPane.add(getPnlGround(), gbcBoard);
            pnlContentPane.add(getCbxZoom(), gbcComboBox);
            pnlContentPane.add(lblServerInfo, gbcStatusMessage);
            pnlContentPane.add(getLblTimerInfo(), gbcTimerInfo);
            pnlContentPane.add(getScrVehicles(), gbcVehicles);
            pnlContentPane.add(getTxtVehicleInfo(), gbcVInfo);
            pnlContentPane.add(getLblError(), gbcErrorMessage);
        }
        return pnlContentPane;
    }

    /**
     * Konstruktor.
     * Erzeugt Server-GUI und stellt Verbindung zum Port her, der mittels Socket-Server-Schnittstelle bedient wird.
     *
     * @param port Port, ueber den mittels Socket-Server-Kommunikation die Simulation vorgenommen wird.
     */
    public SimuServer(int port) {
        this.iPort = port;
        // The GUI, including lblServerInfo, must exist before initServer starts MainServer, whose
        // constructor reports its status through that label.
        initGraphics();
        initServer(port);
    }

    /**
     * Main-Methode, die GUI startet.
     *
     * @param args Moegliche Uebergabeparameter sind eine Portnummer und danach <code>debug</code>.
     *             <br>Beispiel: java SimuServer 8097
     *             <br>Wird in der Kommandozeilen kein Port mitgegeben, wird 7654 hartkodiert.
     *             <br>Mit <code>debug</code> (Beispiel: java SimuServer 7654 debug) wird nach dem Oeffnen des Fensters
     *             die Datei SimuBig.dat aus dem Arbeitsverzeichnis abgespielt.
     */
    public static void main(String[] args) {
        int port = 7654; // default
        if (args.length > 0) {
            // A non-numeric argument throws NumberFormatException and ends main before any window
            // appears.
            port = Integer.parseInt(args[0]);
        }
        SimuServer thisClass = new SimuServer(port);
        thisClass.setTitle("SimuServer WS2022/23");
        thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Schliessen des Fensters beendet den Server ueber closeServer
        thisClass.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thisClass.closeServer();
            }
        });
        thisClass.setVisible(true);
        thisClass.setSize(600, 600);
        // Die Wiedergabe beginnt erst nach setSize, damit ihr init die Fenstergroesse bestimmt
        if (args.length > 1 && args[1].equals("debug")) {
            thisClass.mainServer.runDebug();
        }
    }

    /**
     * Aktualisiert die TextArea mit den Eigenschaften des aktuell in der Liste selektierten Verkehrsmittels.
     */
    public void valueChanged(ListSelectionEvent e) {
        // Zunaechst Index und aktuelle Vehicle-Referenz herausfinden
        int index = lstVehicles.getSelectedIndex();
        // -1 means nothing is selected, e.g. after setListData with an empty array; nothing
        // changes then.
        if (index >= 0) {
            // Aktuelles Vehicle besorgen
            Vehicle vOld = pnlGround.getVehicle(iSelVeh);
            // getVehicle is called with the list index, and iSelVeh stores that same index.
            Vehicle vNew = pnlGround.getVehicle(index);

            // Altes Fahrzeug deaktivieren, neues aktiv setzen
            vOld.isActive = false;
            // The old vehicle is cleared before the new one is set, so the new one ends up active
            // even when both are the same object.
            vNew.isActive = true;

            // Index des neuen Objekts merken und Auswahl auf dem Board zeigen
            iSelVeh = index;
            pnlGround.repaint();

            // Nun Infos bauen (Infos vom neuen, also gerade ausgewaehlten Fahrzeug!
            // Erste Zeile fuer Strasse, auf der das Fahrzeug fahren muss
            if (vNew.stHomeStreet != null) {
                txtVehicleInfo.setText("Faehrt auf:\n" + vNew.stHomeStreet.getName() + "\n\n");
            }

            // Nun Position auf eben diesem Weg (also Weg, auf dem es zuletzt war)
            txtVehicleInfo.append("Rel. Position auf Weg:\n" + vNew.dRelPosition + "\n\n");

            // Nun die Geschwindigkeit
            txtVehicleInfo.append("Geschwindigkeit:\n" + (int) vNew.dSpeed + "km/h\n\n");

            // Falls Auto, dann noch Tankinfo dranhaengen
            if (vNew.isCar) {
                txtVehicleInfo.append("Tankinhalt:\n" + vNew.dTankInhalt + "L");
            }
        }
    }

    /**
     * Muss bei Auswahl der JComboBox ausgeloest werden um das Simulationsfeld zu verkleinern oder zu vergroessern.
     *
     * @param e actionEvent bei Select auf der ComboBox.
     */
    public void actionPerformed(ActionEvent e) {
        int index = cbxZoom.getSelectedIndex();

        // The cases mirror the items in getCbxZoom. A new item needs a new case; otherwise only
        // the default message is printed.
        switch (index) {
            case 0:
                pnlGround.updateZoom(1.5);
                scaleWindow(1.5);
                break;
            case 1:
                pnlGround.updateZoom(1.2);
                scaleWindow(1.2);
                break;
            case 2:
                pnlGround.updateZoom(1.0);
                scaleWindow(1.0);
                break;
            case 3:
                pnlGround.updateZoom(0.8);
                scaleWindow(0.8);
                break;
            case 4:
                pnlGround.updateZoom(0.6);
                scaleWindow(0.6);
                break;
            case 5:
                pnlGround.updateZoom(0.4);
                scaleWindow(0.4);
                break;
            case 6:
                pnlGround.updateZoom(0.2);
                scaleWindow(0.2);
                break;
            default:
                System.out.println("Wrong index for Zoomfactor: " + index);
                break;
        }
    }

    /**
     * Stellt Serversocket fuer die Simulation bereit und erzeugt neuen MainServer-Thread.
     *
     * @param port Port, der als Steuer-Port fuer Simulation benutzt wird.
     */
    private void initServer(int port) {
        // sktSocket is static, so only the first SimuServer opens the port and starts a
        // MainServer.
        if (sktSocket == null) {
            try {
                // Server-Socket hochziehen (Backlog ist Warteschlange)
                sktSocket = new ServerSocket(port, 2000);
            } catch (IOException ex) {
                // A failed bind, e.g. a port already in use, ends the process with status 1.
                System.out.println("Server schon offen?");
                System.exit(1);
            }
            // Statt nun Server.runSimu() aufzurufen, wird der Server als MainServer-Thread gestartet
            if (sktSocket != null) mainServer = new MainServer(sktSocket, port, pnlGround, this);
        }
    }

    /**
     * Schließt Serversocket und beendet Simulations-Server.
     */
    public void closeServer() {
        try {
            sktSocket.close();
        } catch (IOException ex) {
            showServerStatus("Schliessen des Servers fehlgeschlagen.");
        }
        System.exit(0);
    }

    /**
     * Setzt alle Variablen des SimulationServer zurueck, so dass mit einer neuen Simulation begonnen werden kann,
     * ohne dass der Socket geschlossen werden muss.
     */
    public void clearServer() {
        // txtVehicleInfo muss auch zurueckgesetzt werden
        txtVehicleInfo.setText("");

        // Zeit auf null setzen - so wie auch die Server-Status
        lblTimerInfo.setText(" Globalezeit: ");

        // Server bereitmachen
        showServerStatus("Server bereit auf Port " + iPort + '.');

        // Alle arrayLists loeschen
        Street.allStreets.clear();
        // The static lists are cleared before updateList, so the list receives the emptied name
        // array.
        SimulationBoard.arlVehicles.clear();
        SimulationBoard.arlCrossings.clear();

        // Nun auch die Liste und den Index auf 0 setzen
        iSelVeh = 0;
        // updateList selects index 0, which fires valueChanged when the selection changes.
        updateList(SimulationBoard.getNameList());

        repaint();
    }

    /**
     * Schreibt Status des SimuServer in SeviceStatus-Textfeld.
     *
     * @param out ServiceInformation an Benutzer.
     */
    public void showServerStatus(String out) {
        lblServerInfo.setText(out);
    }

    /**
     * Interpretiert die ersten beiden Parameter des Befehls init.
     * <br>Beiipiel: <code>init 640 480#</code>
     *
     * @param tok StringTokenizer mit den Anweisungen aus Socketschnittstelle.
     */
    public void initGraphics(StringTokenizer tok) {
        boolean aOK = true;

        try {
            // Values are parsed as double and truncated, so "640.9" gives 640. A missing token
            // raises NoSuchElementException, which is caught like a parse error.
            initWidth = (int) Double.parseDouble(tok.nextToken());
            initHeight = (int) Double.parseDouble(tok.nextToken());
        } catch (Exception e) {
            errorMsg("Unzulaessiger Wert fuer Fenstergroesse (keine Zahl).");
            aOK = false;
        }

        if (aOK) {
            // Both sides must lie in [100,3000]. "init 640 480" passes and resizes at defaultZoom,
            // while "init 50 480" only shows an error.
            if (initWidth >= 100 && initHeight >= 100 && initWidth <= 3000 && initHeight <= 3000) {
                scaleWindow(defaultZoom);
            } else {
                errorMsg("Unzulaessiger Wert fuer Fenstergroesse (erlaubt [100,3000]).");
            }
        }
    }

    /**
     * Start des SimulationServer-Fensters mit passender Standardgröße bei Zoom-Feld <code>defaultZoom</code>.
     *
     * @param factor Skalierungsfaktor, mit dem das Feld auf die entsprechende Fenstergröße vergrößert bzw. verkleinert wird.
     */
    private void scaleWindow(double factor) {
        // Until init has set a width, initWidth is 0 and the window falls back to 600x600.
        if (initWidth > 0) {
            // The board is scaled and fixed margins are added. 640x480 at 0.8 gives 512+162=674 by
            // 384+57=441.
            setSize(
                    (int) (initWidth * factor) + 162,   // Zuschlag zur Breite des Anzeigefelds
                    (int) (initHeight * factor) + 57);  // Zuschlag zur Hoehe des Anzeigefelds
        } else {
            setSize(600, 600);
        }
    }

    /**
     * Wird aufgerufen, wenn die Liste neu bedient werden soll.
     * <br>Beispiel: <code>updateList(getNameList());</code>
     *
     * @param data String-Array mit Namen der aufzulistenden Empfaenger.
     */
    public void updateList(String[] data) {
        lstVehicles.setListData(data);
        // JList ignores an index beyond the list size, so an empty array leaves nothing selected.
        lstVehicles.setSelectedIndex(0);
    }

    /**
     * Fehlermeldung bezogen auf die Erstellung/Veraenderung eines Verkehrsmittels wird fuer
     * 5 Sekunden auf dem SimuServer angezeigt.
     *
     * @param err Spezifische Fehlerbeschreibung auf dem VerkehrsmittelObjekt.
     */
    public void errorMsg(String err) {
        lblError.setText("Error: " + err);
        lblError.setOpaque(true);

        try {
            // Blocks the calling thread for 5 s; when called from MainServer, this also pauses the
            // reading of further commands.
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

        // The label turns transparent and empty again, so the red area disappears.
        lblError.setOpaque(false);
        lblError.setText("");
    }

    /**
     * Zeigt die seit Simulationsstart gelaufene Zeit an.
     *
     * @param tok StringTokenizer mit den Anweisungen aus Socketschnittstelle.
     */
    public void timerMsg(StringTokenizer tok) {
        // -1.0 is shown if the token is missing or not a number, after the 5 s error display.
        double t = -1.0;
        try {
            t = Double.parseDouble(tok.nextToken());
        } catch (Exception e) {
            errorMsg("Unzulaessiger Wert fuer Zeitangabe.");
        }
        lblTimerInfo.setText(" Globalezeit: " + Double.toString(t));
    }
}
