/*
 * Tests the installer's lifecycle inside one JVM, where the security manager and the global Policy
 * are shared state. Only the disable test carries @Order(1). JUnit's order-annotation orderer runs
 * it before the unannotated tests, so it sees the state from before any install. Each test leaves
 * the JVM with no manager and the policy it found, so the tests can run in any remaining order.
 */
package ro.dalvetec.security.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;

/**
 * Installing and restoring the sandbox.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SandboxSecurityManagerInstallerTest {

  /**
   * The disable-security property is honoured, and security counts as disabled until an install.
   */
  @Test
  @Order(1)
  void disablePropertyKeepsTheManagerOut() throws Exception {
    // Before any install in this JVM, security counts as disabled.
    assertTrue(SandboxSecurityManagerInstaller.isSecurityDisabled());
    // While this property is "true", both install variants return without installing anything, as
    // the next assertions check.
    System.setProperty("com.oxygenxml.disable.security", "true");
    SandboxSecurityManagerInstaller.installSecurityManager();
    SandboxSecurityManagerInstaller.installSecurityManagerStrict(null, false);
    assertNull(System.getSecurityManager());
    assertTrue(SandboxSecurityManagerInstaller.isSecurityDisabled());

    // Clearing the property is required; otherwise the following install would also be skipped.
    System.clearProperty("com.oxygenxml.disable.security");
    SandboxSecurityManagerInstaller.installSecurityManager();
    assertTrue(System.getSecurityManager() instanceof SandboxSecurityManager);
    assertFalse(SandboxSecurityManagerInstaller.isSecurityDisabled());
    // Restoring here lets the other tests start with no manager.
    SandboxSecurityManagerInstaller.restoreSecurityManager();
    assertNull(System.getSecurityManager());
  }

  /**
   * Every install method wraps the policy and installs the manager; restore gives back no manager and the policy.
   */
  @Test
  @SuppressWarnings("deprecation")
  void eachInstallIsUndoneByRestore() throws Throwable {
    // The current policy is kept so the test can check it becomes the wrapper's delegate and then
    // comes back unchanged.
    Policy policy = Policy.getPolicy();
    Executable[] installs = {
        () -> SandboxSecurityManagerInstaller.install(null, false),
        () -> SandboxSecurityManagerInstaller.installStrict(null, false),
        () -> SandboxSecurityManagerInstaller.installSecurityManager(null, true),
        () -> SandboxSecurityManagerInstaller.installSecurityManagerStrict(null, false)};
    for (Executable install : installs) {
      install.execute();
      assertTrue(System.getSecurityManager() instanceof SandboxSecurityManager);
      // While installed, the global policy is a PolicyWrapper whose delegate is the very policy
      // object captured above.
      assertSame(policy, ((PolicyWrapper) Policy.getPolicy()).getDelegate());
      // Restoring inside the loop means each entry point starts from no manager and the original
      // policy, as the two following assertions confirm.
      SandboxSecurityManagerInstaller.restore();
      assertNull(System.getSecurityManager());
      assertSame(policy, Policy.getPolicy());
    }
  }

  /**
   * A manager installed before the sandbox becomes its original and comes back on restore.
   */
  @Test
  void restoreGivesBackTheEarlierManager() throws Exception {
    Policy policy = Policy.getPolicy();
    // A policy granting everything lets the test code, under the plain manager installed next,
    // still install and remove managers itself.
    Policy.setPolicy(new Policy() {
      @Override
      public boolean implies(ProtectionDomain domain, Permission permission) {
        return true;
      }
    });
    SecurityManager earlier = new SecurityManager();
    System.setSecurityManager(earlier);
    SandboxSecurityManagerInstaller.installStrict(null, false);
    // The sandbox manager records whatever manager was in place at install time.
    assertSame(earlier, ((SandboxSecurityManager) System.getSecurityManager()).getOriginal());
    SandboxSecurityManagerInstaller.restore();
    // Restore puts back the earlier manager rather than leaving none.
    assertSame(earlier, System.getSecurityManager());
    // The manager is removed while the all-granting policy is still active, and only then is the
    // original policy put back.
    System.setSecurityManager(null);
    Policy.setPolicy(policy);
  }

  /**
   * The nested policy refreshes its delegate with a temporary policy file that grants all, then deletes the file.
   */
  @Test
  void nestedPolicyRefreshesTheDelegateWithAnAllPermissionFile() {
    StringBuilder read = new StringBuilder();
    // A one-element array lets the anonymous class record the path, since captured locals must be
    // effectively final.
    Path[] file = new Path[1];
    // The stub delegate's refresh reads the file named by java.security.policy at the moment it is
    // called, capturing what the nested policy provides during refresh.
    new SandboxSecurityManagerInstaller.OxygenPolicy(new Policy() {
      @Override
      public void refresh() {
        // The property must hold a file URI during the delegate's refresh; anything else would
        // make URI.create or Paths.get throw.
        file[0] = Paths.get(URI.create(System.getProperty("java.security.policy")));
        try {
          read.append(new String(Files.readAllBytes(file[0]), "UTF-8"));
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    }).refresh();
    assertTrue(read.toString().contains("permission java.security.AllPermission;"));
    // The file no longer exists once refresh has returned, so the nested policy deletes it after
    // the delegate's refresh.
    assertFalse(Files.exists(file[0]));
  }
}
