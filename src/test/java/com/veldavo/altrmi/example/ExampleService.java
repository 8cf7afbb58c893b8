package com.veldavo.altrmi.example;

/**
 * The example service, mapped as "example" in alternativeRMI.properties. AltRmiServlet creates a
 * new instance for every call.
 */
public class ExampleService {

    public String greet(String name) {
        return "Hello, " + name;
    }

    public int add(int a, int b) {
        return a + b;
    }

    public int[] reverse(int[] values) {
        int[] ret = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            ret[i] = values[values.length - 1 - i];
        }
        return ret;
    }

    public String nothing() {
        return null;
    }

    public void ping() {
    }

    public void fail() {
        throw new IllegalStateException("The example service failed");
    }

}
