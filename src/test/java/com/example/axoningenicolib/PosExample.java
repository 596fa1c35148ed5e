/*
 * Runs one payment and one totals request against a PosTerminal on a free port, reusing
 * OutDevTest.esegui to wait for each command, and prints the state, response and receipt instead
 * of asserting. The try-with-resources closes the terminal even when a command throws.
 */
package com.example.axoningenicolib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pos.PosTerminal;

/**
 * The library's example: pays 12,50 with a receipt at the terminal stand-in, then asks for the
 * totals. Run: mvn test -Dtest=PosExample (under Robolectric, as OutDev logs through android.util.Log).
 */
@RunWith(RobolectricTestRunner.class)
public class PosExample {

    @Test
    public void run() throws Exception {
        try (PosTerminal pos = PosTerminal.start(0)) {
            OutDev dev = new OutDev();
            OutDevTest.esegui(dev, pos.getPort(), (d, p) -> d.Pagamento("127.0.0.1", p, "1", "1", "12,50", "1"));
            System.out.println("Pagamento: stato " + dev.getStatoDev() + "\n  " + dev.getRispoDev()
                    + "\nScontrino:\n" + dev.getScontrinoDev());
            // The totals include the 12,50 just paid on this terminal.
            OutDevTest.esegui(dev, pos.getPort(), (d, p) -> d.Totali("127.0.0.1", p, "1", "1", "0"));
            System.out.println("Totali: stato " + dev.getStatoDev() + "\n  " + dev.getRispoDev());
        }
    }
}
