// Stand-in for the card-payment POS terminal that OutDev drives (a device): a plain TCP server on
// 127.0.0.1 speaking the terminal's frames, STX..ETX followed by the LRC (0x7F xor every char from
// STX to ETX). It answers each frame with ACK, or NAK for a bad LRC, an unknown command or an
// amount that is not eight digits, then the command's answer computed from the request: terminal
// id echoed, STAN counting up, date as day of year and time, totals kept across payments,
// reversals and credits. After OutDev's ACK, with the receipt switched on ('E' frame), it sends
// the receipt blocks, the last one holding ESC. Run alone: java pos.PosTerminal PORT
package pos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PosTerminal implements AutoCloseable {

    private static final char STX = '\u0002', ETX = '\u0003', ACK = '\u0006', NAK = '\u0015', ESC = '\u001b';
    private static final String PAN = "************4242   ";
    private static final String ACQUIRER = "00000012345";

    private final ServerSocket server;
    private int stan = 0;
    private long totale = 0;
    /** Payments that can still be reversed: STAN -> amount in cents. */
    private final Map<String, Long> pagamenti = new LinkedHashMap<>();

    private PosTerminal(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        Thread accetta = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    servi(socket.getInputStream(), socket.getOutputStream());
                } catch (IOException e) {
                    // the connection or the terminal was closed
                }
            }
        }, "pos-terminal");
        accetta.setDaemon(true);
        accetta.start();
    }

    /** Starts listening on the port (0: a free one). */
    public static PosTerminal start(int port) throws IOException {
        return new PosTerminal(port);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        PosTerminal pos = start(Integer.parseInt(args[0]));
        System.out.println("POS terminal listening on 127.0.0.1:" + pos.getPort());
        Thread.currentThread().join();
    }

    private synchronized void servi(InputStream in, OutputStream out) throws IOException {
        boolean scontrino = false;
        String frame;
        while ((frame = leggi(in)) != null) {
            String risposta = null;
            String dati = frame.substring(1, Math.max(1, frame.length() - 2));
            if (frame.length() >= 13 && frame.charAt(0) == STX
                    && lrc(frame.substring(0, frame.length() - 1)) == frame.charAt(frame.length() - 1)) {
                if (dati.charAt(9) == 'E') {
                    scontrino = dati.startsWith("1", 10);
                    scrivi(out, String.valueOf(ACK));
                    continue;
                }
                risposta = rispondi(dati);
            }
            if (risposta == null) {
                scrivi(out, String.valueOf(NAK));
                continue;
            }
            scrivi(out, String.valueOf(ACK));
            scrivi(out, STX + risposta);
            leggi(in);
            if (scontrino && risposta.startsWith("00", 10)) {
                List<String> righe = scontrino(dati);
                for (int n = 0; n < righe.size(); n++) {
                    scrivi(out, STX + dati.substring(0, 8) + "0R" + righe.get(n) + (n == righe.size() - 1 ? ESC : ""));
                    leggi(in);
                }
            }
            return;
        }
    }

    /** The answer to a command (after STX, before ETX), or null when the terminal refuses it. */
    private String rispondi(String dati) {
        String id = dati.substring(0, 8);
        LocalDateTime ora = LocalDateTime.now();
        String giornoOra = ora.format(DateTimeFormatter.ofPattern("DDDHHmm"));
        switch (dati.charAt(9)) {
            case 'P':
            case 'X':
            case 'M': {
                Long importo = importo(dati, 23);
                if (importo == null) return null;
                String nuovo = String.format("%06d", ++stan);
                pagamenti.put(nuovo, importo);
                totale += importo;
                return positivo(id, nuovo, giornoOra);
            }
            case 'S': {
                String stanStorno = dati.substring(18, 24);
                Long importo = pagamenti.remove(stanStorno);
                if (importo == null) return negativo(id, "STAN NON TROVATO", stanStorno);
                totale -= importo;
                return positivo(id, stanStorno, giornoOra);
            }
            case 'H':
                if (pagamenti.isEmpty()) return negativo(id, "NESSUNA TRANSAZIONE", "000000");
                return positivo(id, new ArrayList<>(pagamenti.keySet()).get(pagamenti.size() - 1), giornoOra);
            case 'A': {
                Long importo = importo(dati, 23);
                if (importo == null) return null;
                totale -= importo;
                return id + "0A00" + PAN + "CLI" + String.format("%06d", ++stan) + ACQUIRER + giornoOra;
            }
            case 's':
                return id + "0s00        " + ora.format(DateTimeFormatter.ofPattern("ddMMyyHHmm")) + "2" + "1.0.0";
            case 'T':
                return id + "0T00" + String.format("%016d", totale);
            case 'C': {
                String chiusura = id + "0C00" + String.format("%016d", totale) + String.format("%016d", totale);
                totale = 0;
                pagamenti.clear();
                return chiusura;
            }
            default:
                return null;
        }
    }

    private static String positivo(String id, String stan, String giornoOra) {
        return id + "0E00" + PAN + "CLI" + "A" + stan.substring(1) + giornoOra + "2" + ACQUIRER + stan + stan + "000";
    }

    private static String negativo(String id, String messaggio, String stan) {
        return id + "0E01" + String.format("%-35s", messaggio) + "2" + ACQUIRER + stan + "000000" + "000";
    }

    private List<String> scontrino(String dati) {
        List<String> righe = new ArrayList<>();
        righe.add("TERMINALE " + dati.substring(0, 8) + "\nOPERAZIONE " + dati.charAt(9) + "\n");
        Long importo = "PXMA".indexOf(dati.charAt(9)) >= 0 ? importo(dati, 23) : null;
        String stanRiga = dati.charAt(9) == 'S' ? dati.substring(18, 24) : String.format("%06d", stan);
        righe.add((importo != null ? String.format("IMPORTO EUR %d,%02d%n", importo / 100, importo % 100) : "")
                + ("PXMAS".indexOf(dati.charAt(9)) >= 0 ? "STAN " + stanRiga + "\n" : "TOTALE " + totale + "\n"));
        righe.add("TRANSAZIONE ESEGUITA\n");
        return righe;
    }

    /** The eight-digit amount in cents at that offset, or null when it is not one. */
    private static Long importo(String dati, int da) {
        if (dati.length() < da + 8) return null;
        String cifre = dati.substring(da, da + 8);
        return cifre.matches("[0-9]{8}") ? Long.valueOf(cifre) : null;
    }

    /** Reads one frame up to ETX and its LRC; null at the end of the stream. */
    private static String leggi(InputStream in) throws IOException {
        StringBuilder frame = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            frame.append((char) c);
            if (c == ETX) {
                int lrc = in.read();
                return lrc == -1 ? null : frame.append((char) lrc).toString();
            }
        }
        return null;
    }

    private static void scrivi(OutputStream out, String dati) throws IOException {
        String frame = dati + ETX;
        out.write((frame + lrc(frame)).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static char lrc(String frame) {
        char lrc = '\u007f';
        for (int i = 0; i < frame.length(); i++) lrc ^= frame.charAt(i);
        return lrc;
    }
}
