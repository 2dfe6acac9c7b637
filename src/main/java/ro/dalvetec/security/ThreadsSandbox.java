package ro.dalvetec.security;

import java.security.PrivilegedExceptionAction;

/**
 * Asks the user to confirm the thread creations of the threads marked for it.
 */
public final class ThreadsSandbox {

  /**
   * The message of the current thread's thread confirmation, or <code>null</code> when it is not marked.
   */
  private static final ThreadLocal<String> THREAD_CONFIRMATION = new ThreadLocal<>();

  /**
   * Asks a confirmation for a new thread in the group when the current thread is marked for it.
   * 
   * @param group The thread group where a new thread will be started.
   * 
   * @throws SecurityException If the user does not confirm.
   */
  public static void additionalCheckThread(final ThreadGroup group) {
    if (THREAD_CONFIRMATION.get() != null) {
      ConfirmationPane.confirm(THREAD_CONFIRMATION, group.getName());
    }
  }

  /**
   * Runs an action in a context that asks a confirmation with the given message before each thread creation.
   * 
   * @param message The message to be shown.
   * @param action The action.
   * 
   * @return The object returned by the action.
   * 
   * @throws Exception The exception thrown by the action.
   */
  public static <T> T runWithThreadConfirmation(final String message, PrivilegedExceptionAction<T> action) throws Exception {
    return ConfirmationPane.runMarked(THREAD_CONFIRMATION, message, action);
  }

  /**
   * Constructor.
   */
  private ThreadsSandbox() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
