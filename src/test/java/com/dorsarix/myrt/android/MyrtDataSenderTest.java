/*
 * Tests MyrtDataSender against a local HTTP server that records each request it receives. The
 * tests cover the two send modes, timed and immediate sending, the stop, start and destroy
 * lifecycle, key and value encoding, where app status goes, one-shot extra headers, the resend
 * queue and the User-Agent header. setUp fixes ANDROID_ID and the clock, so each expected URI can
 * be built exactly. Each test gets a fresh server on port 80 at HOST, and tearDown releases the
 * sender before stopping that server.
 */
package com.dorsarix.myrt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MyrtDataSenderTest {
    private static final String HOST = "127.0.0.77"; // t7.tracking.example in stubs/hosts
    /**
     * TIME and DATE are formatted from the same instant that setUp gives SystemClock, so the
     * expected status text matches the sender's stamp only while the clock stays at NOW.
     */
    private static final long NOW = 1781000000000L;
    private static final String TIME = new SimpleDateFormat("HH:mm:ss").format(new Date(NOW));
    private static final String DATE = new SimpleDateFormat("yyyyMMdd").format(new Date(NOW));
    /**
     * Pocket capture hits are expected to begin with the uid, which setUp sets as ANDROID_ID, and
     * the app name passed to the constructor; changing either changes every expected URI.
     */
    private static final String POCKET = "/?uid=dev42&app=shop&";

    private TrackingServer server;
    private MyrtDataSender sender;

    @Before
    public void setUp() throws Exception {
        // "dev42" shows up in both URL shapes, as uid=dev42 and as 1=dev42.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev42");
        SystemClock.setCurrentTimeMillis(NOW);
        startServer();
        sender = new MyrtDataSender(RuntimeEnvironment.getApplication(), "aq1", HOST, "shop");
    }

    @After
    public void tearDown() {
        // destroy is needed here because, as the test at the end of the lifecycle case shows, it
        // is what shuts down the sender's executor.
        sender.stop();
        sender.destroy();
        server.stop();
    }

    /** Posts the pairs as one batch and sends it now. */
    private void batch(String... keyValues) {
        // Stopping first lets the posts gather instead of going out on their own; dispatch(5000)
        // after start then sends them as one request before the caller checks lastHit.
        sender.stop();
        // keyValues must have an even length, or keyValues[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            sender.post(keyValues[i], keyValues[i + 1]);
        }
        sender.start();
        sender.dispatch(5000);
    }

    private TrackingServer.Hit lastHit() {
        // Throws if no hit has been recorded yet, so use it only after a send that is known to
        // have finished.
        return server.hits.get(server.hits.size() - 1);
    }

    private TrackingServer.Hit awaitHit(int count) throws InterruptedException {
        // Polls for up to about 5 s (100 × 50 ms), then checks the exact count, so extra hits fail
        // the test too.
        for (int i = 0; i < 100 && server.hits.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, server.hits.size());
        return lastHit();
    }

    /**
     * angle is "v" in portrait and "h" in landscape; resend is "off" on the first send and "on"
     * when a failed request is sent again.
     */
    private static String status(String angle, String resend) {
        return "angle=" + angle + "&time=" + TIME + "&date=" + DATE + "&resendStatus=" + resend;
    }

    private void startServer() throws Exception {
        server = new TrackingServer(HOST, 80);
    }

    @Test
    public void myrtModeSendsTheTriggerUrlEncodedToTheFixedHost() throws Exception {
        batch("k1", "v1", "k2", "v2");

        String trigger = "http://" + HOST + "/shop/?k1=v1&k2=v2&" + status("v", "off");
        assertEquals("/cgi-bin/asp/tagx/h/aq1/1=dev42/2=" + URLEncoder.encode(trigger, "UTF-8"), lastHit().uri);
    }

    @Test
    public void pocketCaptureModeSendsParametersToTheDomain() {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        batch("k1", "v1", "k2", "v2");

        assertEquals(POCKET + "k1=v1&k2=v2&" + status("v", "off"), lastHit().uri);
    }

    @Test
    public void postsAreSentByThemselvesAtMostOncePerInterval() throws Exception {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        // With a 2000 ms interval, the first post goes out at once; b and c are held for at least
        // 500 ms and then sent together in one request.
        sender.setInterval(2000);
        sender.post("a", "1");
        assertTrue(awaitHit(1).uri.startsWith(POCKET + "a=1&"));

        sender.post("b", "2");
        sender.post("c", "3");
        Thread.sleep(500);
        assertEquals(1, server.hits.size());
        assertTrue(awaitHit(2).uri.startsWith(POCKET + "b=2&c=3&"));
    }

    @Test
    public void postMadeWhileARunEndsIsSentByALaterRun() throws Exception {
        List<String> handled = new CopyOnWriteArrayList<String>();
        // Drives IntervalExecutor directly; the handler keeps every message each run receives, in
        // order.
        IntervalExecutor<String> executor = new IntervalExecutor<String>((messages, queueSend) -> handled.addAll(messages));
        executor.setInterval(100);
        // Swaps the private mExecutor for a pool with a hook, using reflection; this depends on
        // that field name and must happen before the first post.
        Field field = IntervalExecutor.class.getDeclaredField("mExecutor");
        field.setAccessible(true);
        field.set(executor, new ScheduledThreadPoolExecutor(1) {
            @Override
            protected void afterExecute(Runnable run, Throwable thrown) {
                // the run has looked at the queue but still counts as running
                if (handled.size() == 1) {
                    // "b" arrives after the run has drained the queue but before the run counts as
                    // finished; the test expects a later run to deliver it, not drop it.
                    executor.post("b");
                }
            }
        });
        executor.post("a");
        // Waits up to 2 s (40 × 50 ms) before destroy, so a slow second run shows up as a missing
        // "b".
        for (int i = 0; i < 40 && handled.size() < 2; i++) {
            Thread.sleep(50);
        }
        executor.destroy();
        assertEquals(Arrays.asList("a", "b"), handled);
    }

    @Test
    public void dispatchSendsWhatIsPostedNow() throws Exception {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        // A 60000 ms interval keeps the timer from sending "b" during the test, so only dispatch
        // can send it.
        sender.setInterval(60000);
        sender.post("a", "1");
        awaitHit(1);
        sender.post("b", "2");

        sender.dispatch(5000);
        assertEquals(2, server.hits.size());
        assertTrue(lastHit().uri.startsWith(POCKET + "b=2&"));
    }

    @Test
    public void stopHoldsPostsStartSendsThemDestroyEndsTheExecutor() throws Exception {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        sender.stop();
        sender.post("a", "1");
        // 300 ms with the sender stopped must produce no hit at all.
        Thread.sleep(300);
        assertEquals(0, server.hits.size());

        sender.start();
        assertTrue(awaitHit(1).uri.startsWith(POCKET + "a=1&"));

        sender.destroy();
        // After destroy, dispatch is expected to fail with RejectedExecutionException, because the
        // executor no longer takes tasks.
        assertThrows(RejectedExecutionException.class, () -> sender.dispatch(5000));
    }

    @Test
    public void encodingFlagEncodesKeysAndValues() {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        sender.setEncodingFlag(true);
        batch("k y", "a&b=c");

        // With the flag on, keys and values are form-encoded: a space becomes +, & becomes %26 and
        // = becomes %3D.
        assertTrue(lastHit().uri.startsWith(POCKET + "k+y=a%26b%3Dc&angle="));

        sender.setEncodingFlag(false);
        batch("q", "red shoes", "off", "50%", "pre", "a%20b");
        // With the flag off, the test expects a space to become %20 and a lone % to become %25,
        // while an existing %20 is left as it is.
        assertTrue(lastHit().uri.startsWith(POCKET + "q=red%20shoes&off=50%25&pre=a%20b&angle="));
    }

    @Test
    public void appStatusInUrlTellsTheOrientation() {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        // Switches Robolectric's configuration to landscape, which the sender reports as angle
        // "h".
        RuntimeEnvironment.setQualifiers("land");
        batch("a", "1");

        assertEquals(POCKET + "a=1&" + status("h", "off"), lastHit().uri);
    }

    @Test
    public void appStatusGoesInHeadersOrNowhere() {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        // With app status enabled, the status moves into ANGLE, TIME, DATE and RESENDSTATUS
        // headers, and the URI ends after the last pair with no trailing &.
        sender.enableAppStatus(true);
        batch("a", "1");
        TrackingServer.Hit hit = lastHit();
        assertEquals(POCKET + "a=1", hit.uri);
        assertEquals("v", hit.headers.getFirst("ANGLE"));
        assertEquals(TIME, hit.headers.getFirst("TIME"));
        assertEquals(DATE, hit.headers.getFirst("DATE"));
        assertEquals("off", hit.headers.getFirst("RESENDSTATUS"));

        sender.disableAppStatus();
        batch("b", "2");
        assertEquals(POCKET + "b=2", lastHit().uri);
        assertNull(lastHit().headers.getFirst("ANGLE"));
    }

    @Test
    public void extraHeaderGoesWithTheNextRequestOnly() {
        // The header is expected on the next request only; the second batch below checks that it
        // is gone.
        sender.addParamInfoHeader("X-Campaign", "spring");
        batch("a", "1");
        assertEquals("spring", lastHit().headers.getFirst("X-Campaign"));

        batch("b", "2");
        assertNull(lastHit().headers.getFirst("X-Campaign"));
    }

    @Test
    public void failedRequestIsResentWithItsHeadersAfterALaterBatch() throws Exception {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        sender.setInterval(60000);
        // With the server down, the batch fails, and getHeaderParamSend then holds that one failed
        // request along with its X-A header.
        server.stop();
        sender.addParamInfoHeader("X-A", "one");
        batch("k", "A");
        assertEquals(1, sender.getHeaderParamSend().size());

        startServer();
        sender.post("k", "B");
        sender.dispatch(5000);
        // Three dispatches, yet exactly two hits are expected: the new post B goes first with
        // "off", then A is resent with "on" and its original header.
        sender.dispatch(5000);
        sender.dispatch(5000);

        assertEquals(2, server.hits.size());
        assertEquals(POCKET + "k=B&" + status("v", "off"), server.hits.get(0).uri);
        assertEquals(POCKET + "k=A&" + status("v", "on"), server.hits.get(1).uri);
        assertEquals("one", server.hits.get(1).headers.getFirst("X-A"));
        assertTrue(sender.getHeaderParamSend().isEmpty());
    }

    @Test
    public void myrtRequestAnsweredWithAnErrorIsResentMarkedOn() throws Exception {
        // A 500 answer counts as a failure in Myrt mode; the resent URI is expected to differ only
        // in the encoded resendStatus value.
        server.status = 500;
        sender.post("k", "A");
        String failed = awaitHit(1).uri;
        assertTrue(failed.contains("resendStatus%3Doff"));

        server.status = 200;
        sender.dispatch(5000);
        assertEquals(2, server.hits.size());
        assertEquals(failed.replace("resendStatus%3Doff", "resendStatus%3Don"), lastHit().uri);
    }

    @Test
    public void resendQueueKeepsAtMostMaxCountRequests() throws Exception {
        sender.setSendMode(MyrtDataSender.POCKETCAPTUREMODE);
        sender.enableAppStatus(true);
        // With maxCount 1, the second failure must not grow the queue, and the survivor is
        // expected to be n=1 with X-N 1, so the first request is the one kept.
        sender.setMaxCount(1);
        server.stop();
        sender.addParamInfoHeader("X-N", "1");
        batch("n", "1");
        sender.addParamInfoHeader("X-N", "2");
        batch("n", "2");
        assertEquals(1, sender.getHeaderParamSend().size());
        assertTrue(sender.getHeaderParam().isEmpty());

        startServer();
        sender.dispatch(5000);
        sender.dispatch(5000);
        assertEquals(1, server.hits.size());
        assertEquals(POCKET + "n=1", lastHit().uri);
        assertEquals("1", lastHit().headers.getFirst("X-N"));
        assertEquals("on", lastHit().headers.getFirst("RESENDSTATUS"));
    }

    @Test
    public void userAgentNamesTheDeviceUntilReplaced() {
        batch("a", "1");
        // The expected text fixes the locale part as ja-jp.
        assertTrue(lastHit().headers.getFirst("User-Agent").contains(
                "Android " + Build.VERSION.RELEASE + "; ja-jp; " + Build.MODEL + " Build/"));

        sender.setUserAgent("ShopApp/2.0");
        batch("b", "2");
        assertEquals("ShopApp/2.0", lastHit().headers.getFirst("User-Agent"));
    }
}
