package solvelor;

import com.objy.db.iapp.IooObj;

import java.net.URI;
import java.util.Map;

/**
 * IEntityBase is the basic interface for Entity objects.
 * 
 *
 */
public interface IEntityBase extends IooObj {
	
	/**
	 * Perform validation of entity. Results are contained in ValidationResult object.
	 * @return ValidationResult
	 */
	ValidationResult validate();
    
    /**
     * Does the current user have permission to read this object?
     */
    boolean canRead();
    
    /**
     * Does the current user have permission to write this object?
     */
    boolean canWrite();
    
    /**
     * Throw UserAccessException if cannot write.
     * @throws UserAccessException
     */
    void checkWrite() throws UserAccessException;
    
    /**
     * Throw UserAccessException if cannot read.
     * @throws UserAccessException
     */
    void checkRead() throws UserAccessException;

    /** 
     * Return all properties
     */
    Map<String, Object[]> getProperties();
    
    /**
     * Return properties owned by the authenticated user.
     */
    Map<String, Object> getMyProperties();
    
    /**
     * Add a property
     * @param name Name of property
     * @param value Value of property
     */
    void addProperty(String name, Object value);

    /**
     * Overload that identifies the property by a single char key rather than a String name.
     */
    void addProperty(char key, Object value);
    
    /**
     * Remove property 
     * @param name Name of of property
     */
    void removeProperty(String name);

    /**
     * Owner of this object.
     * @return owner of this object
     */
    User getOwner();
    
    
    /**
	 * Is this object incomplete (see Entity interface documentation)
	 */
	boolean isIncomplete();
	
	/**
	 * Complete this object (see Entity interface documentation)
	 */
	void complete();
	
	/**
	 * Return names of resources attached to this entity
	 * @return resource names
	 */
	String[] getResourceNames();
	
	/**
	 * Return resource with name
	 * @param name Resource name
	 * @return Resource object
	 */
	Resource getResource(String name);
	
	/**
	 * Return a list of resources attached to this entity
	 * @return List of Resource objects
	 */
	Iterable<Resource> getResourcesIterable();
	
	/**
	 * Generated unique ID of object
	 * @return UUID
	 */
	String getUuid();
	
	/**
	 * Add a resource with the given name and type
	 * @param name Name 
	 * @param resourceType Mime type of resource data (e.g., text/plain, video/avi, image/gif, ...) 
	 * @return Resource representing the data
	 */
	Resource addResource(String name, String resourceType);
	
	/**
	 * Add a resource with the given name
	 * @param name Name 
	 * @return Resource representing the data
	 */
	Resource addResource(String name);
	
	/**
	 * Add a resource from bytes
	 * @param name Name
	 * @param mimeType Mime type of resource data (e.g., text/plain, video/avi, image/gif, ...)
	 * @param data Resource data
	 * @return Resource representing the data
	 */
	Resource addResource(String name, String mimeType, byte [] data);
	
	/**
	 * Add a resource
	 * @param resource Resource Entity to add to this Entity
	 */
	void addResource(Resource resource);
	
	/**
	 * Remove a resource from this entity
	 * @param resource Resource to remove
	 */
	void removeResource(Resource resource);
    
    /**
     * toString method
     * 
     * @return String
     */
    @Override
    String toString();
    
    /**
	 * Print a helpful information about this object to the terminal
	 */
	void help();

	/**
	 * Solvelor URI of object in the form: ov://session-uuid/containerID/objectID
	 */
	URI getURI();
	
	/**
	 * Convenient string representation of the URI.
	 * @return Solvelor URI of object in the form: ov://session-uuid/containerID/objectID
	 */
	String getURIString();

	/**
	 * Returns every value stored under name, in the same Object[] form as the values of
	 * getProperties().
	 */
	Object [] getProperty(String name);

	/**
	 * Single value under name, in the same form as the values of getMyProperties().
	 */
	Object getMyProperty(String name);

	/**
	 * Redeclared here so deletion is part of this interface's contract, not only IooObj's.
	 */
	@Override
	void delete();

	/**
	 * Properties set by the owner, keyed by property name.
	 */
	Map<String, Object> getOwnerProperties();

	/**
	 * Single value under name, taken from the owner's properties.
	 */
	Object getOwnerProperty(String name);

	/**
	 * Properties set by the given user, keyed by property name.
	 */
	Map<String, Object> getUserProperties(User user);

	/**
	 * Adds a resource that refers to the given URL.
	 */
	Resource addURLResource(String name, String url);

	/**
	 * Like addURLResource(name, url), with a resource type as in addResource(name, resourceType).
	 */
	Resource addURLResource(String name, String url, String resourceType);
	
	/**
	 * Transfer ownership to the specified user.
	 * @param user New owner
	 * @throws UserAccessException 
	 */
	void transferOwnership(User user) throws UserAccessException;
}
