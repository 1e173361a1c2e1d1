/*
 * Measures round-trip times by running the system ping command five times against the measurement
 * host and parsing its text output into five millisecond values. The active variant first opens an
 * HTTP download and keeps a chain of background DownloadThreads fetching data every second while
 * the pings run. It then clears keepHighDataChannel so the chain stops after its current round.
 */
package se.renvivex.qoe.measuring;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import se.renvivex.qoe.helpers.IqHttpClient;

public class Ping {
    private Context ctx;
    private boolean keepHighDataChannel = false;

    public int[] doIdlePing() {
        return doPing();
    }

    /**
     * ctx must be set before openConnection, which builds its HTTP client from it; doIdlePing
     * never uses it.
     */
    public int[] doActivePing(Context ctx) {
        this.ctx = ctx;
        keepHighDataChannel = true;
        openConnection(50);
        new DownloadThread().start();
        int[] parsedResponse = doPing();
        keepHighDataChannel = false;
        return parsedResponse;
    }

    private int[] doPing() {		// Runs ping and parses its output

        String response = "";
        Runtime runtime = Runtime.getRuntime();

        try {
            Process proc = runtime.exec("ping -c5 measure.example");
            int byteRead;
            // Reads the output a byte at a time until end of stream, then waits for the process.
            // On an IOException or interrupt, the text collected so far is still parsed, so empty
            // output gives five values of 1000.
            BufferedInputStream buffer = new BufferedInputStream(proc.getInputStream(), 8);

            while ((byteRead = buffer.read()) != -1) {
                char responseChar = (char) byteRead;
                response += responseChar;
            }
            buffer.close();
            proc.waitFor();
            proc.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return parseIcmpPingResponse(response);
    }

    private void openConnection(int size) {
        HttpClient client = new IqHttpClient(ctx);
        client.getParams().setParameter("http.socket.timeout", 2000);        //No response after 2sec aborts the Ping call
        HttpGet get = new HttpGet("http://measure.example/apiroot/?a=downloadTest&size=" + size);    //We don't care what we get back. Only interested in a high bandwidth channel
        get.getParams().setParameter("http.socket.timeout", 10000);
        try {
            HttpResponse response = client.execute(get);
            InputStream is = response.getEntity().getContent();
            // Reading the body to its end before shutting down the connection manager keeps the
            // transfer running for its full length.
            byte[] tmp = new byte[50];
            while (is.read(tmp) != -1) ;
            // We don't care about what we got, it should not take long to read anyhow
            is.close();
            client.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int[] parseIcmpPingResponse(String pingOutput) {
        int[] pingList = new int[5];
        int pingListCounter = 0;
        String[] separateLines = pingOutput.split("\n");
        for (int i = 0; i < separateLines.length; i++) {
            // Matches reply lines and skips the min/avg/max/mdev summary. For "time=23.6 ms" the
            // trailing " ms" is cut, the text after the last '=' is parsed and rounded, giving 24.
            if (separateLines[i].contains(" ms") && !separateLines[i].contains("min/avg/max/mdev")) {
                String no_ms = separateLines[i].substring(0, separateLines[i].length() - " ms".length());
                int index = no_ms.lastIndexOf('=');
                String intString = no_ms.substring(index + 1);
                float tmpPing = 1000;
                try {
                    tmpPing = Float.parseFloat(intString);
                } catch (NumberFormatException e) {
                }
                // Unparsable text keeps the default 1000, and any reading that rounds to 1000 or
                // more is capped at 1000.
                pingList[pingListCounter] = (int) (tmpPing + 0.5f) >= 1000 ? 1000 : (int) (tmpPing + 0.5f);
                pingListCounter++;
            }
        }
        // Slots with no reply, for example when only three replies came back, stay 0 and become
        // 1000, as does a reading that rounds to 0.
        for (int i = 0; i < pingList.length; i++) {
            if (pingList[i] == 0)
                pingList[i] = 1000;
        }
        return pingList;
    }


    class DownloadThread extends Thread {
        public DownloadThread() {
            super("DownloadThread");
        }

        public void run() {
            openConnection(50);    //We don't care what we get back. Only interested in a high bandwidth channel
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Each thread starts its successor only if the flag is still set after its download
            // and one-second sleep, so the chain runs one link at a time.
            if (keepHighDataChannel) {
                new DownloadThread().start();
            }
        }
    }
}
