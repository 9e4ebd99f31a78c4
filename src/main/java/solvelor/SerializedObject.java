package solvelor;

import java.util.HashMap;
import java.util.Map;

/**
 * An entity's data laid out for an HDF5 file: its location, its object dataset and its attributes.
 */
public class SerializedObject {

    private final String location;
    /**
     * The getters return these maps themselves, not copies, so callers can add entries.
     */
    private final Map<String, Object> objectDataset = new HashMap<>();
    private final Map<String, Object> attributes = new HashMap<>();

    public SerializedObject(String location) {
        this.location = location;
    }

    public void addToObjectDataset(Map<String, ?> data) {
        // A key already present is overwritten.
        objectDataset.putAll(data);
    }

    /**
     * Value comes before name, unlike Map.put. A repeated name replaces the earlier value.
     */
    public void addAttribute(Object value, String name) {
        attributes.put(name, value);
    }

    public String getLocation() {
        return location;
    }

    public Map<String, Object> getObjectDataset() {
        return objectDataset;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
