/*
 * Starts the local proxy, prints the port it returned, waits for one byte on standard input, then
 * stops the proxy.
 */
import com.renvetro.localProxy.LocalProxyServer;

/** The library's example: a caller starts the local proxy before its work and stops it after. */
public class LocalProxyExample {

    public static void main(String[] args) throws Exception {
        int port = LocalProxyServer.start();
        System.out.println("Proxy on localhost:" + port + "; press Enter to stop");
        System.in.read();
        LocalProxyServer.stop();
    }
}
