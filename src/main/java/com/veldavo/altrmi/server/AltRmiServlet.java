/*
 * Runs server classes by name over HTTP. init merges every alternativeRMI.properties resource into
 * a map from short names to class names. Each request, whatever its verb, goes to doPut, which
 * reads a class name, a method name, an argument count and then typed arguments, noting each
 * argument's class. goMethod then makes a fresh instance of the mapped class, finds the public
 * method with exactly those parameter classes and invokes it. The result, a typed null or an ERROR
 * frame with the failure message is buffered, and exactly one such frame is written as the
 * response.
 */
package com.veldavo.altrmi.server;

import com.veldavo.altrmi.protocol.AltRmiBuffer;
import com.veldavo.altrmi.protocol.AltRmiInputStream;
import com.veldavo.altrmi.protocol.NullValue;
import com.veldavo.altrmi.protocol.Types;
import com.veldavo.altrmi.protocol.TypesUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base servlet. It executes a generic 'by name' remote execution of server
 * classes. You should create a properties file named alternativeRMI.properties,
 * mapping names to server classes, and put it in the classpath of your web
 * application.
 */
public class AltRmiServlet extends HttpServlet {

    private static final String version = "20080212";
    private static final String CONTENT_TYPE = "text/html";
    /**
     * Filled only in init and then read by each request; maps the short name sent by the client to
     * a fully qualified class name.
     */
    private Properties serverClasses = new Properties();

    public void init() throws ServletException {
        System.out.println("AltRmiServlet version:" + version);

        try {
            ClassLoader loader = this.getClass().getClassLoader();

            // getResources yields every resource of this name the loader can see, so several jars
            // can each add mappings; when two define the same key, the one loaded last wins.
            Enumeration props = loader.getResources("alternativeRMI.properties");
            while (props.hasMoreElements()) {
                URL url = (URL) props.nextElement();
                Properties p = new Properties();
                InputStream is = url.openStream();
                p.load(is);
                is.close();

                Enumeration e = p.propertyNames();
                while (e.hasMoreElements()) {
                    String propname = (String) e.nextElement();
                    System.out.println("AlternativeRMI -> " + propname + ":" + p.getProperty(propname));
                    serverClasses.setProperty(propname, p.getProperty(propname));
                }
            }
        } catch (IOException ex) {
            // Resources already merged before a read failure stay in the map, the rest are
            // skipped, and the servlet still starts.
            ex.printStackTrace();
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPut(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPut(request, response);
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Set on the first failure so that goMethod runs only when the whole request parsed, and
        // the buffer ends up holding a single ERROR frame.
        boolean anError = false;
        AltRmiBuffer outBuffer = new AltRmiBuffer();

        InputStream in = request.getInputStream();
        AltRmiInputStream aris = new AltRmiInputStream(in);

        String mnemonicClassName = null;
        String methodName = null;
        Integer numOfParams = null;
        Class[] parameterTypes = null;
        Object[] arguments = null;
        // The servlet API reports -1 when the body length is unknown, so such requests are refused
        // before anything is read.
        if (request.getContentLength() < 0) {
            anError = true;
            raiseClientError(new RemoteException("Insufficient parameters"), outBuffer);
        } else {
            try {
                mnemonicClassName = (String) aris.readObject();
                methodName = (String) aris.readObject();
                numOfParams = (Integer) aris.readObject();

                // Every argument needs at least its one-byte type code, so a count above the body
                // size can never be met; a 40-byte body claiming 1000 arguments is refused before
                // the arrays are allocated.
                if (numOfParams.intValue() < 0 || numOfParams.intValue() > request.getContentLength()) {
                    anError = true;
                    raiseClientError(new RemoteException("Invalid number of parameters"), outBuffer);
                } else {
                    arguments = new Object[numOfParams.intValue()];
                    parameterTypes = new Class[numOfParams.intValue()];

                    for (int i = 0; i < numOfParams.intValue(); i++) {
                        arguments[i] = aris.readObject();
                        // Null arguments still report the type they were sent with, so
                        // parameterTypes holds a class for every slot and getMethod can match the
                        // signature.
                        parameterTypes[i] = aris.getLastObjectClass();
                    }
                }
            } catch (EOFException e) {
                // The body ended before all declared values arrived.
                anError = true;
                raiseClientError(new RemoteException("Insufficient parameters"), outBuffer);
            }
        }

        if (!anError) {
            try {
                goMethod(outBuffer, mnemonicClassName, methodName, parameterTypes, arguments);
            } catch (Exception e) {
                anError = true;
                raiseClientError(e, outBuffer);
            }
        }

        // The buffer is closed before its bytes are taken.
        outBuffer.close();
        ServletOutputStream out = response.getOutputStream();
        out.write(outBuffer.getBytes());
        out.flush();
        out.close();
    }

    public void destroy() {
    }

    private void goMethod(AltRmiBuffer out, String mnemonicClassName, String methodName, Class[] parameterTypes,
            Object[] arguments) throws Exception {
        if (mnemonicClassName != null) {
            String className = serverClasses.getProperty(mnemonicClassName);
            if (className != null) {
                Class c = Class.forName(className);
                // The class needs a public no-argument constructor; a new instance serves each
                // call, so no state is kept between requests.
                Object o = c.newInstance();
                Method theMethod = c.getMethod(methodName, parameterTypes);
                // An exception from the invoked method is taken out of its InvocationTargetException and
                // propagates to doPut, where its message is returned as an ERROR frame.
                Object ret;
                try {
                    ret = theMethod.invoke(o, arguments);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }

                // The declared return type, not the runtime value, decides the null's type code,
                // so a method returning a null String sends a String-typed null.
                Class cr = theMethod.getReturnType();
                if (!cr.equals(void.class)) {
                    if (ret != null) {
                        out.writeObject(ret);
                    } else {
                        out.writeObject(new NullValue(TypesUtils.getType(cr)));
                    }
                } else {
                    // The client always reads one value, so a void method still answers with a
                    // null, which its readObject returns as null.
                    out.writeObject(new NullValue(Types.STRING)); // any type will do for void
                }
            } else {
                throw new RemoteException("Specified class not available");
            }
        } else {
            throw new RemoteException("Class name not specified");
        }
    }

    /**
     * Only the message reaches the client; the stack trace stays in the server's standard error.
     */
    private void raiseClientError(Exception e, AltRmiBuffer arb) {
        e.printStackTrace();
        arb.writeError(e.getMessage());
    }

}
