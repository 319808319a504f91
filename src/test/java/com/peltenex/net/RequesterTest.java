/*
 * Checks Requester's queue over a real socket. The test binds Request.HOST on port 7878 and
 * accepts the connection that Requester.getInstance brings. It then plays the camera: it reads
 * what is written and writes NUL-terminated JSON replies and notifications. Listener calls and
 * notifications all land in one events queue, so the tests can check their order as well as their
 * content. After each test the camera socket is closed and exit is called.
 */
package com.peltenex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The test plays the camera on its session port and sees what Requester writes, one read at a time. */
public class RequesterTest {
    private ServerSocket server;
    private Socket camera;
    private Requester requester;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws IOException {
        server = new ServerSocket();
        // Address reuse lets each test bind the same port again right after the previous test
        // closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(Request.HOST, 7878));
        requester = Requester.getInstance();
        // accept waits for the requester's connection, so the test starts only once the requester
        // is connected.
        camera = server.accept();
        // The 300 ms read timeout is what makes nextRequest return null when nothing is written.
        camera.setSoTimeout(300);
        requester.setNotificationListener((notify, error) -> events.add("notify " + notify + " " + error));
    }

    @After
    public void close() throws IOException {
        camera.close();
        requester.exit();
        server.close();
    }

    private Request.ResponseListener listener(String name) {
        return new Request.ResponseListener() {
            @Override
            public void onSuccess(JSONObject rsp) {
                events.add(name + " ok");
            }

            @Override
            public void onFailure(int error) {
                events.add(name + " " + error);
            }
        };
    }

    /** The msg_id of the request that the camera reads next, or null when none comes. */
    private Integer nextRequest() throws IOException, JSONException {
        byte[] buffer = new byte[4096];
        try {
            // One read is taken as one whole request.
            int length = camera.getInputStream().read(buffer);
            return new JSONObject(new String(buffer, 0, length, StandardCharsets.UTF_8)).getInt("msg_id");
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private void send(String message) throws IOException, InterruptedException {
        camera.getOutputStream().write((message + "\0").getBytes(StandardCharsets.UTF_8));
        // The sleep keeps successive messages apart and gives the requester time to handle each
        // one.
        Thread.sleep(100);
    }

    private String nextEvent() throws InterruptedException {
        // Each wait is bounded at two seconds, and null means that no event came.
        return events.poll(2, TimeUnit.SECONDS);
    }

    @Test
    public void oneRequestInFlightAndKeepAliveJumpsAhead() throws Exception {
        requester.req(Request.JSON_START_RECORD, listener("record"));
        assertEquals(3, (int) nextRequest());
        requester.req(Request.JSON_STOP_RECORD, listener("stop"));
        requester.req(Request.JSON_CHECK_DEVICE_ALIVE, listener("alive"));
        // Only one request is on the wire: nothing more is written until the first reply arrives.
        assertNull(nextRequest());
        send("{\"rval\":0}");
        assertEquals("record ok", nextEvent());
        // The keep-alive, queued after the stop request, is sent before it.
        assertEquals(64, (int) nextRequest());
        send("{\"rval\":0}");
        assertEquals("alive ok", nextEvent());
        assertEquals(4, (int) nextRequest());
        // An error rval reaches the listener's onFailure as that number.
        send("{\"rval\":-14}");
        assertEquals("stop -14", nextEvent());
    }

    @Test
    public void stopSessionClearsTheQueue() throws Exception {
        requester.req(Request.JSON_START_RECORD, listener("record"));
        assertEquals(3, (int) nextRequest());
        requester.req(Request.JSON_STOP_RECORD, listener("stop"));
        requester.req(Request.JSON_START_SHUTTER, listener("shutter"));
        requester.req(Request.JSON_STOP_SESSION, listener("end"));
        send("{\"rval\":0}");
        assertEquals("record ok", nextEvent());
        // The session stop goes out next, skipping the queued stop-record and shutter requests.
        assertEquals(2, (int) nextRequest());
        send("{\"rval\":0}");
        assertEquals("end ok", nextEvent());
        // No listener is called for the dropped requests.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void notificationsAreToldApartFromReplies() throws Exception {
        requester.req(Request.JSON_START_RECORD, listener("record"));
        assertEquals(3, (int) nextRequest());
        // Two notifications arrive while request 3 is waiting for its reply.
        send("{\"msg_id\":16777217,\"param\":[25]}");
        send("{\"msg_id\":16777220}");
        // They do not end the request in flight, so nothing new is written.
        assertNull(nextRequest());
        send("{\"rval\":-21}");
        // A notification's first param is reported negated as its error, so 25 becomes -25; a
        // notification without a param reports 0.
        assertEquals("notify 16777217 -25", nextEvent());
        assertEquals("notify 16777220 0", nextEvent());
        // The reply that follows the notifications still goes to the record listener.
        assertEquals("record -21", nextEvent());
    }

    @Test
    public void exitEndsEvenWhenTheCameraRefusesToEndTheSession() throws Exception {
        // exit runs on its own thread because it waits for the camera's reply to the session stop.
        Thread exit = new Thread(requester::exit);
        exit.start();
        assertEquals(2, (int) nextRequest());
        // The camera refuses the stop with -4, and exit still returns within the 2 s join.
        send("{\"rval\":-4}");
        exit.join(2000);
        assertFalse(exit.isAlive());
    }
}
