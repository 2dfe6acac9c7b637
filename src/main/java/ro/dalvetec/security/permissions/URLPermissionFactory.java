package ro.dalvetec.security.permissions;

import java.security.Permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.statics.StaticComponentsRegistry;
import ro.dalvetec.basic.util.java.JavaVersion;
import ro.dalvetec.security.manager.URLPermission;

/**
 * URL permission factory
 *
 */
public final class URLPermissionFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(URLPermissionFactory.class.getName());

  /**
   * Constructor.
   */
  private URLPermissionFactory() {
    // Throwing also blocks instantiation through reflection.
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }

  /**
   * Gets an URL permission of the appropriate type corresponding with the current Java version.
   *
   * <p>
   * The method takes into account that an URLPermission can be instantiated as 
   * {@link URLPermission} (security manager shim) or {@link java.net.URLPermission} (before Java 12 or for WebAuthor).
   * </p>
   * 
   * @param url The URL of the permission. It can contain wildcards.
   * @param actions The actions (HTTP method + request headers) of the permission.
   * @return The URL permission or <code>null</code> if the URL can't be parsed.
   */
  public static Permission newURLPermission(String url, String actions) {
    Permission perm = null;

    // Starting with Java 12 the java.net.URLPermission is used only for WebAuthor
    if (!JavaVersion.V_12.isCurrentVersionOrNewer() || isWebAuthor()) {
      // Yields null on a malformed URL instead of throwing, so the shim below is tried.
      perm = newURLPermissionFromJava18OrGreater(url, actions);
    }
    // Also reached when java.net.URLPermission rejected the URL, so the shim gets a second try;
    // null is returned only if every attempted type fails.
    if (perm == null) {
      try {
        perm = new URLPermission(url, actions);
      } catch (RuntimeException e) {
        // URL is malformed
        LOGGER.debug(String.valueOf(e), e);
      }
    }

    return perm;
  }

  /**
   * Is WebAuthor.
   * 
   * @return <code>true</code> for WebAuthor.
   */
  public static boolean isWebAuthor() {
    // A missing registry entry means not WebAuthor; a stored non-Boolean value fails this cast
    // with ClassCastException.
    Boolean webappComp = (Boolean) StaticComponentsRegistry.get("IS_WEBAUTHOR_COMPONENT");
    return webappComp == null ? false : webappComp;
  }

  /**
   * Returns an instance of {@link java.net.URLPermission} with the given parameters.
   * 
   * @param url The URL of the permission. It can contain wildcards.
   * @param actions The actions (HTTP method + request headers) of the permission.
   * @return The {@link java.net.URLPermission} instance or null if the URL is not valid.
   */
  @SuppressWarnings("squid:S1874")
  static Permission newURLPermissionFromJava18OrGreater(String url, String actions) {
    Permission perm = null;
    try {
      // A malformed URL or actions string throws IllegalArgumentException, which the caller sees
      // as null.
      perm = new java.net.URLPermission(url, actions);
    } catch (RuntimeException e) {
      // URL is malformed
      LOGGER.debug(String.valueOf(e), e);
    }
    return perm;
  }
}
