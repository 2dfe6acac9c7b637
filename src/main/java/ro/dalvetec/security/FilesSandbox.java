package ro.dalvetec.security;

import java.security.PrivilegedExceptionAction;

/**
 * Asks the user to confirm the file writes of the threads marked for it.
 */
public final class FilesSandbox {

  /**
   * The message of the current thread's write confirmation, or <code>null</code> when it is not marked.
   */
  private static final ThreadLocal<String> WRITE_CONFIRMATION = new ThreadLocal<>();

  /**
   * Asks a confirmation for writing the file when the current thread is marked for it.
   * 
   * @param file The file on which it will be written.
   * 
   * @throws SecurityException If the user does not confirm.
   */
  public static void additionalCheckWrite(final String file) {
    if (WRITE_CONFIRMATION.get() != null) {
      ConfirmationPane.confirm(WRITE_CONFIRMATION, file);
    }
  }

  /**
   * Runs an action in a context that asks a confirmation with the given message before each file write.
   * 
   * @param message The message to be shown.
   * @param action The action.
   * 
   * @return The object returned by the action.
   * 
   * @throws Exception The exception thrown by the action.
   */
  public static <T> T runWithWriteConfirmation(final String message, PrivilegedExceptionAction<T> action) throws Exception {
    return ConfirmationPane.runMarked(WRITE_CONFIRMATION, message, action);
  }

  /**
   * Constructor.
   */
  private FilesSandbox() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
