/*
 * Prints the two-digit hex length for a sample localhost address, then the connection-settings
 * template with that length in place of LN, using the same steps as LocalProxyServer.
 */
package com.renvetro.localProxy;

public class PP {

    public static void main(String[] args) {

        String defaultConnectionSettingsLocalHost = "460000003E00000003000000" + "LN" + "0000006C6F63616C686F73743A38303830070000002A2E6C6F63616C29000000687474703A2F2F77656270726F78792E776C62322E6E616D2E6E73726F6F742E6E65743A383038302F0000000000000000000000000000000000000000000000000000000000000000";
        // The sample text has 17 characters, hex "11", so "011" trimmed to its last two digits is
        // "11".
        String hexString = "0"+ Integer.toHexString("localhost:2345644".length()).toUpperCase();
        hexString= hexString.substring(hexString.length()-2);
        System.out.println(hexString);
        defaultConnectionSettingsLocalHost = defaultConnectionSettingsLocalHost.replaceFirst("LN", hexString);

        System.out.println(defaultConnectionSettingsLocalHost);

    }

}
