import org.littleshoot.proxy.ProxyAuthenticator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

/** Stand-in for the corporate proxy on port 8092: asks for LocalProxyServer's Basic auth, forwards HTTP and CONNECT. */
public class CorporateProxy {

    public static void main(String[] args) {
        DefaultHttpProxyServer.bootstrap().withPort(8092).withProxyAuthenticator(new ProxyAuthenticator() {
            public boolean authenticate(String user, String password) {
                return "<PROXY_USER>".equals(user) && "<PROXY_PASSWORD>".equals(password);
            }

            public String getRealm() {
                return "corporate";
            }
        }).start();
    }
}
