/*
 * Checks how LocalProxyServer rewrites the current user's Internet Settings through the reg
 * command: it must fail on an empty registry, point the settings at a local host and port, and
 * restore the corporate values. StartStopTest reuses the public helpers, so both tests share these
 * expected values.
 */
package com.renvetro.localProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;

public class RegistrySwitchTest {

    public static final String SETTINGS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    static final String CONNECTIONS = SETTINGS + "\\Connections";

    public static String value(String key, String name) throws Exception {
        Scanner output = new Scanner(new ProcessBuilder("reg", "query", key, "/v", name).start().getInputStream());
        // reg query prints a value as name, type and data, each after four spaces; group 1 takes
        // the data, and \S* lets an empty value give "". If the name never appears before the
        // output ends, findWithinHorizon gives null, and so does value.
        return output.findWithinHorizon("    " + name + "    \\S+    (\\S*)", 0) == null ? null : output.match().group(1);
    }

    static void add(String key, String name, String type, String data) throws Exception {
        // /f overwrites without asking; waitFor makes sure the value is written before the next
        // query reads it.
        new ProcessBuilder("reg", "add", key, "/v", name, "/t", type, "/d", data, "/f").start().waitFor();
    }

    public static void seedCorporateSettings() throws Exception {
        // The tests treat deleting the file named by REG_STORE as emptying the registry; an unset
        // REG_STORE makes new File throw NullPointerException.
        new File(System.getenv("REG_STORE")).delete();
        add(CONNECTIONS, "DefaultConnectionSettings", "REG_BINARY", "4600000001");
        add(CONNECTIONS, "SavedLegacySettings", "REG_BINARY", "4600000002");
    }

    public static void assertCorporateSettings() throws Exception {
        // Neither seed writes this URL, so switching back must write it, along with ProxyEnable 0,
        // no ProxyServer and the seeded binary values.
        assertEquals("http://webproxy.corp.example:8080/", value(SETTINGS, "AutoConfigURL"));
        assertEquals("0", value(SETTINGS, "ProxyEnable"));
        assertNull(value(SETTINGS, "ProxyServer"));
        assertEquals("4600000001", value(CONNECTIONS, "DefaultConnectionSettings"));
        assertEquals("4600000002", value(CONNECTIONS, "SavedLegacySettings"));
    }

    @Test
    public void switchesToProxyServerAndBack() throws Exception {
        new File(System.getenv("REG_STORE")).delete();
        try {
            // The store is empty, so switching must throw with exactly this message.
            LocalProxyServer.switchToProxyServer("localhost", 23456);
            fail("settings were read from an empty registry");
        } catch (Exception e) {
            assertEquals("Could not read proxy settings", e.getMessage());
        }

        seedCorporateSettings();
        // Gives switching an AutoConfigURL to remove, which the first check below expects.
        add(SETTINGS, "AutoConfigURL", "REG_SZ", "http://pac/");
        LocalProxyServer.switchToProxyServer("localhost", 23456);
        assertNull(value(SETTINGS, "AutoConfigURL"));
        assertEquals("1", value(SETTINGS, "ProxyEnable"));
        assertEquals("localhost:23456", value(SETTINGS, "ProxyServer"));
        // Both binary values must carry this same body after their own headers; TEMPLATE_TAIL ties
        // it to PPTest's expected output.
        String local = "03000000" + "0F000000" + "6C6F63616C686F73743A3233343536" + PPTest.TEMPLATE_TAIL;
        assertEquals("460000003E000000" + local, value(CONNECTIONS, "DefaultConnectionSettings"));
        assertEquals("4600000040400000" + local, value(CONNECTIONS, "SavedLegacySettings"));

        LocalProxyServer.switchToCorporateProxy();
        assertCorporateSettings();
    }
}
