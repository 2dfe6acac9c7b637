package ro.dalvetec.security.manager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Policy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.io.FileSystemUtil;

/**
 * Install and handles sandbox SecurityManager.
 */
public final class SandboxSecurityManagerInstaller {

  /**
   * Policy that delegates to the original policy and refreshes it with a policy file granting all permissions.
   */
  public static final class OxygenPolicy extends PolicyWrapper {
    
    /**
     * Constructor. Capture the old policy as parameter, so it can be used to delegate.
     * 
     * @param delegate The original policy in the properties.
     */
    public OxygenPolicy(Policy delegate) {
      super(delegate);
    }
    
    /**
     * @see java.security.Policy#refresh.
     */
    @Override
    public void refresh() {
      // Call refresh of original policy. This will reload the policy files set in all java security properties files.
      try {
        // Passes the delegate, not this wrapper. Calling refresh on the wrapper would recurse
        // without end.
        refreshPolicy(delegate);
      } catch (IOException e) {
        // Policy.refresh declares no checked exceptions, so a failure to write the temporary file
        // is only logged.
        LOGGER.error("Error refreshing security policy", e);
      }
    }
  }
  
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SandboxSecurityManagerInstaller.class.getName());

  /**
   * Install a sandbox security manager if no other security manager is installed.
   * 
   * @param propertyChecker Computes if reading various security sensitive properties is allowed. Can be null.
   * @param alwaysAskURLConfirmation If true than always ask a confirmation. This parameter is used from the additional 
   *                              dynamic permissions pane from the options dialog. 
   */
  @Deprecated
  public static void install(SystemPropertyPermissionChecker propertyChecker, boolean alwaysAskURLConfirmation) {
    // Errors are logged and swallowed, so the application continues without the sandbox.
    // installStrict propagates them instead.
    try {
      installInternal(propertyChecker, alwaysAskURLConfirmation);
    } catch (IOException ex) {
      LOGGER.error("Cannot install security manager. " + ex, ex);
    } catch (JreNotSupportingSecurityManagerException ex) {
      LOGGER.error("Cannot install security manager. Note that starting from java 24 Security Manager isn't supported.", ex);
    }
  }
  
  /**
   * Install a sandbox security manager if no other security manager is installed.
   * 
   * @param propertyChecker Computes if reading various security sensitive properties is allowed. Can be null.
   * @param alwaysAskURLConfirmation true to always ask if the code can open an URL.
   *        
   * @throws JreNotSupportingSecurityManagerException Exception thrown for certain JRE that can't install security manager.
   * @throws IOException If the temporary policy file cannot be written.
   */
  public static void installStrict(
      SystemPropertyPermissionChecker propertyChecker,
      boolean alwaysAskURLConfirmation) throws JreNotSupportingSecurityManagerException, IOException {
    installInternal(propertyChecker, alwaysAskURLConfirmation);
  }
  
  /**
   * Internal installation function.
   * 
   * @throws JreNotSupportingSecurityManagerException Exception thrown for certain JRE that can't install security manager.
   * @throws IOException If the temporary policy file cannot be written.
   */
  private static void installInternal(
      SystemPropertyPermissionChecker propertyChecker,
      boolean alwaysAskURLConfirmation) throws JreNotSupportingSecurityManagerException, IOException {
    try {
      SecurityManager delegate = System.getSecurityManager();
      // The policy is wrapped only when no manager exists yet. An existing manager is kept as the
      // delegate of the sandbox manager.
      if (delegate == null) {
        // Because the security manager is not set the policy must be refreshed here.
        Policy originalPolicy = Policy.getPolicy();
        // Install a policy that redirects to the actual read policy.
        Policy.setPolicy(new OxygenPolicy(originalPolicy));
        
        // The policy files might not be loaded when this method is called for the first.
        refreshPolicy(originalPolicy);
      }
      // System.setSecurityManager throws UnsupportedOperationException on JREs that do not allow
      // installing a manager at runtime. That case is reported as
      // JreNotSupportingSecurityManagerException.
      System.setSecurityManager(new SandboxSecurityManager(delegate, propertyChecker, alwaysAskURLConfirmation));
    } catch (UnsupportedOperationException e) {
      throw new JreNotSupportingSecurityManagerException(e);
    }
  }

  /**
   * Refreshes the given policy using a temporary policy file that grants all permissions.
   * 
   * @param policy The policy implementation.
   */
  private static void refreshPolicy(Policy policy) throws IOException {
    // Reading of the policy files is forced using Policy.refresh().
    final String policyString = "grant { permission java.security.AllPermission; };"; //$NON-NLS-1$
    File dir = null;
    // Create temporary file in Oxygen temp directory.
    File oxygenTempDir = FileSystemUtil.getOxygenTempDirectory();
    // If the directory neither exists nor can be created, dir stays null and createTempFile falls
    // back to the default temporary directory.
    if (oxygenTempDir.exists() || oxygenTempDir.mkdir()) {
      dir = oxygenTempDir;
    }
    File policyFile = File.createTempFile("oxy_policy", ".txt", dir);
    try {
      // The stream is closed before refresh() so the policy reads the complete file.
      try (OutputStream fos = Files.newOutputStream(policyFile.toPath())) {
        fos.write(policyString.getBytes(StandardCharsets.UTF_8));
      }
      // Set model policy as the current policy.
      System.setProperty("java.security.policy", policyFile.toURI().toURL().toString()); //$NON-NLS-1$
  
      // refresh() reads the file named by the java.security.policy property, so the property must
      // be set first.
      policy.refresh();
    } finally {
      try {
        // Runs even when refresh() throws. A failed delete is only logged so that it does not hide
        // the original exception.
        Files.delete(policyFile.toPath());
      } catch (IOException e) {
        LOGGER.warn("Could not delete temporary security policy file: " + policyFile, e);
      }
    }
  }
  
  /**
   * Restore the previously installed security manager (if any).
   */
  public static void restore() {
    SecurityManager manager = System.getSecurityManager();
    if (manager instanceof SandboxSecurityManager) {
      SecurityManager original = ((SandboxSecurityManager)manager).getOriginal();
      
      // We have a sandbox security manager installed. Remove it.
      System.setSecurityManager(null);
      
      // Remove the policy wrapper installed when the sandbox security manager was installed.
      final Policy policy = Policy.getPolicy();
      // Only a wrapper installed by this class is unwrapped. Any other policy is left in place.
      if (policy instanceof PolicyWrapper) {
        Policy delegate = ((PolicyWrapper) policy).getDelegate();
        Policy.setPolicy(delegate);
        delegate.refresh();
      }
      
      // Reinstalls the manager that was present before the sandbox, or none if there was none.
      System.setSecurityManager(original);
    }
  }
  
  /**
   * Install a sandbox security manager if no other security manager is installed.  
   */
  @Deprecated
  public static void installSecurityManager() {
    installSecurityManager(null, true);
  }
  
  /**
   * Install a sandbox security manager if no other security manager is installed.
   * 
   * @param propertyChecker Computes if reading various security sensitive properties is allowed. Can be null.
   * @param alwaysAskURLConfirmation If true than always ask a confirmation. This parameter is used from the additional 
   *                              dynamic permissions pane from the options dialog.             
   */
  @Deprecated
  public static void installSecurityManager(SystemPropertyPermissionChecker propertyChecker, boolean alwaysAskURLConfirmation) {
    // Boolean.getBoolean is true only when the property equals "true", ignoring case. Any other
    // value keeps security enabled.
    if (!Boolean.getBoolean("com.oxygenxml.disable.security")) { //$NON-NLS-1$
      // Set before installing and never reset, so it stays false even if installation fails.
      securityDisabled = false;
      install(propertyChecker, alwaysAskURLConfirmation);
    }
  }
  
  /**
   * Install a sandbox security manager if no other security manager is installed.
   * 
   * @param propertyChecker Computes if reading various security sensitive properties is allowed. Can be null.
   * @param alwaysAskURLConfirmation If true than always ask a confirmation.
   * 
   * @throws JreNotSupportingSecurityManagerException Exception thrown for certain JRE that can't install security manager.
   * @throws IOException If the temporary policy file cannot be written.
   */
  public static void installSecurityManagerStrict(
      SystemPropertyPermissionChecker propertyChecker, boolean alwaysAskURLConfirmation) throws JreNotSupportingSecurityManagerException, IOException {
    if (!Boolean.getBoolean("com.oxygenxml.disable.security")) { //$NON-NLS-1$
      securityDisabled = false;
      installStrict(propertyChecker, alwaysAskURLConfirmation);
    }
  }

  /**
   * Restore the previously installed security manager (if any).
   */
  public static void restoreSecurityManager() {
    restore();
  }
  
  /**
   * True if the security manager is disabled.
   */
  private static boolean securityDisabled = true;
  
  /**
   * @return True if the security manager is disabled.
   */
  public static boolean isSecurityDisabled() {
    return securityDisabled;
  }
  
  /**
   * Constructor.
   */
  private SandboxSecurityManagerInstaller() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
