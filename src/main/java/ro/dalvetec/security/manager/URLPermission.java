package ro.dalvetec.security.manager;

import java.security.Permission;

/**
 * Permission to request a URL with given actions (HTTP methods and request headers). It matches URLs and actions as
 * {@link java.net.URLPermission} does.
 */
public final class URLPermission extends Permission {

  private static final long serialVersionUID = 2380577104914726781L;

  /**
   * The permission that does the matching.
   */
  private final java.net.URLPermission matcher;

  /**
   * Constructor.
   * 
   * @param url The URL of the permission. It can contain wildcards.
   * @param actions The actions (HTTP method + request headers) of the permission.
   * 
   * @throws IllegalArgumentException If the URL or the actions are malformed.
   */
  public URLPermission(String url, String actions) {
    super(url);
    matcher = new java.net.URLPermission(url, actions);
  }

  /**
   * @see java.security.Permission#implies(Permission)
   */
  @Override
  public boolean implies(Permission permission) {
    return permission instanceof URLPermission && matcher.implies(((URLPermission) permission).matcher);
  }

  /**
   * @see java.security.Permission#equals(Object)
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof URLPermission && matcher.equals(((URLPermission) obj).matcher);
  }

  /**
   * @see java.security.Permission#hashCode()
   */
  @Override
  public int hashCode() {
    return matcher.hashCode();
  }

  /**
   * @see java.security.Permission#getActions()
   */
  @Override
  public String getActions() {
    return matcher.getActions();
  }
}
