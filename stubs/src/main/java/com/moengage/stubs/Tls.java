// Part of the stand-in for the vendor's backend (replaced for local runs and tests).
package com.moengage.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * TLS material of the stub server: a self-signed certificate for 127.0.0.1 (SAN ip:127.0.0.1)
 * that the stubs build makes with keytool into stubs/target/ (PKCS12, password "changeit").
 * <p>
 * System properties (defaults: the files of the stubs build, read from stubs.properties):
 * <ul>
 * <li>{@code moengage.stubs.keystore} - the server's key store (stub-tls.p12)</li>
 * <li>{@code moengage.stubs.keystore.password} - its password (changeit)</li>
 * </ul>
 * A client JVM (the SDK's HttpsURLConnection) trusts the server through the JDK's trust store
 * properties, set at JVM start (e.g. in surefire's argLine):
 * <pre>
 * -Djavax.net.ssl.trustStore=&lt;repo&gt;/stubs/target/stub-trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit
 * -Djavax.net.ssl.trustStoreType=PKCS12
 * </pre>
 * (stub-tls.p12 itself also works as the trust store.)
 */
public final class Tls {

    public static final String KEYSTORE_PROPERTY = "moengage.stubs.keystore";
    public static final String PASSWORD_PROPERTY = "moengage.stubs.keystore.password";

    private static final Properties BUILD = load();

    private Tls() {
    }

    /** The server key store in use. */
    public static Path keyStore() {
        return Path.of(System.getProperty(KEYSTORE_PROPERTY, BUILD.getProperty("keystore")));
    }

    /** The trust store the stubs build made (its certificate only). */
    public static Path trustStore() {
        return Path.of(BUILD.getProperty("truststore"));
    }

    public static String password() {
        return System.getProperty(PASSWORD_PROPERTY, BUILD.getProperty("password", "changeit"));
    }

    /** The server side SSLContext over {@link #keyStore()}. */
    public static SSLContext serverContext() throws IOException, GeneralSecurityException {
        char[] password = password().toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore())) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = Tls.class.getResourceAsStream("stubs.properties")) {
            if (in != null) properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
