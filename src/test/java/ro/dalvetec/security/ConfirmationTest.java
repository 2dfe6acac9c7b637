package ro.dalvetec.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ro.dalvetec.security.manager.SandboxSecurityManagerInstaller;

/**
 * The confirmation panes of connections, file writes and thread creations. A watcher answers each pane that shows
 * with {@link #answer} and keeps its message in {@link #asked}. By name, connections run before the URL request
 * allows their host.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ConfirmationTest {

  @TempDir
  static Path dir;

  private static final List<String> asked = new CopyOnWriteArrayList<>();

  private static volatile int answer;

  private static ServerSocket server;

  @BeforeAll
  static void install() throws Exception {
    server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    Thread watcher = new Thread(ConfirmationTest::answerPanes);
    watcher.setDaemon(true);
    watcher.start();
    SandboxSecurityManagerInstaller.installStrict(null, true);
  }

  @AfterAll
  static void restore() throws Exception {
    SandboxSecurityManagerInstaller.restore();
    server.close();
  }

  @BeforeEach
  void clear() {
    asked.clear();
  }

  /**
   * Answers every pane that shows, on the poll after it first shows: a pane hidden before its modal loop has
   * started would leave the asking thread waiting for ever.
   */
  private static void answerPanes() {
    Set<Window> seen = new HashSet<>();
    try {
      while (true) {
        for (Window window : Window.getWindows()) {
          if (window.isShowing() && window instanceof JDialog && !seen.add(window)) {
            JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            asked.add(String.valueOf(pane.getMessage()));
            SwingUtilities.invokeAndWait(() -> pane.setValue(answer));
          }
        }
        Thread.sleep(50);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * No refuses a connection, Yes allows the host for later connections; a safe connect context asks for it again.
   */
  @Test
  void connections() throws Exception {
    int port = server.getLocalPort();
    PrivilegedExceptionAction<Socket> connect = () -> new Socket("127.0.0.1", port);
    answer = JOptionPane.NO_OPTION;
    assertThrows(SecurityException.class,
        () -> Sandbox.runWithConnectConfirmation("Connect?", connect).close());
    assertEquals("Connect?\n127.0.0.1:" + port, asked.get(0));

    answer = JOptionPane.YES_OPTION;
    Sandbox.runWithConnectConfirmation("Connect?", connect).close();
    Sandbox.runWithConnectConfirmation("Connect?", connect).close();
    assertEquals(2, asked.size());

    answer = JOptionPane.NO_OPTION;
    assertThrows(SecurityException.class, () -> Sandbox.runInSafeConnectContext(connect).close());
    assertEquals(3, asked.size());
    assertFalse(asked.get(2).startsWith("Connect?"));
  }

  /**
   * An HTTP request asks for its URL.
   */
  @Test
  void urlRequest() throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    http.start();
    String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/page";
    answer = JOptionPane.YES_OPTION;
    try {
      assertEquals(200, (int) Sandbox.runWithConnectConfirmation("Open?",
          (PrivilegedExceptionAction<Integer>) () -> ((HttpURLConnection) new URL(url).openConnection()).getResponseCode()));
    } finally {
      http.stop(0);
    }
    assertEquals("Open?\n" + url, asked.get(0));
  }

  /**
   * A file write asks; No leaves the file unwritten and Yes writes it.
   */
  @Test
  void fileWrite() throws Exception {
    Path file = dir.resolve("written.txt");
    answer = JOptionPane.NO_OPTION;
    assertThrows(SecurityException.class,
        () -> Sandbox.runWithWriteConfirmation("Write?", () -> Files.write(file, new byte[1])));
    assertFalse(Files.exists(file));
    answer = JOptionPane.YES_OPTION;
    Sandbox.runWithWriteConfirmation("Write?", () -> Files.write(file, new byte[1]));
    assertTrue(Files.exists(file));
    assertEquals("Write?\n" + file, asked.get(0));
  }

  /**
   * A new thread asks; No makes the constructor throw.
   */
  @Test
  void threadCreation() throws Exception {
    answer = JOptionPane.NO_OPTION;
    assertThrows(SecurityException.class, () -> Sandbox.runWithThreadConfirmation("Thread?", () -> new Thread(() -> {})));
    answer = JOptionPane.YES_OPTION;
    Sandbox.runWithThreadConfirmation("Thread?", () -> new Thread(() -> {}));
    assertEquals(2, asked.size());
    assertTrue(asked.get(0).startsWith("Thread?\n"));
  }

  /**
   * Outside the confirmation contexts nothing asks.
   */
  @Test
  void nothingAsksOutside() throws Exception {
    new Socket("127.0.0.1", server.getLocalPort()).close();
    Files.write(new File(dir.toFile(), "free.txt").toPath(), new byte[1]);
    new Thread(() -> {}).start();
    assertTrue(asked.isEmpty());
  }
}
