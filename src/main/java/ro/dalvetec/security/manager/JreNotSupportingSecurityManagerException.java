package ro.dalvetec.security.manager;

/**
 * Certain JREs doesn't support SecurityManager anymore.
 */
public class JreNotSupportingSecurityManagerException extends Exception {

  private static final long serialVersionUID = 5153957700013397L;

  /**
   * Constructor.
   * 
   * @param e The exception caused when the security manager is not supported.
   */
  public JreNotSupportingSecurityManagerException(UnsupportedOperationException e) {
    // Keeps the original UnsupportedOperationException as the cause, so the JRE's own reason stays
    // in the stack trace.
    super("SecurityManager cannot be installed in the current JRE version. Note that starting from java 24 Security Manager isn't supported.",
        e);
  }
}
