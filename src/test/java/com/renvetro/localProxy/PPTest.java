/*
 * Runs PP.main with System.out captured and compares the two printed lines with fixed text; the
 * second ends in TEMPLATE_TAIL, which RegistrySwitchTest also reuses.
 */
package com.renvetro.localProxy;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PPTest {

    static final String TEMPLATE_TAIL = "070000002A2E6C6F63616C29000000687474703A2F2F77656270726F78792E776C62322E6E616D2E6E73726F6F742E6E65743A383038302F0000000000000000000000000000000000000000000000000000000000000000";

    @Test
    public void mainPrintsLengthAndFilledTemplate() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PP.main(new String[0]);
        } finally {
            // Restored in finally, so a main that throws does not leave later output captured.
            System.setOut(out);
        }
        // \R matches any line break, so both \n and \r\n output pass.
        String[] lines = printed.toString().split("\\R");
        assertEquals("11", lines[0]);
        assertEquals("460000003E00000003000000110000006C6F63616C686F73743A38303830" + TEMPLATE_TAIL, lines[1]);
    }
}
