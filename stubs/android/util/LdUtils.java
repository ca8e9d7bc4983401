/*
 * Stand-in for android.util.LdUtils, a class of the emulator's own Android build (the host), which
 * no registry serves. It gives the path of the config file named by its argument inside the folder
 * that the system property "ldutils.config.dir" names (the temporary folder when it is unset).
 */
package android.util;

import java.io.File;

public class LdUtils {
    public static String get_valid_config_path(String name) {
        return new File(System.getProperty("ldutils.config.dir", System.getProperty("java.io.tmpdir")), name).getPath();
    }
}
