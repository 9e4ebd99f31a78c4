package solvelor.database;

/**
 * Where Objectivity/DB and Solvelor are installed: the system property, then the environment
 * variable of the same name (SOLVELOR_OBJECTIVITY_DIRECTORY, SOLVELOR_DIRECTORY), then the
 * operating system's default.
 */
public class PlatformDescription {

    public String getObjectivityDirectory() {
        // Defaults are given in the order Windows, macOS, other.
        return setting("SOLVELOR_OBJECTIVITY_DIRECTORY", "C:\\Program Files\\Objectivity", "/Applications/Objectivity", "/opt/objectivity");
    }

    public String getSolvelorDirectory() {
        return setting("SOLVELOR_DIRECTORY", "C:\\Program Files\\Solvelor", "/Applications/Solvelor", "/opt/solvelor");
    }

    private static String setting(String name, String windowsDefault, String macDefault, String otherDefault) {
        String value = System.getProperty(name);
        // An empty property counts as unset and falls through to the environment variable.
        if (value == null || value.isEmpty()) {
            value = System.getenv(name);
        }
        if (value == null || value.isEmpty()) {
            // Checked in this order: "darwin" or "mac", then "windows". Anything else, Linux
            // included, gets the third default.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("darwin") || os.contains("mac")) {
                value = macDefault;
            } else if (os.contains("windows")) {
                value = windowsDefault;
            } else {
                value = otherDefault;
            }
        }
        return value;
    }
}
