import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import ro.dalvetec.security.Sandbox;
import ro.dalvetec.security.manager.JreNotSupportingSecurityManagerException;
import ro.dalvetec.security.manager.SandboxSecurityManagerInstaller;

/**
 * Example of the library: installs the sandbox, prints what sandboxed reads and a confirmed write give, and restores
 * the earlier security manager. Arguments: the file to read, the file to write.
 */
public final class Example {

  /**
   * A step of the example.
   */
  private interface Step {
    /**
     * @return What the step gives.
     * @throws Exception If the step fails.
     */
    Object run() throws Exception;
  }

  /**
   * Runs the example.
   * 
   * @param args The file to read and the file to write.
   * 
   * @throws Exception If a step fails other than by a refusal.
   */
  public static void main(String[] args) throws Exception {
    Path read = Paths.get(args[0]);
    Path write = Paths.get(args[1]);
    try {
      SandboxSecurityManagerInstaller.installSecurityManagerStrict(key -> !"user.home".equals(key), false);
    } catch (JreNotSupportingSecurityManagerException e) {
      System.out.println(e.getMessage());
      System.exit(1);
    }
    try {
      print("Read " + read + " with no permissions",
          () -> Sandbox.runWithNoPerms(() -> Files.readAllLines(read).get(0)));
      print("Read " + read + " with the read-files flag",
          () -> Sandbox.runWithPerms(1, (PrivilegedExceptionAction<String>) () -> Files.readAllLines(read).get(0)));
      print("Read user.home with the read-properties flag",
          () -> Sandbox.runWithPerms(4, (PrivilegedAction<String>) () -> System.getProperty("user.home")));
      print("Read java.version with the read-properties flag",
          () -> Sandbox.runWithPerms(4, (PrivilegedAction<String>) () -> System.getProperty("java.version")));
      print("Write " + write + " after a confirmation",
          () -> Sandbox.runWithWriteConfirmation("The example asks to write a file.",
              () -> Files.write(write, "Written by the example.\n".getBytes(StandardCharsets.UTF_8))));
    } finally {
      SandboxSecurityManagerInstaller.restoreSecurityManager();
    }
  }

  /**
   * Prints whether a step was allowed, and what it gave or why it was refused.
   * 
   * @param what What the step does.
   * @param step The step.
   * 
   * @throws Exception If the step fails other than by a refusal.
   */
  private static void print(String what, Step step) throws Exception {
    try {
      System.out.println(what + ": allowed, " + step.run());
    } catch (SecurityException e) {
      System.out.println(what + ": refused, " + e.getMessage());
    }
  }

  /**
   * Constructor.
   */
  private Example() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
