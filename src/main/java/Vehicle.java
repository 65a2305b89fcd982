import java.awt.Point;

/**
 * This class is for simple data storing,
 * to archive the fitting values without
 * much overhead which might occur if
 * multiple ArrayLists are used!
 */
public class Vehicle {

	public String sName;
	public Street stHomeStreet = null;
	public double dRelPosition;
	public double dSpeed;
	/**
	 * -1 until a car value has been set by setVehicle.
	 */
	public double dTankInhalt = -1;
	public boolean isActive;
	public boolean isCar;
	
	protected Point pXY = new Point(0,0);
	
	public Vehicle(String name, double speed) {
		this.sName = name;
		// -1 marks a vehicle that is not placed or has been removed.
		this.dRelPosition = -1;
		this.dSpeed = speed;
		this.pXY = new Point(0,0);
	}
}
