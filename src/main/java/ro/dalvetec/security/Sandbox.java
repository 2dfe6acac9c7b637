package ro.dalvetec.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes tasks in a specific security context. 
 */
public final class Sandbox{
  
  /**
   * Is a helper class that represents a set of
   * AllPermission permissions.
   */
  static final class AllPermissionCollection extends PermissionCollection {
    /**
     * A flag to indicate whether or not to do
     * any implies() or elements() business...
     */
    private boolean all_allowed;

    /**
     * Create an empty AllPermissionCollection object.
     */
    public AllPermissionCollection() {
        // Starts empty: implies() and elements() report nothing until an AllPermission is added.
        all_allowed = false;
    }

    /**
     * The one instance that every enumeration from elements() hands out.
     */
    private AllPermission allPerms = new AllPermission();
    /**
     * Adds a permission to the AllPermissions.
     *
     * @param permission - the Permission object to add.
     */
    @Override
    public void add(final Permission permission) {
      // Only AllPermission is accepted. This is checked before the read-only state, so a wrong
      // type always gets IllegalArgumentException.
      if (! (permission instanceof AllPermission)) {
        throw new IllegalArgumentException("invalid permission: "+permission);
      }
      if (isReadOnly()) {
        throw new SecurityException("attempt to add a Permission to a readonly PermissionCollection");
      }
      // Repeated adds leave the same state. Nothing is counted, so elements() still yields at most
      // one entry.
      all_allowed = true; // No sense to enforce singleton .
    }

    /**
     * Check and see if this set of permissions implies the permissions
     * expressed in "permission".
     *
     * @param p the Permission object to compare
     *
     * @return <code>true</code> if an AllPermission was added to this collection.
     */
    @Override
    public boolean implies(final Permission p) {
        // The argument is not inspected: once an AllPermission has been added, every permission is
        // implied, and before that none is.
        return all_allowed;
    }

    /**
     * Returns an enumeration of all the AllPermission objects
     * in the container.
     *
     * @return an enumeration of all the AllPermission objects.
     */
    @Override
    public Enumeration<Permission> elements() {
      return new Enumeration<Permission>() {
        // Captured when the enumeration is created, so an add() made afterwards does not show up
        // in an enumeration already handed out.
        private boolean hasMore = all_allowed;
        public boolean hasMoreElements() {
          return hasMore;
        }
        public Permission nextElement() {
          // Ends the enumeration after the first element, so at most one AllPermission is ever
          // returned.
          hasMore  = false;
          return allPerms;
        }
      };
    }
  }
	
  /**
   * Logger for logging.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Sandbox.class.getName());
  
  /**
   * Thread local variable that keeps track of whether the thread is in the context of a restricted <code>AccesControlContext</code>.
   */
  private static ThreadLocal<Integer> restrictedContext = ThreadLocal.withInitial(() -> 0);
  
  /**
   * Performs additional check on the host name and port to which the connection will be open.
   * 
   * @param host The host name.
   * @param port The port.
   * 
   * @throws SecurityException In case the operation is not allowed.
   */
  public static void additionalCheckConnect(final String host, final int port) {
    ConnectionsSandbox.additionalCheckConnect(host, port);
  }

  /**
   * Performs additional checks on the files that will be written.
   * 
   * @param file The file on which it will be written.
   * 
   * @throws SecurityException In case the operation is not allowed.
   */
  public static void additionalCheckWrite(final String file) {
    FilesSandbox.additionalCheckWrite(file);
  }
  
  /**
   * Perform additional checks on the thread groups where threads will be started.
   *
   * @param group The thread group where a new thread will be started.
   * 
   * @throws SecurityException In case the operation is not allowed.
   */
  public static void additionalCheckThread(final ThreadGroup group) {
    ThreadsSandbox.additionalCheckThread(group);
  }
  
  /**
   * Perform additional checks on the URLs that will be opened.
   * 
   * @param urlStr The URL that is going to be open represented as a <code>String</code> object.
   * @param alwaysAskConfirmation If true than always ask a confirmation.
   * 
   * @throws SecurityException If the operation is rejected.
   */
  public static void additionalCheckURL(final String urlStr, boolean alwaysAskConfirmation) {
    ConnectionsSandbox.additionalCheckURL(urlStr, alwaysAskConfirmation);
  }
  
  /**
   * Constructs an <code>AccessControlContext</code> that has all permissions granted.
   * 
   * @return An <code>AccessControlContext</code> that has all permissions granted.
   */
  private static AccessControlContext createAllPermsContext() {
    // add() must come before the ProtectionDomain is built. The two-argument constructor makes the
    // collection read-only, and a later add() would throw SecurityException.
    AllPermissionCollection allPermissionCollection = new AllPermissionCollection();
    allPermissionCollection.add(new AllPermission());
    // No code location and no certificates. A domain built with the two-argument constructor is
    // static, so checks consult only this collection, never the installed Policy.
    final ProtectionDomain domain =
            new ProtectionDomain(new CodeSource(null, (Certificate[]) null), allPermissionCollection);
    return new AccessControlContext(new ProtectionDomain[]{domain});
  }
  
  /**
   * Runs an action with an <code>AccessControlContext</code> that has all permissions granted. 
   * 
   * @param <T> The type to be returned. 
   * @param action The action to be run.
   * 
   * @return The value returned by the run method of the action.
   * 
   * @throws PrivilegedActionException If the run method of the action throws a checked exception.
   */
  public static <T> T runWithAllPerms(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {    
    // doPrivileged with this context ends the stack walk at this frame, so restrictions from
    // enclosing contexts stop applying. The restricted counter is not touched, so
    // inRestrictedContext() keeps reporting an enclosing sandboxed call.
    return AccessController.doPrivileged(
        action, 
        createAllPermsContext());
  }
  
  /**
   * Runs an action with an <code>AccessControlContext</code> that has no permissions granted. 
   * 
   * @param <T> The type to be returned. 
   * @param action The action to be run.
   * 
   * @return The value returned by the run method of the action.
   * 
   * @throws PrivilegedActionException If the run method of the action throws a checked exception.
   */
  public static <T> T runWithNoPerms(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    // A null collection gives a static domain that grants nothing, so every checked operation
    // inside the action is denied.
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), null);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[]{domain});
    
    return runInContext(action, context);
  }
  
  /**
   * Runs an action with an <code>AccessControlContext</code> that has the given permissions granted.
   * 
   * @param <T> The type to be returned. 
   * @param action The action to be run.
   * @param perms Permission collection to be granted.
   * 
   * @return The value returned by the run method of the action.
   * 
   * @throws PrivilegedActionException If the run method of the action throws a checked exception.
   */
  public static <T> T runWithPerms(PrivilegedExceptionAction<T> action, PermissionCollection perms) throws PrivilegedActionException {
    
    // The ProtectionDomain marks the caller's collection read-only, so it cannot be extended after
    // this call. A null collection behaves like runWithNoPerms.
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), perms);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[]{domain});
    
    return runInContext(action, context);
  }
  
  /**
   * Runs an action with an <code>AccessControlContext</code> that has the permissions described by the flags granted.
   * 
   * @param <T> The type to be returned. 
   * @param flags Used to describe the permissions that would be granted.
   * @param action The action to be run.
   * 
   * @return The value returned by the run method of the action.
   * 
   * @throws PrivilegedActionException If the run method of the action throws a checked exception.
   */
  public static <T> T runWithPerms(long flags, final PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    // Gate check: when a security manager is installed, a caller lacking the permission gets
    // SecurityException before any context is built. With no manager the check is skipped. The
    // caller's context is passed on, so the check sees the calling code and not only this class.
    AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
    
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) {
        sm.checkPermission(new SecurityPermission("*"));
      }
      return null;
    }, AccessController.getContext());
    
    // Unlike the PrivilegedAction overload, this variant runs the SecurityPermission check first.
    Permissions perms = getPermissionsFromFlags(flags);
    
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), perms);
    
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[]{domain});

    LOGGER.debug("Running with protection domain: {}", domain);
    
    return runInContext(action, context);
  }
  
  /**
   * Constructs a <code>Permissions</code> object starting from the bitmask flags.
   * 
   * @param flags Flags used to describe the permissions that will be granted.
   * @return <code>Permissions</code> corresponding to the flags sent as parameters.
   */
  private static Permissions getPermissionsFromFlags(long flags) {
    // Bit masks of the individual permission kinds, in the order expected by the factory.
    return DefaultPermissionsFactory.getPermissionsFromFlags(flags,
        1L, 512L, 1024L, 2L, 128L, 4L, 8L, 16L, 32L,
        256L, 4096L, 64L, 2048L);
  }
  
  /**
   * Runs an action with an <code>AccessControlContext</code> that has all permissions granted. 
   * 
   * @param <T> The type to be returned. 
   * @param action The action to be run.
   * 
   * @return The value returned by the run method of the action.
   */
  public static <T> T runWithAllPerms(PrivilegedAction<T> action) {
    return AccessController.doPrivileged(
        action, 
        createAllPermsContext());
  }
  
  /**
   * Runs an action with an <code>AccessControlContext</code> that has the permissions described by the flags granted.
   * 
   * @param <T> The type to be returned. 
   * @param flags Used to describe the permissions that would be granted.
   * @param action The action to be run.
   * 
   * @return The value returned by the run method of the action.
   */
  public static <T> T runWithPerms(long flags, PrivilegedAction<T> action) {
    Permissions perms = getPermissionsFromFlags(flags);
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), perms);
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[]{domain});
    
    return runInContext(action, context);
  }
  
  /**
   * Runs an action in a context that will be forced to pop up an confirmation option pane with the given message. 
   * Only the code that is calling directly this method will be forced to ask for a confirmation. 
   * 
   * @param message The message to be shown.
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  public static <T> T runWithConnectConfirmation(final String message, PrivilegedExceptionAction<T> action) throws Exception {
    return ConnectionsSandbox.runWithConnectConfirmation(message, action);
  }
  
  /**
   * Runs an action in a context that will be forced to pop up an confirmation option pane with the given message. 
   * Only the code that is calling directly this method will be forced to ask for a confirmation. 
   * 
   * @param message The message to be shown.
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  public static <T> T runWithConnectConfirmation(final String message, PrivilegedAction<T> action) {
    return ConnectionsSandbox.runWithConnectConfirmation(message, action);
  }
  
  /**
   * Runs an action in a context that will not check if the hosts where the connection will be open are whitelisted
   * resulting in a forced popup of the confirmation option pane. Only the code that is calling directly this 
   * method will have this behavior. 
   * 
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  public static <T> T runInSafeConnectContext(PrivilegedExceptionAction<T> action) throws Exception {
    return ConnectionsSandbox.runInSafeConnectContext(action);
  }
  
  /**
   * Runs an action in a context that will not check if the hosts where the connection will be open are whitelisted
   * resulting in a forced popup of the confirmation option pane. Only the code that is calling directly this 
   * method will have this behavior. 
   * 
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  public static <T> T runInSafeConnectContext(PrivilegedAction<T> action) {
    return ConnectionsSandbox.runInSafeConnectContext(action);
  }
  
  /**
   * Runs an action in a context that will be forced to pop up an confirmation option pane with the given message for writing. 
   * Only the code that is calling directly this method will be forced to ask for a confirmation. 
   * 
   * @param message The message to be shown.
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  public static <T> T runWithWriteConfirmation(final String message, PrivilegedExceptionAction<T> action) throws Exception {
    return FilesSandbox.runWithWriteConfirmation(message, action);
  }

  /**
   * Runs an action in a context that will be forced to pop up an confirmation option pane with the given message for thread creation. 
   * Only the code that is calling directly this method will be forced to ask for a confirmation. 
   * 
   * @param message The message to be shown.
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  public static <T> T runWithThreadConfirmation(final String message, PrivilegedExceptionAction<T> action) throws Exception {
    return ThreadsSandbox.runWithThreadConfirmation(message, action);
  }
  
  /**
   * Constructor.
   */
  private Sandbox() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Runs the action in the give AccessControlContext
   * 
   * @param <T> The type to be returned. 
   * @param action The action to be run.
   * @param context The AccessControlContext used to set and run the action.
   * 
   * @return The action's returned value.
   * 
   * @throws PrivilegedActionException If the run method of the action throws a checked exception.
   */
  private static <T> T runInContext(PrivilegedExceptionAction<T> action, AccessControlContext context) throws PrivilegedActionException {
    // Increment before entering and decrement in finally, so the count is restored even when the
    // action throws. Nested sandboxed calls add up, and the thread stays restricted until the
    // outermost one returns.
    increaseRestrictedContextCounter();
    try {
      return AccessController.doPrivileged(action, context);
    } finally {
      decreaseRestrictedContextCounter();
    }
  }
  
  /**
   * Runs the action in the give AccessControlContext
   * 
   * @param <T> The type to be returned. 
   * @param action The action to be run.
   * @param context The AccessControlContext used to set and run the action.
   * 
   * @return The action's returned value.
   */
  private static <T> T runInContext(PrivilegedAction<T> action, AccessControlContext context) {
    increaseRestrictedContextCounter();
    try {
      return AccessController.doPrivileged(action, context);
    } finally {
      decreaseRestrictedContextCounter();
    }
  }
  
  /**
   * Increases the restricted context counter. 
   */
  private static void increaseRestrictedContextCounter() {
    // Goes through runWithAllPerms, which never changes the counter, so updating it cannot
    // recurse.
    runWithAllPerms((PrivilegedAction<Void>)() -> {
      restrictedContext.set(restrictedContext.get() + 1);
      return null;
    });
  }
  
  /**
   * Decreases the restricted context counter. 
   */
  private static void decreaseRestrictedContextCounter() {
    runWithAllPerms((PrivilegedAction<Void>)() -> {
      // Clamped at zero, so a decrement without a matching increment cannot push the count
      // negative and mask a later increment.
      restrictedContext.set(Math.max(0, restrictedContext.get() - 1));
      return null;
    });
  }
  
  /**
   * Tests whether the current execution context is restricted 
   * (if it is in the context of an AccessControlContext).
   * 
   * @return <code>true</code> if the current execution context is restricted
   */
  public static boolean inRestrictedContext() {
    return runWithAllPerms((PrivilegedAction<Boolean>)() -> {
      // A positive count means at least one runInContext call is still running on this thread.
      Integer counter = restrictedContext == null ? 0 : restrictedContext.get();
      return counter > 0;
    });
  }
}
