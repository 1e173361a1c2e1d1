package se.renvivex.qoe.measuring;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

import se.renvivex.qoe.helpers.IqHttpClient;

public class SpeedTest {
    private static final String TAG = "SpeedTest";
    private Context ctx;

    public SpeedTest(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns bits per second after a full download, or -1 on any exception.
     */
    public long downloadFile(int size) {
        long bps;
        InputStream input = null;
        try {
            // Sizes above 4 are clamped to 4 MB.
            int fsize = size > 4 ? 4 : size;

            URL url = new URL("http://measure.example/files/" + fsize + "MB");
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.connect();

            // Length comes from the first connection; the body is read through a second one from
            // url.openStream.
            long received = con.getContentLength();
            input = new BufferedInputStream(url.openStream());

            byte data[] = new byte[1024];
            long endTime = 0, startTime = System.currentTimeMillis();

            // Dump the file
            while (input.read(data) != -1) ;

            endTime = (System.currentTimeMillis() - startTime);

            Log.d(TAG, "endTime: " + endTime);

            // E.g. 1,048,576 bytes in 2000 ms gives 524,288 * 8 = 4,194,304 bps; a download under
            // one millisecond counts as one millisecond.
            if (endTime > 0) {
                // Remember: (endTime / 1000) in java = 0, this could be a problem
                bps = (long) (received / (endTime / 1000.0)) * 8L;
            } else {
                bps = received * 8000L;
            }

            input.close();
        } catch (Exception e) {
            Log.d(TAG, "downloadFile Exception: " + e.getMessage());
            bps = -1;
            try { if (input != null) input.close(); } catch (IOException ignored) { }
        }

        return bps;
    }

    /**
     * Returns bits per second for pushing the stream as a request body, or -1 on an IO error.
     */
    public long uploadFile(InputStream ins) {
        long bps;
        long endTime = 0;
        long total = 0;

        try {
            // available() is taken as the payload size for the rate.
            total = ins.available();
            URL url = new URL("http://measure.example/");
            URLConnection connection = url.openConnection();
            connection.setDoOutput(true);		// Enables writing a request body

            OutputStream output = connection.getOutputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;
            long startTime = System.currentTimeMillis();

            // Push the file out on the wire.
            while ((bytesRead = ins.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
            output.close();

            // Waiting for the response code ensures the whole body was sent before the clock
            // stops.
            int res = ((HttpURLConnection) connection).getResponseCode();
            Log.d(TAG, "HTTP response: " + res);	// Not used at the moment

            endTime = (System.currentTimeMillis() - startTime);
            Log.d(TAG, "Time: " + endTime);

            ins.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try { ins.close(); } catch (IOException ignored) { }
            return -1;
        }

        // Same rule as downloadFile: under one millisecond counts as one millisecond.
        if (endTime > 0) {
            bps = (long) (total / (endTime / 1000.0)) * 8L;
        } else {
            bps = total * 8000L;
        }

        return bps;
    }

    @Deprecated
    public int secureDownload(int requestedSize) {
        HttpClient client = new IqHttpClient(ctx);
        client.getParams().setParameter("http.socket.timeout", 2000);        //No response after 2sec aborts the call
        HttpGet get = new HttpGet("http://measure.example/apiroot/?a=downloadTest&size=" + requestedSize);
        get.getParams().setParameter("http.socket.timeout", 20000);    //Reading data have a 20sec wait timer

        try {
            HttpResponse response = client.execute(get);
            InputStream is = response.getEntity().getContent();

            byte[] tmp = new byte[1024];
            int l, bytes = 0;
            long startTime = SystemClock.elapsedRealtime(), endTime = 0;
            int speedInKbs = 0;

            while ((l = is.read(tmp)) != -1) {
                endTime = SystemClock.elapsedRealtime() - startTime;
                // Returns -2 after 60 seconds of reading.
                if (endTime > 60 * 1000)
                    return -2;    // Gives up after 60 seconds
                bytes += l;
            }
            // bytes per ms times 8 bits per byte
            if (bytes != 0) speedInKbs += bytes / (SystemClock.elapsedRealtime() - startTime) * 8L;

            is.close();

            return speedInKbs;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Deprecated
    public int secureUpload(int requestedSize) {
        HttpClient client = new IqHttpClient(ctx);
        client.getParams().setParameter("http.socket.timeout", 2000);        //No response after 2sec aborts the call
        int speedInKbps = 0;
        try {
            HttpPost request = new HttpPost("http://measure.example/apiroot/?a=uploadTest");
            request.getParams().setParameter("http.socket.timeout", 20000);    //Reading data have a 20sec wait timer

            StringBuilder strBil = new StringBuilder();
            // The body is requestedSize KB of 'a' characters, one byte each in UTF-8.
            for (int i = 0; i < requestedSize * 1024; i++) {
                strBil.append('a');
            }
            String message = strBil.toString();

            InputStream is = getInputStream(message);
            InputStreamEntity reqEntity = new InputStreamEntity(is, requestedSize * 1024);

            request.setEntity(reqEntity);
            reqEntity.getContent().close();

            // Max bps is limmited by how fast the client sends the data.....duh!
            long startTime = SystemClock.elapsedRealtime();
            HttpResponse response = client.execute(request);
            long endTime = SystemClock.elapsedRealtime() - startTime;

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuffer sb = new StringBuffer("");
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            in.close();

            // The server's reply body is read as the received size in kilobytes.
            long kb = Integer.parseInt(sb.toString());
            speedInKbps = (int) (kb / (float) (endTime / 8L));
                    /*
                     * received Kb / (endTime in millis / 8 bits in Byte)
					 * = bps. This formula is not divided by 1024 because the
					 * set of 1024 is already done on the paylaod in the loading
					 * phase
					 */
            return speedInKbps;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return speedInKbps;
    }

    // This will create a convinient Inputstream out of a String
    @Deprecated
    private InputStream getInputStream(String str) {
        ByteArrayInputStream is = null;
        try {
            is = new ByteArrayInputStream(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return is;
    }
}
