package ro.dalvetec.security;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the user to confirm the connections of the threads marked for it.
 */
public final class ConnectionsSandbox {

  /**
   * The message asked in a safe connect context.
   */
  private static final String SAFE_CONNECT_MESSAGE = "A connection is about to be opened. Do you allow it?";

  /**
   * The message of the current thread's connect confirmation, or <code>null</code> when it is not marked.
   */
  private static final ThreadLocal<String> CONNECT_CONFIRMATION = new ThreadLocal<>();

  /**
   * The message of the current thread's safe connect context, or <code>null</code> when it is not in one.
   */
  private static final ThreadLocal<String> SAFE_CONNECT = new ThreadLocal<>();

  /**
   * The hosts that the user allowed, not asked again outside a safe connect context.
   */
  private static final Set<String> WHITELISTED_HOSTS = ConcurrentHashMap.newKeySet();

  /**
   * Asks a confirmation for connecting to the host when the current thread is marked for it.
   * 
   * @param host The host name.
   * @param port The port.
   * 
   * @throws SecurityException If the user does not confirm.
   */
  public static void additionalCheckConnect(final String host, final int port) {
    ThreadLocal<String> mark = markInForce();
    if (mark != null) {
      confirm(mark, host, host + ":" + port, false);
    }
  }

  /**
   * Asks a confirmation for opening the URL when the current thread is marked for connections.
   * 
   * @param urlStr The URL that is going to be open represented as a <code>String</code> object.
   * @param alwaysAskConfirmation If true than always ask a confirmation, even for an allowed host.
   * 
   * @throws SecurityException If the user does not confirm.
   */
  public static void additionalCheckURL(final String urlStr, boolean alwaysAskConfirmation) {
    ThreadLocal<String> mark = markInForce();
    if (mark != null) {
      try {
        confirm(mark, new URL(urlStr).getHost(), urlStr, alwaysAskConfirmation);
      } catch (MalformedURLException e) {
        throw new SecurityException("Cannot check the URL: " + urlStr, e);
      }
    }
  }

  /**
   * Runs an action in a context that asks a confirmation with the given message before connecting to a host
   * that was not allowed yet.
   * 
   * @param message The message to be shown.
   * @param action The action.
   * 
   * @return The object returned by the action.
   * 
   * @throws Exception The exception thrown by the action.
   */
  public static <T> T runWithConnectConfirmation(final String message, PrivilegedExceptionAction<T> action) throws Exception {
    return ConfirmationPane.runMarked(CONNECT_CONFIRMATION, message, action);
  }

  /**
   * Runs an action in a context that asks a confirmation with the given message before connecting to a host
   * that was not allowed yet.
   * 
   * @param message The message to be shown.
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  public static <T> T runWithConnectConfirmation(final String message, PrivilegedAction<T> action) {
    return ConfirmationPane.runMarked(CONNECT_CONFIRMATION, message, action);
  }

  /**
   * Runs an action in a context that asks a confirmation before every connection, to allowed hosts too.
   * 
   * @param action The action.
   * 
   * @return The object returned by the action.
   * 
   * @throws Exception The exception thrown by the action.
   */
  public static <T> T runInSafeConnectContext(PrivilegedExceptionAction<T> action) throws Exception {
    return ConfirmationPane.runMarked(SAFE_CONNECT, SAFE_CONNECT_MESSAGE, action);
  }

  /**
   * Runs an action in a context that asks a confirmation before every connection, to allowed hosts too.
   * 
   * @param action The action.
   * 
   * @return The object returned by the action.
   */
  public static <T> T runInSafeConnectContext(PrivilegedAction<T> action) {
    return ConfirmationPane.runMarked(SAFE_CONNECT, SAFE_CONNECT_MESSAGE, action);
  }

  /**
   * @return The mark that decides the current thread's connections: the safe connect context before the connect
   *         confirmation, or <code>null</code> when the thread is marked for neither.
   */
  private static ThreadLocal<String> markInForce() {
    if (SAFE_CONNECT.get() != null) {
      return SAFE_CONNECT;
    }
    return CONNECT_CONFIRMATION.get() != null ? CONNECT_CONFIRMATION : null;
  }

  /**
   * Asks a confirmation for a host, unless the host was allowed and neither the mark nor the caller asks always.
   * A host that the user allows is not asked again.
   * 
   * @param mark The mark in force.
   * @param host The host.
   * @param asked What is asked for.
   * @param alwaysAsk If true than always ask a confirmation.
   */
  private static void confirm(ThreadLocal<String> mark, String host, String asked, boolean alwaysAsk) {
    if (mark == SAFE_CONNECT || alwaysAsk || !WHITELISTED_HOSTS.contains(host)) {
      ConfirmationPane.confirm(mark, asked);
      WHITELISTED_HOSTS.add(host);
    }
  }

  /**
   * Constructor.
   */
  private ConnectionsSandbox() {
    throw new UnsupportedOperationException("Instantiation of this utility class is not allowed!");
  }
}
