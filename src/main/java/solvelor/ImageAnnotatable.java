package solvelor;

/**
 * An object that holds coordinate systems in a container named in its scope.
 */
public interface ImageAnnotatable {

    /**
     * Looks up an object by the name it was given in this object's scope.
     */
    Object lookupObj(String name);

    /**
     * The authenticated user's coordinate system with name, or null.
     */
    CoordinateSystem getMyCoordinateSystem(String name);
}
