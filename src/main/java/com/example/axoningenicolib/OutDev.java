package com.example.axoningenicolib;

import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OutDev {

    private Socket mysocket;
    private char LRC='\u0000';
    private char CodiceComando='\u0000';
    private String ComandoTra;
    private String ImportoTra;
    private String IDterm;
    private String IDcas;
    private String StanTra;
    private String IPterm;
    private String ImportoCash;
    private String ScontrinoS;
    private Integer Portaterm;
    private volatile String RispoDev="";
    private volatile String ScontrinoDev="";
    private volatile Integer StatoDev=0;

    // getStatoDev
    //Restituisce Il Valore dello stato della Transazione può contenere uno dei seguenti valori:
    // 0 -> Disponibile
    // 1 -> In Transazione
    // 2 -> Transazione Completata
    // 3 -> Errore in invio dati al POS
    // 4 -> Errore in lettura dati dal POS
    // 5 -> Comando in NACK dal POS
    // 7 -> Problemi di connessione Verso il POS
    // 9 -> Esito negativo dal POS
    public Integer getStatoDev() {
        return StatoDev;
    }
    public void initStatoDev () {this.StatoDev=1;}


    //getRispoDev
    //Restituisce la Stringa dei dati di riposta della Transazione tutti i dati di risposta
    public String getRispoDev() {
     return RispoDev;
    }

    //getScontrinoDev
    //Restituisce i dati dello scontrino se presenti
    public String getScontrinoDev() {
        return ScontrinoDev;
    }


    public void Pagamento(String ip, Integer porta,String idterm, String idcas, String importo, String scontrino) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        ScontrinoS=scontrino;
        CalcolaImporto(importo);
        FormattaID(idterm, idcas);
        String strLen="";
        for (Integer i=0;i<128;i++) {
            strLen+=" ";
        }
        ComandoTra = '\u0002' + IDterm + "0P" + IDcas + "00000" + ImportoTra + strLen + "00000000" + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 'P';
        StartTransazione();
    }

    public void PagamentoEsteso(String ip, Integer porta,String idterm, String idcas, String importo, String scontrino) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        ScontrinoS=scontrino;
        CalcolaImporto(importo);
        FormattaID(idterm, idcas);
        String strLen="";
        for (Integer i=0;i<128;i++) {
            strLen+=" ";
        }
        ComandoTra = '\u0002' + IDterm + "0X" + IDcas + "00000" + ImportoTra + strLen + "00000000" + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 'X';
        StartTransazione();
    }

    public void PagamentoCashback(String ip, Integer porta,String idterm, String idcas, String importo,String cashback ,String scontrino) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        ScontrinoS=scontrino;
        CalcolaImporto(importo);
        CalcolaCashback(cashback);
        FormattaID(idterm,idcas);
        ComandoTra = '\u0002' + IDterm + "0M" + IDcas + "00000" + ImportoTra + "0" + ImportoCash + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 'M';
        StartTransazione();
    }



    public void Storno(String ip, Integer porta,String idterm, String idcas, String stan, String pos ,String scontrino) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        if (pos.equals("1") && scontrino.equals("1")){
            ScontrinoS="1";
            pos="2";
        }
        else {
            ScontrinoS=scontrino;
        }
        StanTra="000000";
        if (stan.length()>0){
            StanTra="000000"
                    .substring(stan.length())
                    +stan;
        }
        FormattaID(idterm, idcas);
        ComandoTra = '\u0002' + IDterm + "0S" + IDcas + StanTra+ "0" + pos + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 'S';
        StartTransazione();
    }

    public void Accredito(String ip, Integer porta,String idterm, String idcas, String importo ,String scontrino) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        ScontrinoS=scontrino;
        CalcolaImporto(importo);
        FormattaID(idterm,idcas);
        ComandoTra = '\u0002' + IDterm + "0A" + IDcas + "00000" + ImportoTra  + "00000000" + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 'A';
        StartTransazione();
    }

    public void Stato(String ip, Integer porta,String idterm) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        ScontrinoS="0";
        IDterm="00000000"
                .substring(idterm.length())
                +idterm;
        ComandoTra=  '\u0002' + IDterm + "0s" + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 's';
        StartTransazione();
    }


    public void Verifica(String ip, Integer porta,String idterm, String idcas) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        ScontrinoS="0";
        FormattaID(idterm,idcas);
        ComandoTra=  '\u0002' + IDterm + "0H" + IDcas + "000000000000000000000" + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 'H';
        StartTransazione();
    }

    public void Totali(String ip, Integer porta,String idterm, String idcas, String pos) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        ScontrinoS=pos;
        FormattaID(idterm,idcas);
        ComandoTra=  '\u0002' + IDterm + "0T" + IDcas + "00000000" + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 'T';
        StartTransazione();
    }

    public void Chiusura(String ip, Integer porta,String idterm, String idcas, String pos) throws InterruptedException {
        RispoDev="";
        ScontrinoDev="";
        IPterm=ip;
        Portaterm=porta;
        ScontrinoS=pos;
        FormattaID(idterm,idcas);
        ComandoTra=  '\u0002' + IDterm + "0C" + IDcas + "000000000000000000000" + '\u0003';
        CalcolaLRC(ComandoTra);
        ComandoTra += LRC;
        CodiceComando = 'C';
        StartTransazione();
    }


    private void FormattaID(String idterm, String idcas) {
        if (idterm.length()>0) {
            IDterm = "00000000".substring(idterm.length()) + idterm;
        }
        else {
            IDterm = "00000000";
        }
        if (idcas.length()>0) {
            IDcas = "00000000".substring(idcas.length()) + idcas;
        }
        else {
            IDcas = "00000000";
        }
    }

    private void CalcolaImporto(String importo) {
        String tmp=importo;
        int n=tmp.indexOf(",");
        if (n==-1) {
            tmp=tmp+"00";
        }else if (n==tmp.length()-1) {
            tmp=tmp.substring(0, n)+"00";
        }
        else if (n==tmp.length()-2) {
            tmp=tmp.substring(0,n) + tmp.substring(n+1)+"0";
        }
        else if (n==tmp.length()-3) {
            tmp=tmp.substring(0,n) + tmp.substring(n+1);
        }
        ImportoTra="00000000".substring(tmp.length())+tmp;
    }
    private void CalcolaCashback(String cashback) {
        String tmp=cashback;
        int n=tmp.indexOf(",");
        if (n==-1) {
            tmp=tmp+"00";
        }else if (n==tmp.length()-1) {
            tmp=tmp.substring(0, n)+"00";
        }
        else if (n==tmp.length()-2) {
            tmp=tmp.substring(0,n) + tmp.substring(n+1)+"0";
        }
        else if (n==tmp.length()-3) {
            tmp=tmp.substring(0,n) + tmp.substring(n+1);
        }
        ImportoCash="00000000".substring(tmp.length())+tmp;
    }


    private void CalcolaLRC(String messaggio) {
        LRC='\u007f';
        for (int i = 0; i < messaggio.length(); i++) {
            LRC = (char) (LRC ^ messaggio.charAt(i));
        }
    }

    private void StartTransazione(){
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Boolean ok,stop;
                String BuffOut,BuffIn="";
                int State=1;
                stop=true;
                ok=true;
                OutputStream os=null;  // Stream di scrittura dei dati verso il socket
                InputStream is=null;  // Stream in lettura dal socket
                try {
                    InetSocketAddress socketAddress=new InetSocketAddress(IPterm, Portaterm);
                    for (int j = 0; j < 5; j++) {
                        mysocket=new Socket();
                        try { mysocket.connect(socketAddress, 1000); } catch (IOException e) {e.printStackTrace();}
                        if (mysocket.isConnected()) {
                            ok=true;
                            State=1;
                            os=mysocket.getOutputStream();
                            is=mysocket.getInputStream();
                            break;
                        }
                        else {
                            ok=false;
                            State=7;
                        }
                    }
                } catch (IOException e) {e.printStackTrace();
                    ok=false;
                    State=7;
                }

 // ---------------------------- Sezione Invio Scontrino ------------------------------------------
                if (ok && ScontrinoS.equals("1")){
                    BuffOut='\u0002' + IDterm + "0E" + "1"+'\u0003';
                    CalcolaLRC(BuffOut);
                    BuffOut+=LRC;
                    try {
                        mysocket.setSoTimeout(100000);
                        os.write(BuffOut.getBytes());
                        Log.d("mio","Inviato Attiva Scontrino");
                        ok=true;
                        stop=true;
                        BuffIn="";
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        ok=false;
                        Log.d("mio","Errore Socket");
                        State=3;
                    }
                    if (ok) {
                        try {
                            while (stop){
                                int a;
                                a=is.read();
                                if (a!=-1){
                                    if ((char)a=='\u0003'){
                                        a=is.read();
                                        switch (BuffIn.charAt(0)) {
                                            case '\u0006':
                                                stop=false;
                                                Log.d("mio", "ACK Attiva Scontrino");
                                                break;
                                            case '\u0015':
                                                stop=false;
                                                ok=false;
                                                Log.d("mio","NAK Attiva Scontrino");
                                                State=5;
                                                break;
                                        }
                                    }
                                    else {
                                        BuffIn += (char) a;
                                    }
                                }
                                else {
                                    throw new EOFException();
                                }
                            }
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            ok=false;
                            Log.d("mio","Errore Socket");
                            State=4;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            ok=false;
                            Log.d("mio","Errore Socket");
                            State=4;
                        }
                        catch (StringIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            ok=false;
                            Log.d("mio","Errore Socket");
                            State=4;
                        }
                    }
                }

// ---------------------------- Sezione Comando -------------------------------------------------
                if (ok){
                    try {
                        mysocket.setSoTimeout(100000);
                        os.write(ComandoTra.getBytes());
                        Log.d("mio","Inviato Comando "+CodiceComando);
                        ok=true;
                        stop=true;
                        BuffIn="";
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        ok=false;
                        State=3;
                    }
                    if (ok) {
                        try {
                            while (stop){
                                int a;
                                a=is.read();
                                if (a!=-1){
                                   if ((char)a=='\u0003'){
                                       a=is.read();
                                       switch (BuffIn.charAt(0)) {
                                           case '\u0006':
                                               stop=false;
                                               Log.d("mio","ACK Comando");
                                               break;
                                           case '\u0015':
                                               stop=false;
                                               ok=false;
                                               Log.d("mio","NAK Comando");
                                               State=5;
                                               break;
                                       }}
                                   else {
                                       BuffIn += (char) a;
                                   }
                                }
                                else {
                                    throw new EOFException();
                                }
                            }
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            ok=false;
                            State=4;
                        }
                        catch (StringIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            ok=false;
                            State=4;
                        }
                    }
                    }

// ---------------------------- Sezione Risposta Comando -------------------------------------------------

                if (ok){
                    try {
                        stop=true;
                        ok=true;
                        BuffIn="";
                        while (stop){
                            int a;
                            a=is.read();
                            if (a!=-1){
                                if ((char)a=='\u0003'){
                                    a=is.read();
                                    Log.d("mio","Lenght: "+Integer.toString(BuffIn.length())+" BufferIn: "+BuffIn.substring(Math.min(1, BuffIn.length())));
                                    if (BuffIn.length()>0) {
                                        // scarta il carattere STX iniziale
                                        BuffIn=BuffIn.substring(1);
                                        switch (BuffIn.charAt(9)) {
                                            case 'E':
                                                switch (CodiceComando) {
                                                    case 'P':
                                                    case 'M': {
                                                        String TipoCarta="";
                                                        String IDAcq="";
                                                        String STAN="";
                                                        String ResAut="";
                                                        switch (BuffIn.charAt(47)) {
                                                            case '1':
                                                                TipoCarta="Carta Bancomat";
                                                                break;
                                                            case '2':
                                                                TipoCarta="Carta di Credito";
                                                                break;
                                                            case '3':
                                                                TipoCarta="Altra Carta";
                                                                break;
                                                        }
                                                        IDAcq=BuffIn.substring(48,59);
                                                        STAN=BuffIn.substring(59,65);
                                                        ResAut=BuffIn.substring(65,71);
                                                        String ReadRes=BuffIn.substring(10,12);
                                                        if (!ReadRes.equals("00")) {
                                                            switch (ReadRes) {
                                                                case "05":
                                                                    ReadRes="CARTA NON PRESENTE";
                                                                    break;
                                                                case "09":
                                                                    ReadRes="TAG da GT non previsto";
                                                                    break;
                                                                default:
                                                                    ReadRes=BuffIn.substring(12,36);
                                                                    break;
                                                            }
                                                            RispoDev = "ESITO: Errore - " + ReadRes + "|TIPO CARTA: " + TipoCarta + "|ID ACQUIRER: " + IDAcq + "|STAN: " + STAN + "|NUMERO OPERAZIONE: " + ResAut + "|";
                                                            State=9;
                                                        }
                                                        else {
                                                            String Pan=BuffIn.substring(12,31);
                                                            String TReg=BuffIn.substring(31,34);
                                                            switch (TReg) {
                                                                case "ICC":
                                                                    TReg = "Carta CHIP";
                                                                    break;
                                                                case "MAG":
                                                                    TReg = "Carta banda magnetica";
                                                                    break;
                                                                case "MAN":
                                                                    TReg = "Manuale";
                                                                    break;
                                                                case "CLS":
                                                                    TReg = "Cless Magstripe";
                                                                    break;
                                                                case "CLI":
                                                                    TReg = "Cless CHIP";
                                                                    break;
                                                            }
                                                            String CodAut=BuffIn.substring(34,40);
                                                            String ora=BuffIn.substring(40,47);
                                                            ora=ora.substring(ora.length()-4);
                                                            ora=ora.substring(0,2)+":"+ora.substring(2,4);
                                                            String ggg=BuffIn.substring(40,47);
                                                            ggg=ggg.substring(0,ggg.length()-4);
                                                            ggg=Integer.toString(Calendar.getInstance().get(Calendar.YEAR))+ggg;
                                                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyD");
                                                            Date data = sdf1.parse(ggg);
                                                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                                                            ggg=sdf2.format(data);
                                                            RispoDev="ESITO: ok|DATA: "+ggg+"|ORA: "+ora+"|PAN: "+Pan+"|TIPO TRANSAZIONE: "+TReg+"|TIPO CARTA: "+TipoCarta+"|ID ACQUIRER: "+IDAcq+"|STAN: "+STAN+"|NUMERO OPERAZIONE: "+ResAut+"|CODICE AUTORIZZAZIONE: "+CodAut+"|";
                                                        }
                                                        break;
                                                    }

                                                    case 'X': {
                                                        String TipoCarta="";
                                                        String IDAcq="";
                                                        String STAN="";
                                                        String ResAut="";
                                                        String ActionCode="";
                                                        switch (BuffIn.charAt(47)) {
                                                            case '1':
                                                                TipoCarta="Carta Bancomat";
                                                                break;
                                                            case '2':
                                                                TipoCarta="Carta di Credito";
                                                                break;
                                                            case '3':
                                                                TipoCarta="Altra Carta";
                                                                break;
                                                        }
                                                        IDAcq=BuffIn.substring(48,59);
                                                        STAN=BuffIn.substring(59,65);
                                                        ResAut=BuffIn.substring(65,71);
                                                        ActionCode=BuffIn.substring(71,74);
                                                        String ReadRes=BuffIn.substring(10,12);
                                                        if (!ReadRes.equals("00")) {
                                                            switch (ReadRes) {
                                                                case "05":
                                                                    ReadRes="CARTA NON PRESENTE";
                                                                    break;
                                                                case "09":
                                                                    ReadRes="TAG da GT non previsto";
                                                                    break;
                                                                default:
                                                                    ReadRes=BuffIn.substring(12,36);
                                                                    break;
                                                            }
                                                            RispoDev = "ESITO: Errore - " + ReadRes + "|TIPO CARTA: " + TipoCarta + "|ID ACQUIRER: " + IDAcq + "|STAN: " + STAN + "|NUMERO OPERAZIONE: " + ResAut + "|ACTION CODE: " + ActionCode + "|";
                                                            State=9;
                                                        }
                                                        else {
                                                            String Pan=BuffIn.substring(12,31);
                                                            String TReg=BuffIn.substring(31,34);
                                                            switch (TReg) {
                                                                case "ICC":
                                                                    TReg = "Carta CHIP";
                                                                    break;
                                                                case "MAG":
                                                                    TReg = "Carta banda magnetica";
                                                                    break;
                                                                case "MAN":
                                                                    TReg = "Manuale";
                                                                    break;
                                                                case "CLS":
                                                                    TReg = "Cless Magstripe";
                                                                    break;
                                                                case "CLI":
                                                                    TReg = "Cless CHIP";
                                                                    break;
                                                            }
                                                            String CodAut=BuffIn.substring(34,40);
                                                            String ora=BuffIn.substring(40,47);
                                                            ora=ora.substring(ora.length()-4);
                                                            ora=ora.substring(0,2)+":"+ora.substring(2,4);
                                                            String ggg=BuffIn.substring(40,47);
                                                            ggg=ggg.substring(0,ggg.length()-4);
                                                            ggg=Integer.toString(Calendar.getInstance().get(Calendar.YEAR))+ggg;
                                                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyD");
                                                            Date data = sdf1.parse(ggg);
                                                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                                                            ggg=sdf2.format(data);
                                                            RispoDev="ESITO: ok|DATA: "+ggg+"|ORA: "+ora+"|PAN: "+Pan+"|TIPO TRANSAZIONE: "+TReg+"|TIPO CARTA: "+TipoCarta+"|ID ACQUIRER: "+IDAcq+"|STAN: "+STAN+"|NUMERO OPERAZIONE: "+ResAut+"|CODICE AUTORIZZAZIONE: "+CodAut+"|ACTION CODE: "+ActionCode+"|";
                                                        }
                                                        break;
                                                    }

                                                    case 'S': {
                                                        String TipoCarta="";
                                                        String IDAcq="";
                                                        String STAN="";
                                                        String ResAut="";
                                                        String ActionCode="";
                                                        switch (BuffIn.charAt(47)) {
                                                            case '1':
                                                                TipoCarta="Carta Bancomat";
                                                                break;
                                                            case '2':
                                                                TipoCarta="Carta di Credito";
                                                                break;
                                                            case '3':
                                                                TipoCarta="Altra Carta";
                                                                break;
                                                        }
                                                        IDAcq=BuffIn.substring(48,59);
                                                        STAN=BuffIn.substring(59,65);
                                                        ResAut=BuffIn.substring(65,71);
                                                        ActionCode=BuffIn.substring(71,74);
                                                        String ReadRes=BuffIn.substring(10,12);
                                                        if (!ReadRes.equals("00")) {
                                                            switch (ReadRes) {
                                                                case "09":
                                                                    ReadRes="TAG da GT non previsto";
                                                                    break;
                                                                default:
                                                                    ReadRes=BuffIn.substring(12,36);
                                                                    break;
                                                            }
                                                            RispoDev = "ESITO: Errore - " + ReadRes + "|TIPO CARTA: " + TipoCarta + "|ID ACQUIRER: " + IDAcq + "|STAN: " + STAN + "|NUMERO OPERAZIONE: " + ResAut + "|ACTION CODE: " + ActionCode + "|";
                                                            State=9;
                                                        }
                                                        else {
                                                            String Pan=BuffIn.substring(12,31);
                                                            String TReg=BuffIn.substring(31,34);
                                                            switch (TReg) {
                                                                case "ICC":
                                                                    TReg = "Carta CHIP";
                                                                    break;
                                                                case "MAG":
                                                                    TReg = "Carta banda magnetica";
                                                                    break;
                                                                case "MAN":
                                                                    TReg = "Manuale";
                                                                    break;
                                                                case "CLS":
                                                                    TReg = "Cless Magstripe";
                                                                    break;
                                                                case "CLI":
                                                                    TReg = "Cless CHIP";
                                                                    break;
                                                            }
                                                            String ora=BuffIn.substring(40,47);
                                                            ora=ora.substring(ora.length()-4);
                                                            ora=ora.substring(0,2)+":"+ora.substring(2,4);
                                                            String ggg=BuffIn.substring(40,47);
                                                            ggg=ggg.substring(0,ggg.length()-4);
                                                            ggg=Integer.toString(Calendar.getInstance().get(Calendar.YEAR))+ggg;
                                                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyD");
                                                            Date data = sdf1.parse(ggg);
                                                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                                                            ggg=sdf2.format(data);
                                                            RispoDev="ESITO: ok|DATA: "+ggg+"|ORA: "+ora+"|PAN: "+Pan+"|TIPO TRANSAZIONE: "+TReg+"|TIPO CARTA: "+TipoCarta+"|ID ACQUIRER: "+IDAcq+"|STAN: "+STAN+"|NUMERO OPERAZIONE: "+ResAut+"|ACTION CODE: "+ActionCode+"|";
                                                        }
                                                        break;
                                                    }

                                                    case 'H': {
                                                        String TipoCarta="";
                                                        String IDAcq="";
                                                        String STAN="";
                                                        String ResAut="";
                                                        switch (BuffIn.charAt(47)) {
                                                            case '1':
                                                                TipoCarta="Carta Bancomat";
                                                                break;
                                                            case '2':
                                                                TipoCarta="Carta di Credito";
                                                                break;
                                                            case '3':
                                                                TipoCarta="Altra Carta";
                                                                break;
                                                        }
                                                        IDAcq=BuffIn.substring(48,59);
                                                        STAN=BuffIn.substring(59,65);
                                                        ResAut=BuffIn.substring(65,71);
                                                        String ReadRes=BuffIn.substring(10,12);
                                                        if (!ReadRes.equals("00")) {
                                                            switch (ReadRes) {
                                                                case "09":
                                                                    ReadRes="TAG da GT non previsto";
                                                                    break;
                                                                default:
                                                                    ReadRes=BuffIn.substring(12,36);
                                                                    break;
                                                            }
                                                            RispoDev = "ESITO: Errore - " + ReadRes + "|TIPO CARTA: " + TipoCarta + "|ID ACQUIRER: " + IDAcq + "|STAN: " + STAN + "|NUMERO OPERAZIONE: " + ResAut + "|";
                                                            State=9;
                                                        }
                                                        else {
                                                            String Pan=BuffIn.substring(12,31);
                                                            String TReg=BuffIn.substring(31,34);
                                                            switch (TReg) {
                                                                case "ICC":
                                                                    TReg = "Carta CHIP";
                                                                    break;
                                                                case "MAG":
                                                                    TReg = "Carta banda magnetica";
                                                                    break;
                                                                case "MAN":
                                                                    TReg = "Manuale";
                                                                    break;
                                                                case "CLS":
                                                                    TReg = "Cless Magstripe";
                                                                    break;
                                                                case "CLI":
                                                                    TReg = "Cless CHIP";
                                                                    break;
                                                            }
                                                            String CodAut=BuffIn.substring(34,40);
                                                            String ora=BuffIn.substring(40,47);
                                                            ora=ora.substring(ora.length()-4);
                                                            ora=ora.substring(0,2)+":"+ora.substring(2,4);
                                                            String ggg=BuffIn.substring(40,47);
                                                            ggg=ggg.substring(0,ggg.length()-4);
                                                            ggg=Integer.toString(Calendar.getInstance().get(Calendar.YEAR))+ggg;
                                                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyD");
                                                            Date data = sdf1.parse(ggg);
                                                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                                                            ggg=sdf2.format(data);
                                                            RispoDev="ESITO: ok|DATA: "+ggg+"|ORA: "+ora+"|PAN: "+Pan+"|TIPO TRANSAZIONE: "+TReg+"|TIPO CARTA: "+TipoCarta+"|ID ACQUIRER: "+IDAcq+"|STAN: "+STAN+"|NUMERO OPERAZIONE: "+ResAut+"|CODICE AUTORIZZAZIONE: "+CodAut+"|";
                                                        }
                                                        break;
                                                    }
                                                }
                                                break;
                                            case 's': {
                                                String ggg="";
                                                String ora="";
                                                String StatoTerm="";
                                                String release="";
                                                if (CodiceComando == 's') {
                                                    ggg=BuffIn.substring(20,22)+"/"+BuffIn.substring(22,24)+"/20"+BuffIn.substring(24,26);
                                                    ora=BuffIn.substring(26,28)+":"+BuffIn.substring(28,30);
                                                    StatoTerm=BuffIn.substring(30,31);
                                                    switch (StatoTerm) {
                                                        case "0":
                                                            StatoTerm="Terminale non configurato";
                                                            break;
                                                        case "1":
                                                            StatoTerm="Terminale configurato / NO DLL";
                                                            break;
                                                        case "2":
                                                            StatoTerm="Terminale operativo (dopo DLL)";
                                                            break;
                                                        case "3":
                                                            StatoTerm="Terminale disallineato (eseguire riavvio manuale)";
                                                            break;
                                                        case "4":
                                                            StatoTerm="Chiavi KMPB e/o KPOS corrotte (eseguire primo DLL)";
                                                            break;
                                                        case "5":
                                                            StatoTerm="E stato sollecitato un telecaricamento SW";
                                                            break;
                                                        default:
                                                            StatoTerm="";
                                                            break;
                                                    }
                                                    release="";
                                                    if (BuffIn.length()> 31) {
                                                        release=BuffIn.substring(31);
                                                    }
                                                    RispoDev="DATA: "+ggg+"|ORA: "+ora+"|STATO: "+StatoTerm+"|RELEASE: "+release+"|";
                                                }
                                                break;
                                            }
                                            case 'C':
                                                if (CodiceComando == 'C') {
                                                    String ResStr=BuffIn.substring(10,12);
                                                    if (ResStr.equals("00")){
                                                        String TotalePos=BuffIn.substring(12,28);
                                                        String TotaleHost=BuffIn.substring(28,44);
                                                        RispoDev="ESITO: ok|TOTALE IN CENTESIMI POS: "+TotalePos+"|TOTALE IN CENTESIMI DA HOST: "+TotaleHost+"|";
                                                    }
                                                    else {
                                                        if (ResStr.equals("09")){
                                                            ResStr="TAG da GT non previsto";
                                                        }
                                                        else {
                                                            ResStr=BuffIn.substring(12,31).trim();
                                                        }
                                                        String ActionCode=BuffIn.substring(31,34);
                                                        RispoDev="ESITO: Errore - "+ResStr+"|ACTIONCODE: "+ActionCode+"|";
                                                        State=9;
                                                    }
                                                }
                                                break;
                                            case 'T':
                                                if (CodiceComando == 'T') {
                                                    String ResStr=BuffIn.substring(10,12);
                                                    if (ResStr.equals("00")){
                                                        String TotalePos=BuffIn.substring(12,28);
                                                        RispoDev="ESITO: ok|TOTALE IN CENTESIMI POS: "+TotalePos+"|";
                                                    }
                                                    else {
                                                        if (ResStr.equals("09")){
                                                            ResStr="TAG da GT non previsto";
                                                        }
                                                        else {
                                                            ResStr=BuffIn.substring(12,31).trim();
                                                        }
                                                        RispoDev="ESITO: Errore - "+ResStr+"|";
                                                        State=9;
                                                    }
                                                }
                                                break;
                                            case 'A':
                                                if (CodiceComando == 'A') {
                                                    String ResStr="";
                                                    String Pan="";
                                                    String TReg="";
                                                    String CodAut="";
                                                    ResStr=BuffIn.substring(10,12);
                                                    if (ResStr.equals("00")){
                                                        ResStr="ok";
                                                    }
                                                    else if (ResStr.equals("09")){
                                                        ResStr="Errore - TAG da GT non previsto";
                                                    }
                                                    else {
                                                        ResStr="Errore";
                                                    }
                                                    Pan=BuffIn.substring(12,31);
                                                    TReg=BuffIn.substring(31,34);
                                                    switch (TReg) {
                                                        case "ICC":
                                                            TReg = "Carta CHIP";
                                                            break;
                                                        case "MAG":
                                                            TReg = "Carta banda magnetica";
                                                            break;
                                                        case "MAN":
                                                            TReg = "Manuale";
                                                            break;
                                                        case "CLS":
                                                            TReg = "Cless Magstripe";
                                                            break;
                                                        case "CLI":
                                                            TReg = "Cless CHIP";
                                                            break;
                                                    }
                                                    CodAut=BuffIn.substring(34,40);
                                                    String idacq=BuffIn.substring(40,51);
                                                    String ora=BuffIn.substring(51,58);
                                                    ora=ora.substring(ora.length()-4);
                                                    ora=ora.substring(0,2)+":"+ora.substring(2,4);
                                                    String ggg=BuffIn.substring(51,58);
                                                    ggg=ggg.substring(0,ggg.length()-4);
                                                    ggg=Integer.toString(Calendar.getInstance().get(Calendar.YEAR))+ggg;
                                                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyD");
                                                    Date data = sdf1.parse(ggg);
                                                    SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
                                                    ggg=sdf2.format(data);
                                                    RispoDev="ESITO: "+ResStr+"|DATA: "+ggg+"|ORA: "+ora+"|PAN: "+Pan+"|TIPO: "+TReg+"|AUTORIZZAZIONE: "+CodAut+"|ID ACQUIRER: "+idacq+"|";
                                                    if (!ResStr.equals("ok")){
                                                        State=9;
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    stop=false;
                                }
                                else {
                                    if ((char)a=='\u0004'){
                                        BuffIn="";
                                    }else {
                                        BuffIn += (char) a;
                                    }
                                }
                            }
                            else {
                                throw new EOFException();
                            }
                        }
                    }
                    catch (UnknownHostException e) {
                        e.printStackTrace();
                        ok=false;
                        State=4;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        ok=false;
                        State=4;
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                        ok=false;
                        State=4;
                    }
                    catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        ok=false;
                        State=4;
                    }
                }

 //---------------------------- Sezione ACK Comando -------------------------------------------------

                if (ok){
                    try {
                        char[] ACKchar={'\u0006','\u0003','z'};
                        String ACK=new String(ACKchar);
                        os.write(ACK.getBytes());
                        Log.d("mio","Inviato ACK Comando al terminale");
                        if (ScontrinoS.equals("1") && State == 1){
                            Boolean ultimo=false;
                            stop=true;
                            BuffIn="";
                            while (stop){
                                int a;
                                a=is.read();
                                if (a!=-1){
                                    if ((char)a=='\u0003'){
                                        a=is.read();
                                        Log.d("mio","Scontrino-Lenght: "+Integer.toString(BuffIn.length())+" BufferIn: "+BuffIn.substring(Math.min(1, BuffIn.length())));
                                        if (BuffIn.length()>0){
                                            BuffIn=BuffIn.substring(11);
                                            ScontrinoDev+=BuffIn;
                                            os.write(ACK.getBytes());
                                            Log.d("mio","Inviato ACK buffer Scontrino al terminale");
                                            if (ultimo){
                                                stop=false;
                                            }
                                            BuffIn="";
                                        }
                                    }
                                    else {
                                        if ((char)a=='\u0004'){
                                            BuffIn="";
                                        }else {
                                            BuffIn += (char) a;
                                            // ESC segnala l'ultimo blocco dello scontrino
                                            if ((char)a=='\u001b'){
                                                ultimo=true;
                                            }
                                        }
                                    }
                                }
                                else {
                                    throw new EOFException();
                                }
                            }
                        }
                    }
                    catch (UnknownHostException e) {
                        e.printStackTrace();
                        stop= false;
                        State=4;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        ok=false;
                        State=4;
                    }
                    catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        ok=false;
                        State=4;
                    }
                }


                try {
                    mysocket.close();
                    os.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (State==1){
                    StatoDev=2;
                }
                else {
                    StatoDev=State;
                }
            }
        });

        executor.shutdownNow();
    }
}
