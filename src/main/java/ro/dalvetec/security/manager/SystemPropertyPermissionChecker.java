package ro.dalvetec.security.manager;

/**
 * Computes if reading various security sensitive properties is allowed. Handed to the installer by the caller.
 */
public interface SystemPropertyPermissionChecker {

  /**
   * Tells whether sandboxed code may read a system property.
   * 
   * @param key The name of the system property.
   * 
   * @return <code>true</code> if the property may be read.
   */
  boolean isReadAllowed(String key);
}
