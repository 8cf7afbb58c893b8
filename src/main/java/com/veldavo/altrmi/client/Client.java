package com.veldavo.altrmi.client;

import com.veldavo.altrmi.protocol.AltRmiBuffer;
import com.veldavo.altrmi.protocol.AltRmiInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * The client class. Notice that no code is specifc of the actual server
 * specification. This means that this code can be the only client code provided
 * as a client component. Implementors needs only to contact the servlet,
 * sending the bytes of an AltRmiBuffer.
 */
public class Client {

    private URL server;

    public Client(URL server) {
        this.server = server;
    }

    /**
     * Executes the remote call of the given method on the given class and
     * returns the value sent back by the server.
     */
    protected Object execute(String classId, String methodId, Object[] params) throws RemoteException {
        // Server failures come back as a RemoteException; an I/O failure is only logged, and the
        // call then returns null.
        Object ret = null;
        AltRmiBuffer buf = new AltRmiBuffer();
        buf.writeString(classId);
        buf.writeString(methodId);
        // A null params array is sent as zero arguments, the same as an empty array.
        if (params == null) {
            buf.writeInt(0);
        } else {
            buf.writeInt(params.length);
            for (int i = 0; i < params.length; i++) {
                buf.writeObject(params[i]);
            }
        }
        // The buffer is closed before getBytes, so the bytes sent are the finished request.
        buf.close();

        HttpURLConnection cnn = null;
        try {
            cnn = openConnection();

            // The request body is written and closed before the response is read.
            OutputStream out = cnn.getOutputStream();
            try {
                out.write(buf.getBytes());
            } finally {
                out.close();
            }

            AltRmiInputStream in = new AltRmiInputStream(cnn.getInputStream());
            try {
                ret = in.readObject();
            } finally {
                in.close();
            }
        } catch (RemoteException e) {
            // Resets the stack trace so the rethrown exception shows this client call site.
            e.fillInStackTrace();
            throw e;
        } catch (IOException e) {
            logError(e.getMessage(), e);
            return ret;
        } finally {
            // Runs on every path, including after an error, so the connection is always released.
            if (cnn != null) {
                cnn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Overridable; it must return a connection that accepts output, because execute writes the
     * request body to it.
     */
    protected HttpURLConnection openConnection() throws IOException {
        HttpURLConnection cnn;
        logDebug("CONNECTING TO: " + server.toString());
        cnn = (HttpURLConnection) server.openConnection();

        cnn.setAllowUserInteraction(false);
        cnn.setUseCaches(false);
        cnn.setDoInput(true);
        // Without doOutput the connection refuses getOutputStream.
        cnn.setDoOutput(true);
        cnn.setRequestMethod("PUT");
        cnn.setRequestProperty("Content-Type", "application/octet-stream");

        return cnn;
    }

    /**
     * Log an error. It can be overrided, the default implementation print the
     * message in System.err (standard error)
     */
    protected void logError(String msg, Throwable t) {
        System.err.println(msg);
        if (t != null) {
            t.printStackTrace();
        }
    }

    /**
     * Log a debug information. It can be overrided, the default implementation
     * print the message in System.err (standard error)
     */
    protected void logDebug(String msg) {
        System.err.println(msg);
    }

}
