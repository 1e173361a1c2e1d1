/*
 * Checks SpeedTest's rates. The secure calls run on a worker thread while Robolectric's clock is
 * pushed forward, and must give a positive rate. The plain calls must beat a floor of 8 bits per
 * byte moved, and an upload whose stream fails must give -1.
 */
package se.renvivex.qoe.measuring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {
    @Test
    public void secureCallsGiveARateFromTheTransfer() throws Exception {
        final SpeedTest speedTest = new SpeedTest(RuntimeEnvironment.getApplication());
        assertTrue(whileTheClockRuns(() -> speedTest.secureDownload(8192)) > 0);
        assertTrue(whileTheClockRuns(() -> speedTest.secureUpload(4096)) > 0);
    }

    @Test
    public void plainCallsGiveBitsPerSecondAndAFailedUploadGivesMinusOne() {
        SpeedTest speedTest = new SpeedTest(RuntimeEnvironment.getApplication());
        // On this machine a transfer takes well under a second, so its rate is above 8 bits per byte sent.
        assertTrue(speedTest.downloadFile(1) > 8L * 1024 * 1024);
        // Sending 300 KiB gives a floor of 8 * 300 * 1024 = 2,457,600 bits per second.
        assertTrue(speedTest.uploadFile(new ByteArrayInputStream(new byte[300 * 1024])) > 8L * 300 * 1024);
        // The stream claims 300 KiB available but throws on the first read, and uploadFile answers
        // -1.
        assertEquals(-1, speedTest.uploadFile(new InputStream() {
            @Override
            public int available() {
                return 300 * 1024;
            }

            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        }));
    }

    // SystemClock is Robolectric's and stands still: it is moved on while the call runs.
    private static int whileTheClockRuns(Callable<Integer> call) throws Exception {
        // FutureTask lets the main thread watch for completion; get() rethrows any failure of the
        // call, wrapped in ExecutionException.
        FutureTask<Integer> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            // Each loop moves the clock 1 ms and sleeps 1 ms of real time, so the worker thread
            // gets to run between steps.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            Thread.sleep(1);
        }
        return task.get();
    }
}
