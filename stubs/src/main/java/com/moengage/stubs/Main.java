// Part of the stand-in for the vendor's backend (replaced for local runs and tests).
package com.moengage.stubs;

/**
 * Runs the stub server on its own and prints every request it answers, until the process ends.
 * Usage: {@code java -cp moengage-stubs.jar com.moengage.stubs.Main [port]}
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        server.onRequest(request -> System.out.println(request));
        System.out.println("Stub backend on https://" + server.authority()
                + " (custom base domain " + server.authority() + ")");
        System.out.println("Clients trust it with -Djavax.net.ssl.trustStore=" + Tls.trustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + Tls.password());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
