/*
 * Reports RUTOKEN when a fixed Windows library file exists and JACARTA otherwise, checking the
 * disk again on each call.
 */
package signertest;

import java.io.File;

public class Keys {

    public enum KeyVendor {
        JACARTA, RUTOKEN
    }

    private static final String RUTOKEN_LIBRARY = "C:/Windows/System32/rtPKCS11ECP-replica.dll";

    public static KeyVendor getVendorInsertedKey() {
        if (new File(RUTOKEN_LIBRARY).exists()) {
            return KeyVendor.RUTOKEN;
        }
        return KeyVendor.JACARTA;
    }
}
