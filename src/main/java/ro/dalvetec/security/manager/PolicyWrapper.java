package ro.dalvetec.security.manager;

import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Policy that wraps another policy and forwards to it.
 */
public class PolicyWrapper extends Policy {

  /**
   * The wrapped policy.
   */
  protected final Policy delegate;

  /**
   * Constructor.
   * 
   * @param delegate The wrapped policy.
   */
  public PolicyWrapper(Policy delegate) {
    this.delegate = delegate;
  }

  /**
   * @return The wrapped policy.
   */
  public Policy getDelegate() {
    return delegate;
  }

  /**
   * @see java.security.Policy#getPermissions(CodeSource)
   */
  @Override
  public PermissionCollection getPermissions(CodeSource codesource) {
    return delegate.getPermissions(codesource);
  }

  /**
   * @see java.security.Policy#getPermissions(ProtectionDomain)
   */
  @Override
  public PermissionCollection getPermissions(ProtectionDomain domain) {
    return delegate.getPermissions(domain);
  }

  /**
   * @see java.security.Policy#implies(ProtectionDomain, Permission)
   */
  @Override
  public boolean implies(ProtectionDomain domain, Permission permission) {
    return delegate.implies(domain, permission);
  }

  /**
   * @see java.security.Policy#refresh()
   */
  @Override
  public void refresh() {
    delegate.refresh();
  }
}
