package ro.dalvetec.security;

import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import javax.swing.JOptionPane;

/**
 * Marks threads for confirmation and shows the confirmation pane of the additional checks.
 */
final class ConfirmationPane {

  /**
   * The title of the pane.
   */
  private static final String TITLE = "Security confirmation";

  /**
   * Runs an action with the current thread marked with a message, and puts the earlier mark back afterwards.
   * 
   * @param <T> The type to be returned.
   * @param mark The mark of the current thread.
   * @param message The message to be shown when a confirmation is asked.
   * @param action The action.
   * 
   * @return The object returned by the action.
   * 
   * @throws Exception The exception thrown by the action.
   */
  static <T> T runMarked(ThreadLocal<String> mark, String message, PrivilegedExceptionAction<T> action) throws Exception {
    String previous = mark.get();
    mark.set(message);
    try {
      return action.run();
    } finally {
      mark.set(previous);
    }
  }

  /**
   * Runs an action with the current thread marked with a message, and puts the earlier mark back afterwards.
   * 
   * @param <T> The type to be returned.
   * @param mark The mark of the current thread.
   * @param message The message to be shown when a confirmation is asked.
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  static <T> T runMarked(ThreadLocal<String> mark, String message, PrivilegedAction<T> action) {
    String previous = mark.get();
    mark.set(message);
    try {
      return action.run();
    } finally {
      mark.set(previous);
    }
  }

  /**
   * Asks the user, with the message of the mark, to confirm an operation. The pane is shown with all permissions
   * and with the mark lifted, so that what the pane itself does asks nothing.
   * 
   * @param mark The mark of the current thread, holding the message.
   * @param asked What is asked for.
   * 
   * @throws SecurityException If the user does not confirm.
   */
  static void confirm(ThreadLocal<String> mark, String asked) {
    String message = mark.get();
    mark.set(null);
    try {
      int answer = Sandbox.runWithAllPerms((PrivilegedAction<Integer>) () -> JOptionPane.showConfirmDialog(
          null, message + "\n" + asked, TITLE, JOptionPane.YES_NO_OPTION));
      if (answer != JOptionPane.YES_OPTION) {
        throw new SecurityException("Not confirmed by the user: " + asked);
      }
    } finally {
      mark.set(message);
    }
  }

  /**
   * Constructor.
   */
  private ConfirmationPane() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
