/*
 * Runs the whole life cycle against a local HTTP target and the corporate proxy stub on a
 * Windows-like host with seeded registry settings. It checks that start points the registry at the
 * local proxy, that requests are chained through the corporate proxy with an added header, and
 * that stop closes the port and restores the settings. A second start under another user name must
 * leave the settings alone.
 */
import static com.renvetro.localProxy.RegistrySwitchTest.SETTINGS;
import static com.renvetro.localProxy.RegistrySwitchTest.assertCorporateSettings;
import static com.renvetro.localProxy.RegistrySwitchTest.seedCorporateSettings;
import static com.renvetro.localProxy.RegistrySwitchTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

import com.renvetro.localProxy.LocalProxyServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

public class StartStopTest {

    @Test
    public void startChainsWithHeaderAndSwitchesRegistryUntilStop() throws Exception {
        // A one-slot array lets the handler lambda hand the received headers back to the test.
        Headers[] arrived = new Headers[1];
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            arrived[0] = exchange.getRequestHeaders();
            // A length of -1 sends 204 with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        target.start();
        CorporateProxy.main(new String[0]);
        // Set before start, so LocalProxyServer already sees a Windows os.name.
        WindowsHost.actAsWindows();
        System.setProperty("user.name", "ab12345");
        seedCorporateSettings();

        int port = LocalProxyServer.start();
        // By the time start returns, the registry already names the local proxy and its port.
        assertEquals("localhost:" + port, value(SETTINGS, "ProxyServer"));
        URL url = new URL("http://127.0.0.1:" + target.getAddress().getPort() + "/");
        Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port));
        assertEquals(204, ((HttpURLConnection) url.openConnection(local)).getResponseCode());
        assertEquals("1", arrived[0].getFirst("X-MALP"));
        // Each proxy on the way adds one Via entry, so two entries show the request went through
        // both.
        assertEquals("a hop through each proxy", 2, arrived[0].get("Via").size());

        LocalProxyServer.stop();
        // A refused connection means success; any other I/O error fails the test.
        try {
            new Socket("localhost", port).close();
            fail("the local proxy still listens");
        } catch (ConnectException expected) {
        }
        assertCorporateSettings();

        System.setProperty("user.name", "build01");
        LocalProxyServer.start();
        // The earlier restore removed ProxyServer, so null shows this start did not write it.
        assertNull("a functional id keeps the corporate settings", value(SETTINGS, "ProxyServer"));
        LocalProxyServer.stop();
    }
}
