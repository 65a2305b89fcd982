import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public class SimulationBoard extends JPanel {
	
	static final long serialVersionUID = 1L;
	static final double EPS = 1e-6;

	public static final int streetWidth = 15;
	public static final int busSize = 8;
	public static final int carSize = 10;
	public boolean hasNewVehicle = true;
	
	/**
	 * Stays 0 until updateZoom is called, so before that everything is drawn with size 0.
	 */
	private double zoom;

	
	public static ArrayList<Point> arlCrossings = null;
	public static ArrayList<Vehicle> arlVehicles = null;
	
	
	/**
	 * Anlegen des Panels und der Listen fuer Kreuzungen und Fahrzeuge.
	 */
	public SimulationBoard() {
		// The lists are static, so creating another board discards the crossings and vehicles held
		// so far.
		arlCrossings = new ArrayList<Point>();
		arlVehicles = new ArrayList<Vehicle>();
	}
	
	
	/**
	 * Lesen und Initialisieren einer Strasseneinheit.
	 * 
	 * @param tok	aktueller StringTokenizer
	 */
	public void readStreet(StringTokenizer tok) {
		boolean error = true;

		// Ein fehlender Name wird leer gelesen und von den Pruefungen unten gemeldet
		String name1 = tok.hasMoreTokens() ? tok.nextToken() : "";
		String name2 = tok.hasMoreTokens() ? tok.nextToken() : "";
		
		int length = -1;
		int numPoints = -1;
		try {
			// Doubles are truncated to int. On a parse failure length and numPoints stay -1 and
			// are rejected by the checks below.
			length = (int) Double.parseDouble(tok.nextToken());
			numPoints = (int) Double.parseDouble(tok.nextToken());
		} catch (Exception e) {
			MainServer.simServer.errorMsg("Fehlende oder fehlerhafte Angabe fuer Laenge oder Anzahl.");
		}

		// Pruefungen auf 'Korrektheit der Angaben'
		if ( Street.allStreets.containsKey(name1) ) {
			MainServer.simServer.errorMsg("Weg mit Namen " + name1 + " bereits definiert.");
		} else if ( Street.allStreets.containsKey(name2) ) {
			MainServer.simServer.errorMsg("Weg mit Namen " + name2 + " bereits definiert.");
		} else if ( length < 0 || length > 10000 ) {
			MainServer.simServer.errorMsg("Weglaenge " + length + " ausserhalb des Bereichs [0,10000].");
		} else if ( numPoints <= 1 ) {
			MainServer.simServer.errorMsg("NumPoints " + numPoints + " <= 1");
		} else {
			error = false;

			Street street1 = new Street(name1, length, numPoints);
			Street street2 = new Street(name2, length, numPoints);

			for (int i = 0; i < numPoints; i++) {
				int x = -1;
				int y = -1;
				try {
					x = (int) Double.parseDouble(tok.nextToken());
					y = (int) Double.parseDouble(tok.nextToken());
				} catch (Exception e) {
					MainServer.simServer.errorMsg("Zuwenige oder fehlerhafte Koordinate(n) fuer Wegpunkt.");
					error = true;
				}

				// Coordinates must lie in (0, initWidth] and (0, initHeight]; an unparsed value
				// stays -1 and fails here.
				if (x <= 0 || x > MainServer.simServer.initWidth) {
					MainServer.simServer.errorMsg("x-Koordinate fuer Wegpunkt ausserhalb des Bereichs.");
					error = true;
				} else if (y <= 0 || y > MainServer.simServer.initHeight) {
					MainServer.simServer.errorMsg("y-Koordinate fuer Wegpunkt ausserhalb des Bereichs.");
					error = true;
				} else {
					street1.setPoint(x, y, i);
					// The second street gets the same points in reverse order, so it runs the
					// opposite way along the same line.
					street2.setPoint(x, y, numPoints-1-i);
				}
			}

			// alles OK --> Initialisieren der Koordinaten fuer die automatische Darstellung der Strasse 
			if (!error) {
				street1.calcStreetCoords(streetWidth);
				// Only street1 gets polygons; street2 keeps numPolyPoints 0, so paintComponent
				// draws the band once, and street2 only receives the lengths needed by
				// calcVehicleCoords.
				street1.fill(street2);
			}
		}
	}
	
	
	/**
	 * Lesen und speichern der Kreuzung in einem ArrayList-Objekt.
	 * 
	 * @param tok	aktueller StringTokenizer
	 */
	public void readCrossing(StringTokenizer tok) {
		int xPos = -1;
		int yPos = -1;
		
		try {
			xPos = (int) Double.parseDouble(tok.nextToken());
			yPos = (int) Double.parseDouble(tok.nextToken());			
		} catch (Exception e) {
			MainServer.simServer.errorMsg("Fehlende oder fehlerhafte Koordinate fuer Kreuzung.");
		}

		// Pruefungen auf 'Korrektheit der Angaben'
		if (xPos <= 0 || xPos > MainServer.simServer.initWidth) {
			MainServer.simServer.errorMsg("x-Koordinate fuer Kreuzung ausserhalb des Bereichs.");
		} else if (yPos <= 0 || yPos > MainServer.simServer.initHeight) {
			MainServer.simServer.errorMsg("y-Koordinate fuer Kreuzung ausserhalb des Bereichs.");			
		} else {
			arlCrossings.add(new Point(xPos,yPos));
		}	
	}
	
	
	/**
	 * Lesen und Setzen einer neuen Auto- (bzw. Bus-) Einheit.
	 * 
	 * @param tok	aktueller StringTokenizer
	 */
	public int setVehicle(StringTokenizer tok, boolean isCar) {
		
		int ID = -1;
		// Ein fehlender Name wird leer gelesen: zu "" gibt es keine Strasse
		String vehName = tok.hasMoreTokens() ? tok.nextToken() : "";
		String streetName = tok.hasMoreTokens() ? tok.nextToken() : "";
		
		double relPos = -1;
		Street s;
		
		s = Street.getStreet(streetName);
		
		if (s == null) {
			MainServer.simServer.errorMsg("Weg " + streetName + " noch nicht als Strasse definiert.");
			return ID;
		}

		double speed = -1;
		try {
			relPos = Double.parseDouble(tok.nextToken());
			speed  = Double.parseDouble(tok.nextToken());
		} catch (Exception e) {
			MainServer.simServer.errorMsg("Fehlende oder fehlerhafte Angabe fuer Position oder Geschwindigkeit.");
			return ID;
		}
		
		// Pruefungen auf 'Korrektheit der Angaben'
		if (relPos < -EPS || relPos > 1.0 + EPS) {
			MainServer.simServer.errorMsg("Relative Position ausserhalb des gueltigen Bereichs [0,1].");
			return ID;
		} else if (speed < 0 || speed > 1000) {
			MainServer.simServer.errorMsg("Geschwindigkeit ausserhalb des gueltigen Bereichs [0,1000].");
			return ID;			
		} 
		
		Vehicle v = null;
		
		// existiert schon ein Fahrzeug dieses Namens? dann suche diese Instanz
		for (ID = 0; ID < arlVehicles.size(); ID++) {
			if (arlVehicles.get(ID).sName.equals(vehName)) {
				v = arlVehicles.get(ID);
				hasNewVehicle = false;
				break;
			}
		}
		// Fahrzeug mit diesem Namen gibts noch nicht, also muss ein neues angelegt werden
		if (v == null) {
			v = new Vehicle(vehName, speed);				
			arlVehicles.add(v);
			hasNewVehicle = true;
			ID = arlVehicles.size()-1;
		}

		// neuen Wert fuer Position setzen (auf einer evtl. anderen Strasse)
		if (v.stHomeStreet == null || !streetName.equals(v.stHomeStreet.getName())) {
			v.stHomeStreet = s;
			
			// Auf der neuen Strasse wird neu gestartet, damit jede Position auf ihr angenommen wird
			v.dRelPosition = 0;
		}
		
		// Spezialfall: keine Bewegung nach vorne
		if ((relPos - v.dRelPosition) < EPS && v.dRelPosition > 0) {
			return ID;
		} else {
			v.dRelPosition = relPos;
		}
		
		// neuen Wert fuer Geschwindigkeit setzen
		v.dSpeed = speed;
		
		// neuen Tankinhalt ueberpruefen und setzen (nur bei Autos)
		if (isCar) {
			
			double dTank = -1;
			try {
				dTank = Double.parseDouble(tok.nextToken());
			} catch (Exception e) {
				MainServer.simServer.errorMsg("Fehlende oder fehlerhafte Angabe fuer Position oder Geschwindigkeit.");
				return ID;
			}

			if (dTank < 0 || dTank > 1000) {
				MainServer.simServer.errorMsg("Tankinhalt ausserhalb des gueltigen Bereichs [0,1000].");			
				return ID;
			} else {
				v.dTankInhalt = dTank;
			}	

			v.isCar = true;
			v.pXY = v.stHomeStreet.calcVehicleCoords(v.dRelPosition, carSize);
			
		} else {
			v.isCar = false;			
			v.pXY = v.stHomeStreet.calcVehicleCoords(v.dRelPosition, busSize);
		}
		return ID;
	}
	
	
	/**
	 * Entfernen einer Auto- (bzw. Bus-)Einheit von der Simulation ohne diese tatsaechlich zu loeschen, 
	 * damit man sie spaeter wieder hinzufuegen kann.
	 * 
	 * @param tok	aktueller StringTokenizer
	 */
	public boolean removeVehicle(StringTokenizer tok) {
		
		// Ohne Namen wird kein Fahrzeug gefunden
		String vehName = tok.hasMoreTokens() ? tok.nextToken() : "";
		
		for (int ID = 0; ID < arlVehicles.size(); ID++) {
			if (arlVehicles.get(ID).sName.equals(vehName)) {
				// The vehicle stays in the list, keeping its index and name. -1 lets the next
				// setVehicle accept any position; without pXY it is not drawn.
				arlVehicles.get(ID).dRelPosition = -1;
				arlVehicles.get(ID).pXY = null;
				return true;
			}
		}
		// fall wir nichts gefunden haben:
		return false;
	}
	
	
	/**
	 * @return	das entsprechende Vehicle-Objekt
	 */
	public Vehicle getVehicle(int index) {
		return arlVehicles.get(index);
	}
	
	
	/**
	 * Zeichnet das Spielfeld.
	 * 
	 * @param g	Graphics-Objekt zum zeichnen
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g); // clear screen
		
		g.setColor(Color.BLACK);

		// Strassen Aussenraender zeichnen
		Street.allStreets.forEach((key,s) -> {
			for (int j = 0; j < s.getNumPolyPoints(); j+=4) {
				int[] tmpX = s.getXPoly(j);
				int[] tmpY = s.getYPoly(j);
				for (int k = 0; k < 4; k++) {
					// Scaling the copy keeps the stored polygon in unzoomed coordinates.
					tmpX[k] *= zoom;
					tmpY[k] *= zoom;
				}
				g.fillPolygon(tmpX, tmpY, 4);
			}
			// Circles of radius streetWidth at every point round off the joints between sections.
			for (int j = 0; j < s.getNumPoints(); j++) {
				g.fillOval(   (int)((s.getX()[j] - streetWidth) * zoom), 
							  (int)((s.getY()[j] - streetWidth) * zoom), 
							  (((int)(streetWidth * zoom)) << 1), 
							  (((int)(streetWidth * zoom)) << 1));
							  // " << 1" entspricht immer Verdoppelung
			}
		});
		
		// Strassen Mittellinien zeichnen
		g.setColor(Color.WHITE);
		Street.allStreets.forEach((key, s) -> {
					int tmpX[] = new int[s.getX().length];
					int tmpY[] = new int[s.getY().length];
					for (int j = 0; j < tmpX.length; j++) {
						tmpX[j] = (int)(s.getX(j) * zoom);
						tmpY[j] = (int)(s.getY(j) * zoom);
					}
					g.drawPolyline(
							tmpX, 
							tmpY, 
							s.getNumPoints());		
		});


		// Kreuzungen zeichnen
		for (int i = 0; i < arlCrossings.size(); i++) {
			g.setColor(Color.BLACK);

			Point p = arlCrossings.get(i); 
			g.fillRect((int)((p.x - streetWidth) * zoom) , 
					   (int)((p.y - streetWidth) * zoom) , 
					   (int)(streetWidth * zoom) * 2, 
					   (int)(streetWidth * zoom) * 2);

			g.setColor(Color.WHITE);

			int x1 = p.x - streetWidth;
			int x2 = p.x + streetWidth;
			int y1 = p.y - streetWidth;
			int y2 = p.y + streetWidth;

			double length = 6.0;
			int pos = 0;
			
			// Dashes 6 long every 12 units: with streetWidth 15 they start at 0, 12 and 24, and
			// the last ends exactly at 30.
			do {
				// Oben
				g.drawLine((int)((x1+pos)        * zoom), (int)((y1)        * zoom),
						   (int)((x1+pos+length) * zoom), (int)((y1)        * zoom));
				// Links
				g.drawLine((int)((x1)        * zoom), (int)((y1+pos)        * zoom),
						   (int)((x1)        * zoom), (int)((y1+pos+length) * zoom));
				// Unten
				g.drawLine((int)((x2-pos)        * zoom), (int)((y2)        * zoom),
						   (int)((x2-pos-length) * zoom), (int)((y2)        * zoom));
				// Rechts
				g.drawLine((int)((x2) * zoom), (int)((y2-pos)        * zoom),
						   (int)((x2) * zoom), (int)((y2-pos-length) * zoom));
				pos+= (length*2.0);
			} while (pos+length <= streetWidth*2.0);
		}
			
		// Autos und Busse zeichnen
		for (int i = 0; i < arlVehicles.size(); i++) {
			Vehicle v = arlVehicles.get(i);
			int size;

			if (v.isCar) {
				// Auto zeichnen
				g.setColor(Color.RED);
				size = (int)(carSize * zoom);
			} else {
				// Bus zeichnen
				g.setColor(Color.GREEN);
				size = (int)(busSize * zoom);
			}
			
			// Active vehicles are drawn in cyan whatever their type.
			if (v.isActive) {
				g.setColor(Color.CYAN);
			}

			if (v.pXY != null) {
				g.fillOval((int)((v.pXY.x) * zoom), // x-Wert
						   (int)((v.pXY.y) * zoom), // y-Wert
						   size, 					// Breite
						   size);					// Hoehe
			}
		}
	}	
	
	
	/**
	 * Erzwingen einer Aktualisierung des Zeichenbereiches.
	 */
	public void forceRepaint() {
		
		// Changing the size by one pixel and back makes AWT redraw the panel.
		setSize(getWidth() + 1, getHeight());
		setSize(getWidth() - 1, getHeight());
		
		// Extra kleine Pause
		try {
			Thread.sleep(50);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Order matches the indices returned by setVehicle.
	 */
	public static String[] getNameList() {
		String[] s = new String[arlVehicles.size()];
		
		for (int i = 0; i < s.length; i++) {
			s[i] = arlVehicles.get(i).sName;
		}
		return s;
	}
	
	
	public void updateZoom(double zoomFactor) {
		this.zoom = zoomFactor;
	}
}
