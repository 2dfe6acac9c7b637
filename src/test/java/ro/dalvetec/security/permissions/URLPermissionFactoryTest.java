/*
 * Runs a local HTTP server that answers every request with status 200 and no body, then installs
 * the strict sandbox. The tests check which permission class the factory returns, that malformed
 * input gives null, and that a granted URL permission lets sandboxed code reach that URL and no
 * other. Teardown removes the manager and then stops the server.
 */
package ro.dalvetec.security.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.Permissions;
import java.security.PrivilegedExceptionAction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ro.dalvetec.basic.statics.StaticComponentsRegistry;
import ro.dalvetec.security.Sandbox;
import ro.dalvetec.security.manager.SandboxSecurityManagerInstaller;
import ro.dalvetec.security.manager.URLPermission;

/**
 * URL permissions made by the factory, and granted to sandboxed code.
 */
class URLPermissionFactoryTest {

  private static HttpServer server;

  private static String base;

  @BeforeAll
  static void start() throws Exception {
    // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // A response length of -1 tells HttpServer to send no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    // The base URL is built from the port actually bound, not a fixed one.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    SandboxSecurityManagerInstaller.installStrict(null, false);
  }

  @AfterAll
  static void stop() {
    SandboxSecurityManagerInstaller.restore();
    server.stop(0);
  }

  /**
   * The shim on Java 12 and newer, java.net.URLPermission for a registered web component, null when malformed.
   */
  @Test
  void permissionTypes() {
    assertInstanceOf(URLPermission.class, URLPermissionFactory.newURLPermission("http://h/-", "GET"));
    // A malformed URL yields null rather than an exception.
    assertNull(URLPermissionFactory.newURLPermission("not a url", "GET"));
    // This registry flag makes the factory return java.net.URLPermission instead of the package's
    // own class.
    StaticComponentsRegistry.put("IS_WEBAUTHOR_COMPONENT", Boolean.TRUE);
    try {
      assertInstanceOf(java.net.URLPermission.class, URLPermissionFactory.newURLPermission("http://h/-", "GET"));
    } finally {
      // Resetting in finally keeps the flag from changing the permission type that grantedUrlOnly
      // receives, even when the assertion fails.
      StaticComponentsRegistry.put("IS_WEBAUTHOR_COMPONENT", Boolean.FALSE);
    }
  }

  /**
   * Sandboxed code granted a URL permission may request that URL, and no other.
   */
  @Test
  void grantedUrlOnly() throws Exception {
    Permissions perms = new Permissions();
    // The grant covers only GET on base + "/granted".
    perms.add(URLPermissionFactory.newURLPermission(base + "/granted", "GET"));
    // runWithPerms returns the action's result, here the HTTP status code.
    assertEquals(200, Sandbox.runWithPerms(get("/granted"), perms));
    // "/other" is not covered by the grant, so the request is refused.
    assertThrows(SecurityException.class, () -> Sandbox.runWithPerms(get("/other"), perms));
  }

  /**
   * The connection is opened only when the action runs, so the request, and the permission check
   * on it, happen inside the sandbox.
   */
  private static PrivilegedExceptionAction<Integer> get(String path) {
    return () -> {
      HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
      connection.connect();
      return connection.getResponseCode();
    };
  }
}
