/*
 * Drives each OutDev terminal command against a PosTerminal that is started on a free port before
 * every test and closed after it, then checks the final state code and the pipe-separated response
 * text. Every command goes through esegui, which starts the command and polls the shared OutDev
 * until it leaves state 1; the tests then read getStatoDev, getRispoDev and getScontrinoDev from
 * that same instance. Successful commands end in state 2, and tests that pay first rely on the
 * terminal keeping its STAN counter and running totals between commands within one test.
 */
package com.example.axoningenicolib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pos.PosTerminal;

/** OutDev's commands against the terminal stand-in from stubs/ (OutDev logs through android.util.Log). */
@RunWith(RobolectricTestRunner.class)
public class OutDevTest {

    /**
     * Lets each test pass a command as a lambda that receives the device and the terminal's port.
     */
    interface Comando {
        void esegui(OutDev dev, int porta) throws InterruptedException;
    }

    private PosTerminal pos;
    private final OutDev dev = new OutDev();

    @Before
    public void avviaTerminale() throws Exception {
        pos = PosTerminal.start(0);
    }

    @After
    public void fermaTerminale() throws Exception {
        pos.close();
    }

    /** Runs the command as a caller does: marks it in progress and waits for its end. */
    static String esegui(OutDev dev, int porta, Comando comando) throws InterruptedException {
        dev.initStatoDev();
        comando.esegui(dev, porta);
        // Polls every 50 ms for at most 200 rounds, about 10 s, and returns the response even if
        // the state is still 1 at the end.
        for (int n = 0; n < 200 && dev.getStatoDev() == 1; n++) Thread.sleep(50);
        return dev.getRispoDev();
    }

    private String esegui(Comando comando) throws InterruptedException {
        return esegui(dev, pos.getPort(), comando);
    }

    private String pagato(String importo) throws InterruptedException {
        // Pays with "0" as the last argument; receiptWithScontrinoOne and PosExample pass "1" to
        // get a receipt.
        return esegui((d, p) -> d.Pagamento("127.0.0.1", p, "1", "1", importo, "0"));
    }

    @Test
    public void pagamento() throws Exception {
        // Today's date as day/month/year, the form the response's DATA field is expected to use.
        String oggi = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        String rispo = pagato("12,50");
        assertEquals(2, (int) dev.getStatoDev());
        assertTrue(rispo, rispo.startsWith("ESITO: ok|DATA: " + oggi + "|ORA: "));
        assertTrue(rispo, rispo.contains("|TIPO TRANSAZIONE: Cless CHIP|TIPO CARTA: Carta di Credito|ID ACQUIRER: 00000012345|STAN: 000001|"));
    }

    @Test
    public void pagamentoEsteso() throws Exception {
        String rispo = esegui((d, p) -> d.PagamentoEsteso("127.0.0.1", p, "1", "1", "8,00", "0"));
        assertEquals(2, (int) dev.getStatoDev());
        assertTrue(rispo, rispo.startsWith("ESITO: ok|") && rispo.endsWith("|ACTION CODE: 000|"));
    }

    @Test
    public void pagamentoCashback() throws Exception {
        String rispo = esegui((d, p) -> d.PagamentoCashback("127.0.0.1", p, "1", "1", "20", "50", "0"));
        assertEquals(2, (int) dev.getStatoDev());
        assertTrue(rispo, rispo.startsWith("ESITO: ok|") && rispo.contains("|STAN: 000001|"));
    }

    @Test
    public void stornoOfAGivenStanAndOfAnUnknownOne() throws Exception {
        pagato("10");
        String rispo = esegui((d, p) -> d.Storno("127.0.0.1", p, "1", "1", "1", "0", "0"));
        assertEquals(2, (int) dev.getStatoDev());
        assertTrue(rispo, rispo.startsWith("ESITO: ok|") && rispo.contains("|STAN: 000001|"));
        // After the reversal the running total is back to zero.
        assertTrue(esegui((d, p) -> d.Totali("127.0.0.1", p, "1", "1", "0")).contains("POS: 0000000000000000|"));

        rispo = esegui((d, p) -> d.Storno("127.0.0.1", p, "1", "1", "1", "0", "0"));
        // Reversing the same STAN a second time finds nothing and ends in state 9.
        assertEquals(9, (int) dev.getStatoDev());
        assertTrue(rispo, rispo.startsWith("ESITO: Errore - STAN NON TROVATO"));
    }

    @Test
    public void accredito() throws Exception {
        String rispo = esegui((d, p) -> d.Accredito("127.0.0.1", p, "1", "1", "5", "0"));
        assertEquals(2, (int) dev.getStatoDev());
        assertTrue(rispo, rispo.startsWith("ESITO: ok|DATA: ") && rispo.endsWith("|TIPO: Cless CHIP|AUTORIZZAZIONE: 000001|ID ACQUIRER: 00000012345|"));
    }

    @Test
    public void stato() throws Exception {
        String rispo = esegui((d, p) -> d.Stato("127.0.0.1", p, "1"));
        assertEquals(2, (int) dev.getStatoDev());
        assertTrue(rispo, rispo.endsWith("|STATO: Terminale operativo (dopo DLL)|RELEASE: 1.0.0|"));
    }

    @Test
    public void verificaGivesTheLastTransaction() throws Exception {
        pagato("3");
        pagato("4");
        String rispo = esegui((d, p) -> d.Verifica("127.0.0.1", p, "1", "1"));
        assertEquals(2, (int) dev.getStatoDev());
        // The two payments get STAN 000001 and 000002, so Verifica reports the second one.
        assertTrue(rispo, rispo.startsWith("ESITO: ok|") && rispo.contains("|STAN: 000002|"));
    }

    @Test
    public void totaliSumWhatWasPaidInEachAmountFormat() throws Exception {
        pagato("12");
        pagato("3,5");
        pagato("0,25");
        pagato("1,");
        String rispo = esegui((d, p) -> d.Totali("127.0.0.1", p, "1", "1", "0"));
        assertEquals(2, (int) dev.getStatoDev());
        // 12 + 3,50 + 0,25 + 1,00 = 16,75 euro, reported as 1675 cents padded to 16 digits; a
        // trailing comma counts as zero cents.
        assertEquals("ESITO: ok|TOTALE IN CENTESIMI POS: 0000000000001675|", rispo);
    }

    @Test
    public void chiusuraGivesTheTotalsAndClearsThem() throws Exception {
        pagato("7,50");
        String rispo = esegui((d, p) -> d.Chiusura("127.0.0.1", p, "1", "1", "0"));
        assertEquals(2, (int) dev.getStatoDev());
        // 7,50 gives 750 cents in both totals, and a Totali call afterwards shows 0.
        assertEquals("ESITO: ok|TOTALE IN CENTESIMI POS: 0000000000000750|TOTALE IN CENTESIMI DA HOST: 0000000000000750|", rispo);
        assertTrue(esegui((d, p) -> d.Totali("127.0.0.1", p, "1", "1", "0")).contains("POS: 0000000000000000|"));
    }

    @Test
    public void receiptWithScontrinoOneAndThePaddedTerminalId() throws Exception {
        esegui((d, p) -> d.Pagamento("127.0.0.1", p, "123", "45", "12,50", "1"));
        assertEquals(2, (int) dev.getStatoDev());
        String scontrino = dev.getScontrinoDev();
        // The terminal id "123" is padded with zeros to 8 digits.
        assertTrue(scontrino, scontrino.startsWith("TERMINALE 00000123\n") && scontrino.contains("IMPORTO EUR 12,50"));
        // The receipt ends with the ESC control character.
        assertTrue(scontrino, scontrino.endsWith("\u001b"));
    }

    @Test
    public void failures() throws Exception {
        pagato("12.50");
        assertEquals("a dotted amount is refused with a NAK", 5, (int) dev.getStatoDev());

        int porta = pos.getPort();
        // The port is read before closing, so the payment goes to a port where nothing listens any
        // more.
        pos.close();
        esegui(dev, porta, (d, p) -> d.Pagamento("127.0.0.1", p, "1", "1", "1", "0"));
        assertEquals("no terminal listening", 7, (int) dev.getStatoDev());
    }
}
