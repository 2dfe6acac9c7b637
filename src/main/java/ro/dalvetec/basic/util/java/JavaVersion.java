package ro.dalvetec.basic.util.java;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Java versions, compared with the version of the running JVM.
 */
public enum JavaVersion {
  /**
   * Java 12.
   */
  V_12(12);

  /**
   * The feature number of the running JVM, from <code>java.specification.version</code> ("1.8" is 8, "17" is 17).
   * Read with the library's own permissions, since the first use can come from a check made for sandboxed code.
   */
  private static final int CURRENT = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> {
    String version = System.getProperty("java.specification.version"); //$NON-NLS-1$
    return Integer.parseInt(version.startsWith("1.") ? version.substring(2) : version); //$NON-NLS-1$
  });

  /**
   * The feature number of this version.
   */
  private final int feature;

  /**
   * Constructor.
   * 
   * @param feature The feature number of this version.
   */
  JavaVersion(int feature) {
    this.feature = feature;
  }

  /**
   * @return <code>true</code> if the running JVM is of this version or newer.
   */
  public boolean isCurrentVersionOrNewer() {
    return CURRENT >= feature;
  }
}
