/*
 * Stores a named coordinate system for an image-annotatable object: a per-dimension reference
 * point, a units string and per-dimension scale factors. The getters and setters run through the
 * inherited transactionWrapped, calling fetch before each read and markModified before each write.
 * The conversion methods map values along one dimension into the system by subtracting the
 * reference point and multiplying by the scale factor, and map them back by the inverse. The
 * static helpers find systems with a query scan of a container named by
 * COORDINATE_SYSTEM_CONTAINER under the annotatable. They also insert a new system after rejecting
 * a name for which getMyCoordinateSystem already returns one.
 */
package solvelor;

import com.objy.db.ObjyRuntimeException;
import com.objy.db.app.ooContObj;
import com.objy.db.app.ooObj;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

public class CoordinateSystem extends EntityBase {
	
	private String name;
	private double[] origin;
	private String units;
	private double[] pixelsToUnits;
	/**
	 * The same container name is used for lookup in getCoordinateSystems and for creation in
	 * insertCoordinateSystem.
	 */
	private static String COORDINATE_SYSTEM_CONTAINER = "CoordinateSystemContainer";
	
	/**
	 * The units array is handed to setUnits(String[]), which stores it as a single string that
	 * getUnits later splits on ';'.
	 */
	protected CoordinateSystem (ooObj scope, User owner, String name, double[] referencePoint, String[] units,  double[] pixelsToUnits){
		super(scope, owner);
		if (referencePoint == null) {
			// A missing reference point becomes a zero vector sized by the scale factors; if
			// pixelsToUnits is also null, this line throws NullPointerException.
			referencePoint = new double[pixelsToUnits.length];
			for (int i = 0; i < referencePoint.length; i++) {
				referencePoint[i] = 0;
			}
		}
		setName(name);
		setReferencePoint(referencePoint);
		setUnits(units);
		setScaleFactors(pixelsToUnits);
	}
	
	public double[] getReferencePoint(){ return transactionWrapped(new Callable<double[]>(){ public double[] call(){ fetch(); return origin; }}); }
	
	/**
	 * Stores the caller's array reference as given, without copying it.
	 */
	public void setReferencePoint(final double[] refPoint){ transactionWrapped(new Runnable(){ public void run(){ markModified(); origin = refPoint; }}); }
	
	public String[] getUnits(){ 
		return transactionWrapped(new Callable<String[]>(){ public String[] call(){ fetch(); return units == null ? null : units.split(";"); }});
	}
	
	public void setUnits(String[] units) { 
		setUnits(IOBase.convertUnits(units)); 
	}
	
	protected void setUnits(final String value){ transactionWrapped(new Runnable(){ public void run() { markModified(); units = value; }}); }
	
	public double[] getScaleFactors(){ return transactionWrapped(new Callable<double[]>(){ public double[] call(){ fetch(); return pixelsToUnits; }}); }
	
	public void setScaleFactors(final double[] scaleFactors){ transactionWrapped(new Runnable(){ public void run(){ markModified(); pixelsToUnits = scaleFactors; }}); }

	public String getName(){ return transactionWrapped(new Callable<String>(){ public String call(){ fetch(); return name; }}); }
	
	/**
	 * Unlike the other setters, this one assigns the field directly, without transactionWrapped or
	 * markModified; the constructor calls it.
	 */
	protected void setName(String name){ this.name = name; }
	
	
	/**
	 * Only the scale factors' length is checked against dimension. For example, with origin
	 * [10,20], scale [0.5,2], dimension 1 and input [21,25], the result is [(21-20)*2, (25-20)*2]
	 * = [2,10].
	 */
	protected double[] toCoordinateSystem(double[] coordinates, int dimension) {
		if (getScaleFactors().length <= dimension) {
			throw new SolvelorException("Invalid coordinate system for coordinates!");
		}
		double[] translatedCoordinates = new double[coordinates.length];
		for (int i = 0; i < coordinates.length; i++) {
			translatedCoordinates[i] = toCoordinateSystem(coordinates[i], dimension);
		}
		return translatedCoordinates;
	}
	
	/**
	 * Each call reads the reference point and scale factors again through their transactional
	 * getters.
	 */
	protected double toCoordinateSystem(double coordinate, int dimension) {
		return  (coordinate - getReferencePoint()[dimension]) * getScaleFactors()[dimension];
	}
	
	protected double[] fromCoordinateSystem(double[] coordinates, int dimension) {
		if (getScaleFactors().length <= dimension) {
			throw new SolvelorException("Invalid coordinate system for coordinates!");
		}
		double[] translatedCoordinates = new double[coordinates.length];
		for (int i = 0; i < coordinates.length; i++) {
			translatedCoordinates[i] = fromCoordinateSystem(coordinates[i], dimension);
		}
		return translatedCoordinates;
	}
	
	/**
	 * This is the inverse of toCoordinateSystem: 20 + 2/2 = 21. A zero scale factor yields
	 * Infinity or NaN rather than an exception.
	 */
	protected double fromCoordinateSystem(double coordinate, int dimension) {
		return  getReferencePoint()[dimension] + (coordinate / getScaleFactors()[dimension]);
	}

	
	/**
	 * The pql string is passed as the predicate to the container scan. If the container lookup
	 * throws ObjyRuntimeException, the method returns an empty set.
	 */
	protected static Set<CoordinateSystem> getCoordinateSystems(ImageAnnotatable annotatable, String pql) {
		ooContObj c = null;
		try {	
			c = (ooContObj) annotatable.lookupObj(COORDINATE_SYSTEM_CONTAINER); 
		} catch (ObjyRuntimeException e) {
			// no container means no coordinate systems yet
			return new HashSet<>();
		} 
	
		Iterator<CoordinateSystem> itr = c.scan(CoordinateSystem.class.getName(), pql);
		Set<CoordinateSystem> css = new HashSet<>();
		while(itr.hasNext())
			css.add(itr.next());
		return css;
	}
	
	
	protected static CoordinateSystem insertCoordinateSystem(ImageAnnotatable i, User owner, String name, double[] origin, String[] units, double[] scaleFactors) {
		if( i.getMyCoordinateSystem(name) != null){
			throw new SolvelorException("CoordinateSystem exists with name '" + name + "' and owner '" + owner.getUsername() + "'!");
		}
		
		// The new system is created inside the annotatable's coordinate system container, so
		// getCoordinateSystems can later find it.
		ooContObj c = DatabaseUtilities.getContainerStatic((ooObj) i, COORDINATE_SYSTEM_CONTAINER);
		return new CoordinateSystem(c, owner, name, origin, units, scaleFactors);
	}
		
	public ValidationResult validate() {

		ValidationResult result = super.validate();
		if (this.getReferencePoint() == null || this.getReferencePoint().length == 0) {
			result.put("referencePoint", this.getReferencePoint());
		}
		if (this.getUnits() == null || this.getUnits().length == 0) {
			result.put("units", this.getUnits());
		}
		if (this.getScaleFactors() == null || this.getScaleFactors().length == 0) {
			result.put("scaleFactors", this.getScaleFactors());
		}
		
		// The dimension check runs only when all three values are non-null. For example, a
		// reference point of length 2 with 3 units adds a mismatch entry.
		if (this.getReferencePoint() != null && this.getUnits() != null && this.getScaleFactors() != null
				&& (this.getReferencePoint().length != this.getUnits().length
				|| this.getScaleFactors().length != this.getUnits().length)) {
			result.put("referencePoint dimensions", this.getReferencePoint().length, "The number of dimensions between the reference point, units, and scale factors don't match");
		}

		return result;
	}
	
}
