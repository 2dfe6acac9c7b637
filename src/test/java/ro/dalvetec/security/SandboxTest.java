/*
 * Exercises the sandbox runner with a strict security manager installed once for the whole class.
 * The manager's property checker refuses only "user.home". The tests run actions with no
 * permissions, all permissions, an explicit Permissions set, or integer flags, and check which
 * file and property operations get through. Two shared actions read the static file field lazily,
 * so they see the file that setup writes. The manager is removed after all tests.
 */
package ro.dalvetec.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FilePermission;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.security.manager.SandboxSecurityManagerInstaller;

/**
 * Running actions with all, no, given or flag-chosen permissions, under the installed sandbox.
 */
class SandboxTest {

  @TempDir
  static Path dir;

  /**
   * This field is still null when the two actions below are created during class initialisation.
   * They read it only when run, so they see the file written by install.
   */
  private static Path file;

  /**
   * File.canRead consults the security manager's read check. Inside the sandbox without a read
   * grant it throws SecurityException instead of returning false, which is what the tests assert.
   */
  private static final PrivilegedAction<Boolean> CAN_READ = () -> file.toFile().canRead();

  /**
   * File.canWrite goes through the manager's write check the same way, so a missing grant surfaces
   * as SecurityException.
   */
  private static final PrivilegedAction<Boolean> CAN_WRITE = () -> file.toFile().canWrite();

  @BeforeAll
  static void install() throws Exception {
    // Files.write returns the path it wrote; the read test later compares its contents, the bytes
    // of "text".
    file = Files.write(dir.resolve("a.txt"), "text".getBytes());
    // The checker is a predicate on the property key that is false only for "user.home".
    // propertyFlagsAndChecker relies on this to see that key refused even when property reading is
    // granted.
    SandboxSecurityManagerInstaller.installStrict(key -> !"user.home".equals(key), false);
  }

  @AfterAll
  static void restore() {
    // Without this the manager would stay in the JVM for any test classes that run afterwards.
    SandboxSecurityManagerInstaller.restore();
  }

  /**
   * No permissions refuse what the same code does outside; all permissions inside let it through again.
   */
  @Test
  void noPermsRefuseAndAllPermsInsideAllow() throws Exception {
    PrivilegedExceptionAction<byte[]> read = () -> Files.readAllBytes(file);
    // Reading directly, outside the sandbox, shows the test code itself may read the file, so the
    // refusal on the next line comes from the sandbox alone.
    assertArrayEquals("text".getBytes(), read.run());
    assertThrows(SecurityException.class, () -> Sandbox.runWithNoPerms(read));
    // An all-permissions call nested inside a no-permissions call succeeds, so the inner call
    // lifts the outer restriction.
    assertArrayEquals("text".getBytes(), Sandbox.runWithNoPerms(() -> Sandbox.runWithAllPerms(read)));
    // The restricted-context check reports true only while inside the sandbox; the next line shows
    // it is false outside.
    assertTrue(Sandbox.runWithNoPerms(Sandbox::inRestrictedContext));
    assertFalse(Sandbox.inRestrictedContext());
  }

  /**
   * Given permissions are granted, and nothing else.
   */
  @Test
  void givenPermsOnly() throws Exception {
    Permissions perms = new Permissions();
    // The grant names this exact path with only the "read" action, so writing the same file stays
    // refused.
    perms.add(new FilePermission(file.toString(), "read"));
    // The method reference converts the shared action to whatever functional type this overload
    // accepts.
    assertTrue(Sandbox.runWithPerms(CAN_READ::run, perms));
    assertThrows(SecurityException.class, () -> Sandbox.runWithPerms(CAN_WRITE::run, perms));
  }

  /**
   * The file flags grant reading and writing, through both overloads; sandboxed code may not pick flags for itself.
   */
  @Test
  void fileFlags() throws Exception {
    // The assertions expect flag 1 to allow reading but not writing; 1 | 512 below allows both.
    assertTrue(Sandbox.runWithPerms(1, CAN_READ));
    assertThrows(SecurityException.class, () -> Sandbox.runWithPerms(1, CAN_WRITE));
    // The casts select the PrivilegedExceptionAction overload, so both overloads are covered for
    // the same flags.
    assertTrue(Sandbox.runWithPerms(1 | 512, (PrivilegedExceptionAction<Boolean>) CAN_READ::run));
    assertTrue(Sandbox.runWithPerms(1 | 512, (PrivilegedExceptionAction<Boolean>) CAN_WRITE::run));
    // Flag 0 grants neither reading nor writing the file.
    assertThrows(SecurityException.class, () -> Sandbox.runWithPerms(0, CAN_READ));
    assertThrows(SecurityException.class, () -> Sandbox.runWithPerms(0, CAN_WRITE));
    // Code already inside a no-permissions sandbox that asks for flag 1 is refused, so a sandboxed
    // action cannot widen its own rights.
    assertThrows(SecurityException.class, () -> Sandbox.runWithNoPerms(
        () -> Sandbox.runWithPerms(1, (PrivilegedExceptionAction<Boolean>) CAN_READ::run)));
  }

  /**
   * The property flags grant reading and writing properties; the checker still refuses user.home.
   */
  @Test
  void propertyFlagsAndChecker() {
    // Flag 4 lets java.version be read, and the value equals the one read outside the sandbox.
    assertEquals(System.getProperty("java.version"),
        Sandbox.runWithPerms(4, (PrivilegedAction<String>) () -> System.getProperty("java.version")));
    // Even with flag 4, the checker's refusal of "user.home" still results in SecurityException.
    assertThrows(SecurityException.class,
        () -> Sandbox.runWithPerms(4, (PrivilegedAction<String>) () -> System.getProperty("user.home")));
    assertThrows(SecurityException.class,
        () -> Sandbox.runWithPerms(0, (PrivilegedAction<String>) () -> System.setProperty("sandbox.test", "x")));
    // With flag 8 the write succeeds. The property stays set in the JVM after the sandbox returns,
    // which the next line checks from outside.
    Sandbox.runWithPerms(8, (PrivilegedAction<String>) () -> System.setProperty("sandbox.test", "x"));
    assertEquals("x", System.getProperty("sandbox.test"));
  }

  /**
   * A checked exception of the action comes back wrapped.
   */
  @Test
  void checkedExceptionIsWrapped() {
    // IOException is checked, so runWithPerms rethrows it wrapped in PrivilegedActionException.
    // getException returns the original IOException.
    PrivilegedActionException e = assertThrows(PrivilegedActionException.class,
        () -> Sandbox.runWithPerms(0, (PrivilegedExceptionAction<Void>) () -> {
          throw new IOException("failed");
        }));
    assertInstanceOf(IOException.class, e.getException());
  }
}
