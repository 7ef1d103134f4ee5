/*
 * Classifies the running system as Windows or Other by the prefix of the os.name property.
 */
package signertest;

public class OSDetector {

    public enum OSType {
        Windows, Other
    }

    public static OSType getOperatingSystemType() {
        // A missing property gives the empty default, which falls through to Other.
        String osName = System.getProperty("os.name", "");
        if (osName.startsWith("Windows")) {
            return OSType.Windows;
        }
        return OSType.Other;
    }
}
