package solvelor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What validate() found invalid: a message for each invalid key. Valid when nothing was put.
 */
public class ValidationResult {

    /**
     * LinkedHashMap keeps put order. Re-putting a key replaces its message but keeps its first
     * position.
     */
    private final Map<String, String> messages = new LinkedHashMap<>();

    /**
     * Records key as invalid, holding value.
     */
    public void put(String key, Object value) {
        // The cast picks the String overload; a null message yields the default text.
        put(key, value, (String) null);
    }

    /**
     * Records key as invalid when invalid is true.
     */
    public void put(String key, Object value, boolean invalid) {
        if (invalid) {
            put(key, value);
        }
    }

    public void put(String key, Object value, String message) {
        // Example: put("units", null) records "units is invalid: null".
        messages.put(key, message == null ? key + " is invalid: " + value : message);
    }

    public boolean isValid() {
        return messages.isEmpty();
    }

    /**
     * The invalid keys, in the order they were put, with their messages.
     */
    public Map<String, String> getMessages() {
        // A read-only view; later puts still show through it.
        return Collections.unmodifiableMap(messages);
    }
}
