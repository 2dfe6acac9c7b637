package ro.dalvetec.security.manager;

import java.security.Permission;

import ro.dalvetec.security.Sandbox;
import ro.dalvetec.security.permissions.URLPermissionFactory;

/**
 * Security manager that joins the additional checks of the {@link Sandbox} to the normal ones.
 */
public class SandboxSecurityManager extends SecurityManager {

  /**
   * The security manager installed before this one, or <code>null</code>.
   */
  private final SecurityManager original;

  /**
   * Computes if sandboxed code may read a system property. Can be null.
   */
  private final SystemPropertyPermissionChecker propertyChecker;

  /**
   * If true, a URL request on a thread marked for connection confirmation always asks.
   */
  private final boolean alwaysAskURLConfirmation;

  /**
   * Constructor.
   * 
   * @param original The security manager installed before this one, or <code>null</code>.
   * @param propertyChecker Computes if sandboxed code may read a system property. Can be null.
   * @param alwaysAskURLConfirmation If true, a URL request on a marked thread always asks.
   */
  public SandboxSecurityManager(SecurityManager original, SystemPropertyPermissionChecker propertyChecker,
      boolean alwaysAskURLConfirmation) {
    this.original = original;
    this.propertyChecker = propertyChecker;
    this.alwaysAskURLConfirmation = alwaysAskURLConfirmation;
  }

  /**
   * @return The security manager installed before this one, or <code>null</code>.
   */
  public SecurityManager getOriginal() {
    return original;
  }

  /**
   * Checks a permission with the original security manager, or against the installed policy when there was none.
   * A {@link java.net.URLPermission} first passes the additional URL check, and is then checked as the permission
   * that {@link URLPermissionFactory} makes for the same URL and actions.
   * 
   * @see java.lang.SecurityManager#checkPermission(Permission)
   */
  @Override
  public void checkPermission(Permission perm) {
    Permission toCheck = perm;
    if (perm instanceof java.net.URLPermission) {
      Sandbox.additionalCheckURL(perm.getName(), alwaysAskURLConfirmation);
      Permission urlPermission = URLPermissionFactory.newURLPermission(perm.getName(), perm.getActions());
      if (urlPermission != null) {
        toCheck = urlPermission;
      }
    }
    if (original != null) {
      original.checkPermission(toCheck);
    } else {
      super.checkPermission(toCheck);
    }
  }

  /**
   * @see java.lang.SecurityManager#checkConnect(String, int)
   */
  @Override
  public void checkConnect(String host, int port) {
    super.checkConnect(host, port);
    Sandbox.additionalCheckConnect(host, port);
  }

  /**
   * @see java.lang.SecurityManager#checkWrite(String)
   */
  @Override
  public void checkWrite(String file) {
    super.checkWrite(file);
    Sandbox.additionalCheckWrite(file);
  }

  /**
   * @see java.lang.SecurityManager#checkAccess(ThreadGroup)
   */
  @Override
  public void checkAccess(ThreadGroup g) {
    super.checkAccess(g);
    Sandbox.additionalCheckThread(g);
  }

  /**
   * Sandboxed code may read only the properties that the property checker allows.
   * 
   * @see java.lang.SecurityManager#checkPropertyAccess(String)
   */
  @Override
  public void checkPropertyAccess(String key) {
    super.checkPropertyAccess(key);
    if (propertyChecker != null && Sandbox.inRestrictedContext() && !propertyChecker.isReadAllowed(key)) {
      throw new SecurityException("Reading the system property is not allowed: " + key);
    }
  }
}
