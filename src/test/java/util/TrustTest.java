/*
 * Tests the app's TLS trust manager, host name verifier and AES cipher under Robolectric by
 * calling them directly. The trust manager is taken from UtilFunction by reflection. It is fed a
 * one-certificate chain read from the PKCS12 key store that the server.keystore system property
 * names, so that property must be set.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's trust rules for the publisher's server: key exchange, chain and host name. */
@RunWith(RobolectricTestRunner.class)
public class TrustTest {

    /**
     * Invokes the private static getTrustAllCerts with a null receiver and casts the first element
     * of the returned array; any other element type fails with ClassCastException.
     */
    private static X509TrustManager appTrustManager() throws Exception {
        Method m = UtilFunction.class.getDeclaredMethod("getTrustAllCerts");
        m.setAccessible(true);
        return (X509TrustManager) ((TrustManager[]) m.invoke(null))[0];
    }

    /**
     * Opens the store with the password changeit and keeps only the certificate under the alias
     * localhost; the property has no default here.
     */
    private static X509Certificate[] serverChain() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
            ks.load(in, "changeit".toCharArray());
        }
        return new X509Certificate[]{(X509Certificate) ks.getCertificate("localhost")};
    }

    @Test
    public void onlyTheListedKeyExchangesOfATrustedChainPass() throws Exception {
        X509TrustManager tm = appTrustManager();
        X509Certificate[] chain = serverChain();
        // ECDHE_RSA and lowercase rsa must pass with no exception, while GENERIC and DHE_RSA must
        // be refused with CertificateException.
        tm.checkServerTrusted(chain, "ECDHE_RSA");
        tm.checkServerTrusted(chain, "rsa");
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "GENERIC"));
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "DHE_RSA"));
        // An empty chain or an empty auth type is expected to give IllegalArgumentException, not
        // CertificateException.
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[0], "RSA"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(chain, ""));
    }

    @Test
    public void theHostNameVerifierRefusesOtherHostsAndAMissingName() {
        // The session is null in each call, so verify must answer from the host names alone.
        assertFalse(new StandardHostNameVerifier("localhost").verify("publisher.example", null));
        assertFalse(new StandardHostNameVerifier(null).verify("localhost", null));
        assertFalse(new StandardHostNameVerifier("").verify("localhost", null));
    }

    @Test
    public void eachMessageIsEncryptedUnderAFreshIv() throws Exception {
        AESUtil aes = new AESUtil("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
        // Both calls use one instance and one key on the same plaintext, so only a different IV
        // per call can make both compared slices differ.
        String first = aes.cipherWithKey("same message");
        String second = aes.cipherWithKey("same message");
        // HMAC (64 hex digits), then IV (32), then the cipher text
        assertNotEquals(first.substring(64, 96), second.substring(64, 96));
        // The cipher text runs from index 96 to the end.
        assertNotEquals(first.substring(96), second.substring(96));
    }
}
