import java.awt.Point;
import java.util.HashMap;

public class Street {
	
	private String sName;
	private double dTotalPixLen;
	private double dSectionPixLen[];
	private int x[];
	private int y[];
	private int xPoly[];
	private int yPoly[];
	private int numPolyPoints = 0;
	private int numPoints = 0;
	
	public static HashMap<String, Street> allStreets = new HashMap<String, Street>();
	
	public Street (String name, int length, int numPoints) {
		// On a duplicate name the street is not registered and its arrays stay null.
		if ( allStreets.containsKey(name) ) {
			MainServer.simServer.errorMsg("Weg mit Namen " + name + " bereits definiert.");
		} else {
			sName = name;
			allStreets.put(name, this);
			dTotalPixLen = 0;
			// numPoints must be at least 2; readStreet rejects smaller values before this.
			dSectionPixLen = new double[numPoints-1];
			x = new int[numPoints];
			y = new int[numPoints];
			this.numPoints = numPoints;
		}
	}
	
	
	/**
	 * Initialisiert die Koordinaten zur Darstellung der Strasse
	 * 
	 * @param streetWidth um wieviele Einheiten (Pixel) soll die Strassen breit gezeichnet werden?
	 */
	public void calcStreetCoords(int streetWidth) {
		// Four polygon corners per section; 3 points give 2 sections and 8 corners.
		numPolyPoints = (numPoints-1) << 2; // (numPoints-1)<<2 ist gleichbedeutend mit (numPoints-1)*4
		xPoly = new int[numPolyPoints];
		yPoly = new int[numPolyPoints];
		
		for (int i = 0; i < numPoints-1; i++) {
			int dx = x[i+1]-x[i];
			int dy = y[i+1]-y[i];
			double diag = Math.sqrt(dx*dx+dy*dy);
			// This adds onto dTotalPixLen, so it must run only once per street.
			dTotalPixLen += diag;
			dSectionPixLen[i] = diag;
			
			// Festlegung der Koordinaten fuer die Darstellung der Strasse:
			// Versatz senkrecht zum Abschnitt um streetWidth
			double d_dx = streetWidth * (dy/diag);
			double d_dy = streetWidth * (dx/diag);
			dx = (int)d_dx;
			dy = (int)d_dy;

			int j = i<<2; // (i<<2) ist gleichbedeutend mit (i*4)
			// Viereck fuer den Abschnitt i
			xPoly[j+0] = x[i] + dx;
			yPoly[j+0] = y[i] - dy;
			xPoly[j+1] = x[i] - dx;
			yPoly[j+1] = y[i] + dy;
			xPoly[j+2] = x[i+1] - dx;
			yPoly[j+2] = y[i+1] + dy;
			xPoly[j+3] = x[i+1] + dx;
			yPoly[j+3] = y[i+1] - dy;
		}
	}
	
	
	public void setPoint(int x, int y, int index) {
		// An index at or past numPoints is ignored.
		if (index < numPoints) {
			this.x[index] = x;
			this.y[index] = y;
		}
	}
	
	
	public Point calcVehicleCoords(double relPos, int dotsize) {

		// wanted distance from the start of the street
		double pixDistance = dTotalPixLen * relPos;
		
		// Walk the sections, subtracting each length until the remaining distance falls inside
		// one.
		for (int i = 0; i < numPoints-1; i++) {
			
			// if desired Position is not on this section yet
			// decrease the pixDistance and check next section
			if (pixDistance > dSectionPixLen[i]) {
				pixDistance -= dSectionPixLen[i];
				continue;
			}
			
			double relDistance = pixDistance / dSectionPixLen[i];
			
			double dx = x[i+1]-x[i];
			double dy = y[i+1]-y[i];
			double newX = x[i] + (dx * relDistance);
			double newY = y[i] + (dy * relDistance);
				
			double vehicleOffset = 7;
			double factor = (vehicleOffset / dSectionPixLen[i]);

			if (dx == 0) {
				dx = vehicleOffset;
			} else if (dy == 0) {
				dy = vehicleOffset;				
			}

			// fillOval takes the top-left corner, so half the dot size is subtracted to centre it.
			newX = newX - (dy * factor) - (dotsize/2); // " - (dotsize/2)" zur Zentrierung des Punktes
			newY = newY + (dx * factor) - (dotsize/2);

			return new Point((int)newX, (int)newY);
		}

		// Position liegt hinter dem Ende der Strasse
		return null;
	}
	

	/**
	 * Uebertraegt Gesamtlaenge und Abschnittslaengen in umgekehrter Reihenfolge auf die Gegenrichtung.
	 * @param dest
	 */
	public void fill(Street dest) {
		// Both directions must have the same number of points, otherwise nothing is copied.
		if (dest.numPoints != this.numPoints) {
			// error
			return;
		}

		dest.dTotalPixLen = this.dTotalPixLen;

		for (int i = 0; i < this.numPoints-1; i++) {
			// Reversed: with 4 points, sections 0,1,2 land at 2,1,0, matching the reversed point
			// order.
			dest.dSectionPixLen[numPoints-2-i] = this.dSectionPixLen[i];
		}		
	}

	
	public static Street getStreet(String key) {
		return allStreets.get(key);
	}
	
	public int[] getX() {
		return x;
	}
	
	
	public int[] getY() {
		return y;
	}
	
	
	public int getX(int index) {
		return x[index];
	}

	
	public int getY(int index) {
		return y[index];
	}

	
	public String getName() {
		return sName;
	}
	

	public Point getPoint(int index) {
		return new Point(x[index], y[index]);
	}


	public int getNumPoints() {
		return numPoints;
	}
	
	
	public int getNumPolyPoints() {
		return numPolyPoints;
	}
	
	
	/**
	 * start must be a multiple of 4 and at most numPolyPoints-4. A fresh copy is returned, so
	 * callers may scale it.
	 */
	public int[] getXPoly(int start) {
		
		int[] tmp = new int[4];

		int ti = 0;
		for (int i = start; i < (start + 4); i++) {
			tmp[ti] = xPoly[i];
			ti++;
		}
			
		return tmp;
	}
	

	public int[] getYPoly(int start) {
		
		int[] tmp = new int[4];

		int ti = 0;
		for (int i = start; i < (start + 4); i++) {
			tmp[ti] = yPoly[i];
			ti++;
		}
			
		return tmp;

	}
}
