package com.renvetro.localProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class RegistrySwitchTest {

    static final String SETTINGS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
    static final String CONNECTIONS = SETTINGS + "\\Connections";

    /** Runs the registry stand-in and returns the data of the value it printed, or null. */
    static String reg(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "reg";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).start();
        String data = null;
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = output.readLine()) != null; ) {
                if (line.startsWith("    ")) {
                    data = line.substring(line.lastIndexOf("    ") + 4);
                }
            }
        }
        process.waitFor();
        return data;
    }

    static String value(String key, String name) throws Exception {
        return reg("query", key, "/v", name);
    }

    static void seedCorporateSettings() throws Exception {
        new File(System.getenv("REG_STORE")).delete();
        reg("add", CONNECTIONS, "/v", "DefaultConnectionSettings", "/t", "REG_BINARY", "/d", "4600000001", "/f");
        reg("add", CONNECTIONS, "/v", "SavedLegacySettings", "/t", "REG_BINARY", "/d", "4600000002", "/f");
    }

    static void assertCorporateSettings() throws Exception {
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
            LocalProxyServer.switchToProxyServer("localhost", 23456);
            fail("settings were read from an empty registry");
        } catch (Exception e) {
            assertEquals("Could not read proxy settings", e.getMessage());
        }

        seedCorporateSettings();
        reg("add", SETTINGS, "/v", "AutoConfigURL", "/t", "REG_SZ", "/d", "http://pac/", "/f");
        LocalProxyServer.switchToProxyServer("localhost", 23456);
        assertNull(value(SETTINGS, "AutoConfigURL"));
        assertEquals("1", value(SETTINGS, "ProxyEnable"));
        assertEquals("localhost:23456", value(SETTINGS, "ProxyServer"));
        String local = "03000000" + "0F000000" + "6C6F63616C686F73743A3233343536" + PPTest.TEMPLATE_TAIL;
        assertEquals("460000003E000000" + local, value(CONNECTIONS, "DefaultConnectionSettings"));
        assertEquals("4600000040400000" + local, value(CONNECTIONS, "SavedLegacySettings"));

        LocalProxyServer.switchToCorporateProxy();
        assertCorporateSettings();
    }
}
