/*
 * Starts Jetty on a free port with AltRmiServlet mounted at /altrmi, once for the whole class, and
 * drives ExampleService over real HTTP. TestClient extends ExampleClient to choose the HTTP
 * method, capture what Client logs, and call any class or method id, including ones the service
 * lacks. The tests check values, nulls, server-side failures, hand-built malformed bodies and a
 * port with no listener; the two static fields set in startServer are shared by every test.
 */
package com.veldavo.altrmi.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.veldavo.altrmi.example.ExampleClient;
import com.veldavo.altrmi.protocol.AltRmiBuffer;
import com.veldavo.altrmi.protocol.AltRmiInputStream;
import com.veldavo.altrmi.protocol.NullValue;
import com.veldavo.altrmi.protocol.Types;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.rmi.RemoteException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs AltRmiServlet in embedded Jetty, where its init() reads the test alternativeRMI.properties,
 * and calls the example service through the example client.
 */
public class AltRmiServletTest {

    private static Server server;
    private static URL url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port; the real port is read back from the
        // first connector once the server has started.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(AltRmiServlet.class, "/altrmi");
        server.setHandler(context);
        server.start();
        url = new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/altrmi");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** A client whose requests use the given HTTP method and whose logged errors are kept */
    private static class TestClient extends ExampleClient {
        private String method;
        private Throwable logged;

        TestClient(URL server, String method) {
            super(server);
            this.method = method;
        }

        /**
         * Sets the request method on the connection that Client opens, so tests can send PUT or
         * POST.
         */
        protected HttpURLConnection openConnection() throws IOException {
            HttpURLConnection cnn = super.openConnection();
            cnn.setRequestMethod(method);
            return cnn;
        }

        /**
         * Keeps the throwable instead of logging it, so a test can assert that an error was
         * reported.
         */
        protected void logError(String msg, Throwable t) {
            logged = t;
        }

        /**
         * Exposes the protected execute so tests can name any class and method id.
         */
        Object call(String classId, String methodId, Object[] params) throws RemoteException {
            return execute(classId, methodId, params);
        }
    }

    private static void assertRemoteError(String message, TestClient client, String classId, String methodId) {
        try {
            // Parameters are null, and the check only requires the server's message to contain the
            // expected text.
            client.call(classId, methodId, null);
            fail("no error for " + classId + "." + methodId);
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void valuesComeBack() throws RemoteException {
        ExampleClient client = new ExampleClient(url);
        assertEquals("Hello, world", client.greet("world"));
        assertEquals(new Integer(5), client.add(2, 3));
        assertArrayEquals(new int[] { 3, 2, 1 }, client.reverse(new int[] { 1, 2, 3 }));
        assertNull(client.nothing());
        client.ping();
        // A NullValue for STRING reaches greet as a null String, which string concatenation
        // renders as "null".
        Object[] nullName = { new NullValue(Types.STRING) };
        assertEquals("Hello, null", new TestClient(url, "PUT").call("example", "greet", nullName));
    }

    @Test
    public void postIsHandledLikePut() throws RemoteException {
        assertEquals("Hello, post", new TestClient(url, "POST").greet("post"));
    }

    @Test
    public void failuresReachTheCallerWithTheServerMessage() throws RemoteException {
        TestClient client = new TestClient(url, "PUT");
        assertRemoteError("Specified class not available", client, "unknown", "greet");
        // The message is expected to name the missing method together with the service class.
        assertRemoteError("ExampleService.missing()", client, "example", "missing");
        assertRemoteError("The example service failed", client, "example", "fail");
    }

    /** Sends a raw request body and returns the RemoteException it is answered with */
    private static RemoteException rawRequestError(AltRmiBuffer body) throws IOException {
        // Bypasses Client to send a hand-built body; if the reply is read without a
        // RemoteException, the finally still disconnects and the AssertionError below is thrown.
        body.close();
        HttpURLConnection cnn = new TestClient(url, "PUT").openConnection();
        cnn.getOutputStream().write(body.getBytes());
        try {
            new AltRmiInputStream(cnn.getInputStream()).readObject();
        } catch (RemoteException e) {
            return e;
        } finally {
            cnn.disconnect();
        }
        throw new AssertionError("no error");
    }

    @Test
    public void malformedRequestsAreAnsweredWithAnError() throws IOException {
        AltRmiBuffer truncated = new AltRmiBuffer();
        truncated.writeString("example");
        // A body holding only a class id is expected to be refused as lacking parameters.
        assertEquals("Insufficient parameters", rawRequestError(truncated).getMessage());

        AltRmiBuffer tooManyParams = new AltRmiBuffer();
        tooManyParams.writeString("example");
        tooManyParams.writeString("greet");
        // The class and method ids are followed by an int 1000 with no values after it.
        tooManyParams.writeInt(1000);
        assertEquals("Invalid number of parameters", rawRequestError(tooManyParams).getMessage());
    }

    @Test
    public void unreachableServerIsLoggedAndGivesNull() throws IOException {
        // Binding port 0 and closing the socket leaves a port with no listener, so the connection
        // fails; greet is expected to return null and the failure to be logged rather than thrown.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        TestClient client = new TestClient(new URL("http://localhost:" + port + "/altrmi"), "PUT");
        assertNull(client.greet("nobody"));
        assertNotNull(client.logged);
    }

}
