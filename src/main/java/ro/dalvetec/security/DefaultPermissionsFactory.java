package ro.dalvetec.security;

import java.awt.AWTPermission;
import java.io.FilePermission;
import java.lang.reflect.ReflectPermission;
import java.net.SocketPermission;
import java.security.Permission;
import java.security.Permissions;
import java.util.PropertyPermission;

/**
 * Builds the permissions described by bitmask flags.
 */
public final class DefaultPermissionsFactory {

  /**
   * All the files.
   */
  private static final String ALL_FILES = "<<ALL FILES>>"; //$NON-NLS-1$

  /**
   * Constructs the permissions of every kind whose mask is set in the flags.
   * 
   * @param flags The flags describing the permissions to grant.
   * @param readFiles Mask of reading files.
   * @param writeFiles Mask of writing files.
   * @param deleteFiles Mask of deleting files.
   * @param connect Mask of connecting to hosts.
   * @param listenAndAccept Mask of listening for and accepting connections.
   * @param readSystemProperties Mask of reading system properties.
   * @param writeSystemProperties Mask of writing system properties.
   * @param runPrograms Mask of running programs.
   * @param manageThreads Mask of modifying threads and thread groups.
   * @param reflection Mask of suppressing the access checks of reflection.
   * @param classLoaders Mask of creating class loaders.
   * @param windowsAndClipboard Mask of windows, clipboard and the other AWT permissions.
   * @param exitVM Mask of exiting the VM.
   * 
   * @return The permissions of the kinds set in the flags.
   */
  public static Permissions getPermissionsFromFlags(long flags, long readFiles, long writeFiles, long deleteFiles,
      long connect, long listenAndAccept, long readSystemProperties, long writeSystemProperties, long runPrograms,
      long manageThreads, long reflection, long classLoaders, long windowsAndClipboard, long exitVM) {
    Permissions perms = new Permissions();
    addIfSet(perms, flags, readFiles, new FilePermission(ALL_FILES, "read")); //$NON-NLS-1$
    addIfSet(perms, flags, writeFiles, new FilePermission(ALL_FILES, "write")); //$NON-NLS-1$
    addIfSet(perms, flags, deleteFiles, new FilePermission(ALL_FILES, "delete")); //$NON-NLS-1$
    addIfSet(perms, flags, connect, new SocketPermission("*", "connect,resolve")); //$NON-NLS-1$ //$NON-NLS-2$
    addIfSet(perms, flags, listenAndAccept, new SocketPermission("*", "listen,accept,resolve")); //$NON-NLS-1$ //$NON-NLS-2$
    addIfSet(perms, flags, readSystemProperties, new PropertyPermission("*", "read")); //$NON-NLS-1$ //$NON-NLS-2$
    addIfSet(perms, flags, writeSystemProperties, new PropertyPermission("*", "write")); //$NON-NLS-1$ //$NON-NLS-2$
    addIfSet(perms, flags, runPrograms, new FilePermission(ALL_FILES, "execute")); //$NON-NLS-1$
    addIfSet(perms, flags, manageThreads, new RuntimePermission("modifyThread")); //$NON-NLS-1$
    addIfSet(perms, flags, manageThreads, new RuntimePermission("modifyThreadGroup")); //$NON-NLS-1$
    addIfSet(perms, flags, reflection, new ReflectPermission("suppressAccessChecks")); //$NON-NLS-1$
    addIfSet(perms, flags, classLoaders, new RuntimePermission("createClassLoader")); //$NON-NLS-1$
    addIfSet(perms, flags, windowsAndClipboard, new AWTPermission("*")); //$NON-NLS-1$
    addIfSet(perms, flags, exitVM, new RuntimePermission("exitVM.*")); //$NON-NLS-1$
    return perms;
  }

  /**
   * Adds a permission if its mask is set in the flags.
   * 
   * @param perms The permissions to add to.
   * @param flags The flags.
   * @param mask The mask of the permission's kind.
   * @param permission The permission.
   */
  private static void addIfSet(Permissions perms, long flags, long mask, Permission permission) {
    if ((flags & mask) != 0) {
      perms.add(permission);
    }
  }

  /**
   * Constructor.
   */
  private DefaultPermissionsFactory() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
