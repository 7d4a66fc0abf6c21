/*
 * Loads a class by name and compares the implementation version declared by its package with a
 * dotted minimum, numerically and part by part.
 */
package kd.epm.eb.common.utils.pkgversioncheck;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Checks the version of an installed package through one of its classes.
 */
public class PkgVersionCheckService {

    private static final Log log = LogFactory.getLog(PkgVersionCheckService.class);
    /**
     * Eagerly created singleton; the service holds no state of its own.
     */
    private static final PkgVersionCheckService INSTANCE = new PkgVersionCheckService();

    public static PkgVersionCheckService getInstance() {
        return INSTANCE;
    }

    /**
     * True when the package of the class declares an implementation version of at least
     * minVersion (dotted numbers, e.g. 2.7.10 over 2.7.2). When the class is missing or its
     * package declares no version, the default is returned.
     */
    public boolean checkPkgVersionOverOrDefault(String className, String minVersion, boolean defaultValue) {
        String version;
        try {
            // Class.forName loads and initializes the class; LinkageError also covers a class that
            // is found but fails to link.
            Package pkg = Class.forName(className).getPackage();
            version = pkg == null ? null : pkg.getImplementationVersion();
        } catch (ClassNotFoundException | LinkageError e) {
            log.info("version check: class {} not found", className);
            return defaultValue;
        }
        if (version == null) {
            return defaultValue;
        }
        // Splitting on runs of non-digits ignores suffixes, so "2.7.10-SNAPSHOT" gives 2, 7, 10; a
        // leading non-digit yields an empty first part, which is read as 0.
        String[] have = version.split("[^0-9]+");
        String[] need = minVersion.split("\\.");
        for (int i = 0; i < need.length; i++) {
            // Parts missing from the installed version count as 0, so "2.7" passes against "2.7.0"
            // and fails against "2.7.1".
            int h = i < have.length && !have[i].isEmpty() ? Integer.parseInt(have[i]) : 0;
            int n = Integer.parseInt(need[i]);
            if (h != n) {
                return h > n;
            }
        }
        // When every part is equal, the minimum itself is accepted.
        return true;
    }
}
