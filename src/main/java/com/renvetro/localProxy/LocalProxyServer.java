/*
 * Runs a local BrowserMob proxy that intercepts HTTPS and forwards all traffic through an upstream
 * proxy with basic authentication, then points the current Windows user's proxy settings at it.
 * start launches the proxy on a free port and, for user names that pass isFunctionalUserId's
 * check, calls switchToProxyServer. That method first saves the two binary Connections values into
 * static fields, then rewrites the registry with reg commands. stop shuts the proxy down and calls
 * switchToCorporateProxy, which writes those saved values back, so stop must follow a start in the
 * same JVM. On non-Windows systems both entry points do nothing.
 */
package com.renvetro.localProxy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

import net.lightbody.bmp.BrowserMobProxy;
import net.lightbody.bmp.BrowserMobProxyServer;
import net.lightbody.bmp.mitm.manager.ImpersonatingMitmManager;
import net.lightbody.bmp.proxy.auth.AuthType;

public class LocalProxyServer {

    /**
     * These hold the hex data of the original registry values. switchToProxyServer reads them and
     * switchToCorporateProxy writes them back; they stay empty until the first read.
     */
    private static String registryDefaultConnectionSettings = "";
    private static String registrySavedLegacySettings = "";
    /**
     * Set only by start, and stop calls it directly, so start must have run on Windows first.
     */
    private static BrowserMobProxy proxy;

    public static int start() throws Exception {
        if (!System.getProperty("os.name").contains("Windows")) {
            return 0;
        }

        proxy = new BrowserMobProxyServer();
        proxy.chainedProxyAuthorization("<PROXY_USER>", "<PROXY_PASSWORD>", AuthType.BASIC);
        proxy.setChainedProxy(new InetSocketAddress("webproxy.corp.example",8092));
        // The impersonating MITM manager lets the proxy decrypt HTTPS traffic by presenting
        // certificates it generates for each host.
        proxy.setMitmManager(ImpersonatingMitmManager.builder().build());

        int portNum = 0;

            // Port 0 lets the proxy choose a free port; getPort then reports the port actually
            // bound, and that is the value the registry entries must carry.
            proxy.start(0);
            // BrowserMob adds this header to every request it forwards.
            proxy.addHeader("X-MALP", "1");
            portNum = proxy.getPort();
            System.out.println("Local proxy started on port " + portNum);
            // The registry changes only for user names that isFunctionalUserId rejects.
            if (!isFunctionalUserId()) {
                switchToProxyServer("localhost", portNum);
            }
        return portNum;
    }


    public static void stop() throws Exception {
        if (!System.getProperty("os.name").contains("Windows")) {
            return;
        }
        // The registry is restored after the proxy stops, and only under the same user-name rule
        // that start used.
        proxy.stop();
        System.out.println("Local proxy stopped");
        if (!isFunctionalUserId()) {
            switchToCorporateProxy();
        }
    }

    public static void switchToProxyServer(String serverName, int port) throws Exception {
        Process registryProcess = Runtime.getRuntime().exec("reg query \"HkCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections\" /v DefaultConnectionSettings");
        BufferedReader registryInput = new BufferedReader(new InputStreamReader(registryProcess.getInputStream()));
        String registryLine;
        // reg query prints a header line, then a line that starts with spaces and holds the value
        // name, type and hex data. The check indexOf > 0 picks that data line, and removing the
        // fixed prefix leaves only the hex.
        while ((registryLine = registryInput.readLine()) != null) {
            if (registryLine.indexOf("DefaultConnectionSettings") > 0) {
                registryDefaultConnectionSettings = registryLine.replaceAll("    DefaultConnectionSettings    REG_BINARY    ", "");
            }
        }
        registryInput.close();
        close(registryProcess);
        registryProcess = Runtime.getRuntime().exec("reg query \"HkCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections\" /v SavedLegacySettings");
        registryInput = new BufferedReader(new InputStreamReader(registryProcess.getInputStream()));
        while ((registryLine = registryInput.readLine()) != null) {
            if (registryLine.indexOf("SavedLegacySettings") > 0) {
                registrySavedLegacySettings = registryLine.replaceAll("    SavedLegacySettings    REG_BINARY    ", "");
            }
        }
        registryInput.close();
        close(registryProcess);
        // An empty result means the query found nothing, and a remaining space means the output
        // layout did not match the prefix. Either way the originals were not saved, so the method
        // throws before changing anything.
        if ((registryDefaultConnectionSettings.length() == 0) || (registryDefaultConnectionSettings.indexOf(" ") >= 0) || (registrySavedLegacySettings.length() == 0) || (registrySavedLegacySettings.indexOf(" ") >= 0)) {
            throw new Exception("Could not read proxy settings");
        }

        // Deleting AutoConfigURL and setting ProxyEnable and ProxyServer makes the manual setting
        // the one in force.
        registryProcess = Runtime.getRuntime().exec("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" " +
                "/v AutoConfigURL /f");
        registryProcess.waitFor();
        close(registryProcess);
        registryProcess = Runtime.getRuntime().exec("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" " +
                "/v ProxyEnable /t REG_DWORD /d 1 /f");
        registryProcess.waitFor();
        close(registryProcess);
        registryProcess = Runtime.getRuntime().exec("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" " +
                "/v ProxyServer /t REG_SZ /d \"" + serverName + ":" + port + "\" /f");
        registryProcess.waitFor();
        close(registryProcess);
        // Two-digit hex length of "server:port", written into the LN slot of the binary templates
        String hexString = "0" + Integer.toHexString((serverName + ":" + port).length()).toUpperCase();
        // Keeps the last two hex digits. For localhost on port 54321 the text has 15 characters,
        // which gives "F", then "0F".
        hexString = hexString.substring(hexString.length()-2);
        String defaultConnectionSettingsLocalHost = "460000003E00000003000000" + "LN" + "0000006C6F63616C686F73743A38303830070000002A2E6C6F63616C29000000687474703A2F2F77656270726F78792E776C62322E6E616D2E6E73726F6F742E6E65743A383038302F0000000000000000000000000000000000000000000000000000000000000000";
        // LN takes the length byte, and the first occurrence of 8080's ASCII hex is replaced by
        // the real port's hex, so 54321 becomes 3534333231.
        defaultConnectionSettingsLocalHost = defaultConnectionSettingsLocalHost.replaceFirst("LN", hexString);
        defaultConnectionSettingsLocalHost = defaultConnectionSettingsLocalHost.replaceFirst("38303830", getHexValue(port));

        // The patched hex is passed to reg add as a single unquoted argument.
        registryProcess = Runtime.getRuntime().exec("reg add \"HkCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections\" /v DefaultConnectionSettings /t REG_BINARY /d " + defaultConnectionSettingsLocalHost + " /f");
        registryProcess.waitFor();
        close(registryProcess);
        String savedLegacySettingsLocalHost = "460000004040000003000000" + "LN" + "0000006C6F63616C686F73743A38303830070000002A2E6C6F63616C29000000687474703A2F2F77656270726F78792E776C62322E6E616D2E6E73726F6F742E6E65743A383038302F0000000000000000000000000000000000000000000000000000000000000000";
        savedLegacySettingsLocalHost = savedLegacySettingsLocalHost.replaceFirst("LN", hexString);
        savedLegacySettingsLocalHost = savedLegacySettingsLocalHost.replaceFirst("38303830", getHexValue(port));
        registryProcess = Runtime.getRuntime().exec("reg add \"HkCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections\" /v SavedLegacySettings /t REG_BINARY /d " + savedLegacySettingsLocalHost + " /f");
        registryProcess.waitFor();
        close(registryProcess);
    }

    public static void switchToCorporateProxy() throws Exception {
        // Writes back the binary values that switchToProxyServer saved. If that method never ran
        // in this JVM, the fields are still empty.
        Process registryProcess =
                Runtime.getRuntime().exec("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" " +
                        "/v AutoConfigURL /t REG_SZ /d \"http://webproxy.corp.example:8080/\" /f");
        registryProcess.waitFor();
        close(registryProcess);
        registryProcess =
                Runtime.getRuntime().exec("reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" " +
                        "/v ProxyEnable /t REG_DWORD /d 0 /f");
        registryProcess.waitFor();
        close(registryProcess);
        registryProcess =
                Runtime.getRuntime().exec("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" " +
                        "/v ProxyServer /f");
        registryProcess.waitFor();
        close(registryProcess);
        registryProcess = Runtime.getRuntime().exec("reg add \"HkCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections\" /v DefaultConnectionSettings /t REG_BINARY /d " + registryDefaultConnectionSettings + " /f");
        registryProcess.waitFor();
        close(registryProcess);
        registryProcess = Runtime.getRuntime().exec("reg add \"HkCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Connections\" /v SavedLegacySettings /t REG_BINARY /d " + registrySavedLegacySettings + " /f");
        registryProcess.waitFor();
        close(registryProcess);
    }

    /**
     * Closes all three pipes of a reg process. Callers either read its output to the end or call
     * waitFor first.
     */
    private static void close(Process process) throws Exception {
        process.getOutputStream().close();
        process.getInputStream().close();
        process.getErrorStream().close();
    }

    private static boolean isFunctionalUserId() {
        // A name of two letters followed by five digits, such as ab12345, returns false, so start
        // and stop change the registry. Any other name returns true and leaves the registry alone.
        if (System.getProperty("user.name").matches("[a-z|A-Z]{2}\\d{5}$")) {
            return false;
        }
        return true;
    }

    // Hex of the port's ASCII digits, e.g. 8080 -> "38303830"
    private static String getHexValue(int port) {
        String sPort = String.valueOf(port);
        String result = "";
        for (int i = 0; i < sPort.length(); i++) {
            // Adding 30 to a digit and concatenating the decimal result gives the digit's ASCII
            // code in hex, because digits 0-9 map to 0x30-0x39. For example, 5 becomes "35".
            result += String.valueOf(Integer.parseInt(String.valueOf(sPort.charAt(i))) + 30);
        }
        return result;
    }

}
