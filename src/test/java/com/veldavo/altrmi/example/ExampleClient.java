/*
 * Wraps the untyped execute call of Client in one typed method for each ExampleService method, all
 * addressed to the service id "example", and main calls each of them against a server URL. Each
 * method boxes its arguments into an Object array and casts the returned Object to the declared
 * type, so a reply of another type fails with ClassCastException.
 */
package com.veldavo.altrmi.example;

import com.veldavo.altrmi.client.Client;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;

/**
 * The example client: one typed method for each method of ExampleService.
 */
public class ExampleClient extends Client {

    private static final String SERVICE = "example";

    public ExampleClient(URL server) {
        super(server);
    }

    public String greet(String name) throws RemoteException {
        return (String) execute(SERVICE, "greet", new Object[] { name });
    }

    public Integer add(int a, int b) throws RemoteException {
        // The result is cast to Integer and not unboxed, so a null result stays null instead of
        // throwing.
        return (Integer) execute(SERVICE, "add", new Object[] { new Integer(a), new Integer(b) });
    }

    public int[] reverse(int[] values) throws RemoteException {
        return (int[]) execute(SERVICE, "reverse", new Object[] { values });
    }

    public String nothing() throws RemoteException {
        // Parameters are passed here as null and in ping as an empty array; the servlet test
        // exercises both forms.
        return (String) execute(SERVICE, "nothing", null);
    }

    public void ping() throws RemoteException {
        execute(SERVICE, "ping", new Object[0]);
    }

    /**
     * The service's fail always throws; the servlet test expects its message to arrive in the
     * RemoteException.
     */
    public void fail() throws RemoteException {
        execute(SERVICE, "fail", null);
    }

    /**
     * Calls each method of the example service on the server at args[0], for example
     * http://localhost:8080/altrmi, and prints the results.
     */
    public static void main(String[] args) throws Exception {
        ExampleClient client = new ExampleClient(new URL(args[0]));
        System.out.println("greet(\"world\") = " + client.greet("world"));
        System.out.println("add(2, 3) = " + client.add(2, 3));
        System.out.println("reverse([1, 2, 3]) = " + Arrays.toString(client.reverse(new int[] { 1, 2, 3 })));
        System.out.println("nothing() = " + client.nothing());
        client.ping();
        System.out.println("ping() done");
        try {
            client.fail();
        } catch (RemoteException e) {
            System.out.println("fail() threw RemoteException: " + e.getMessage());
        }
    }

}
