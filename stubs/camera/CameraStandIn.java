/*
 * Stand-in for the Wi-Fi action camera, a device that can't be had here. It is not the camera's
 * firmware: it keeps a small state (mode, SD card, recording, capture, stream) and answers from it
 * the way the app reads a camera.
 *
 *   TCP 7878  one JSON request at a time; a reply carries rval (and param) and no msg_id; a
 *             notification carries msg_id and param; each message ends with one NUL byte.
 *   HTTP 80   /pref/config gives the config that msg_id 8 last wrote; /mjpeg/amba.jpg gives a
 *             JPEG made for that request, with a frame counter on it.
 *
 * Run: java stubs/camera/CameraStandIn.java [field=value ...]   (listens on -Dcamera.host,
 * 127.0.0.1 unless set; port 80 needs root). The fields are the config's, e.g. sd_in=0
 * photo_option=9 current_mode=1. Each line on standard input causes a camera-side event; see
 * command().
 */
package camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class CameraStandIn {
    static final int NOTI_NORMAL = 0x01000001, NOTI_STORAGE_RUNOUT = 0x01000004,
            NOTI_STORAGE_IO_ERROR = 0x01000005, NOTI_REACH_FILE_LIMIT = 0x01000008,
            NOTI_CARD_REMOVED = 0x01000009;
    static final int OK = 0, ERR_UNKNOWN = -1, ERR_INVALID_TOKEN = -4, ERR_INVALID_OPTION_VALUE = -13,
            ERR_INVALID_OPERATION = -14, ERR_OPERATION_MISMATCH = -15, ERR_NO_MORE_SPACE = -17,
            ERR_NO_MEMORY = -19, ERR_SYSTEM_BUSY = -21;
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"([^\"]*)\"|-?\\d+)");

    private final Map<String, Integer> config = new LinkedHashMap<>();
    private final List<Integer> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket sessionServer;
    private final HttpServer http;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "camera-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final boolean verbose;
    private final Thread acceptor = new Thread(this::acceptSessions, "camera-session");
    private Socket client;
    private int token, lastToken, frames;
    private boolean streaming, busy;
    private String dualStreams = "off", streamType = "h264", writtenConfig;

    private CameraStandIn(String host, boolean verbose, String... settings) throws IOException {
        this.verbose = verbose;
        for (String field : ("current_mode=0 video_resolution=1 video_option=0 video_quality=0 photo_size=0 "
                + "photo_option=0 photo_quality=0 time_stamp=0 battery_level=3 sd_card_capacity=7600 "
                + "video_files=0 photo_remain=1200 recording_status=0 capture_status=0 sd_in=1").split(" ")) {
            set(field);
        }
        for (String field : settings) {
            set(field);
        }
        InetAddress address = InetAddress.getByName(host);
        sessionServer = new ServerSocket();
        sessionServer.setReuseAddress(true);
        sessionServer.bind(new InetSocketAddress(address, 7878));
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        http.createContext("/pref/config", this::serveConfig);
        http.createContext("/mjpeg/amba.jpg", this::serveFrame);
        http.setExecutor(httpThreads);
        http.start();
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the stand-in on host; settings are config fields as field=value. */
    public static CameraStandIn start(String host, String... settings) throws IOException {
        return new CameraStandIn(host, false, settings);
    }

    public void stop() {
        http.stop(0);
        httpThreads.shutdown();
        timer.shutdownNow();
        try {
            sessionServer.close();
            dropConnection();
            // The port is free only once the thread blocked in accept has left it.
            acceptor.join();
        } catch (IOException | InterruptedException e) {
            // already closed
        }
    }

    /** The msg_id of every request received, in order. */
    public List<Integer> received() {
        return new ArrayList<>(received);
    }

    public synchronized int get(String field) {
        return config.get(field);
    }

    private synchronized void set(String field) {
        String[] pair = field.split("=");
        config.put(pair[0], Integer.parseInt(pair[1]));
    }

    /**
     * A camera-side event: power_off, low_battery, sd_full, sd_removed, sd_inserted, record_stop
     * and mode_button (the camera's own buttons), sd_error, file_limit, notify MSG_ID [PARAM], busy
     * (turns on or off refusing new sessions, as when another client holds the camera), or drop
     * (the connection).
     */
    public synchronized String command(String line) throws IOException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "power_off": return notification(NOTI_NORMAL, 25);
            case "low_battery":
                config.put("battery_level", 0);
                return notification(NOTI_NORMAL, 24);
            case "sd_full":
                config.put("sd_card_capacity", 0);
                config.put("recording_status", 0);
                return notification(NOTI_STORAGE_RUNOUT, null);
            case "sd_removed":
                config.put("sd_in", 0);
                config.put("recording_status", 0);
                return notification(NOTI_CARD_REMOVED, null);
            case "sd_inserted":
                config.put("sd_in", 1);
                config.put("sd_card_capacity", 7600);
                return notification(NOTI_NORMAL, 23);
            case "record_stop":
                config.put("recording_status", 0);
                return notification(NOTI_NORMAL, 22);
            case "mode_button":
                if (config.get("recording_status") == 1) return "busy recording";
                config.put("current_mode", 1 - config.get("current_mode"));
                return "mode " + config.get("current_mode");
            case "sd_error": return notification(NOTI_STORAGE_IO_ERROR, null);
            case "file_limit":
                config.put("recording_status", 0);
                return notification(NOTI_REACH_FILE_LIMIT, null);
            case "notify":
                return notification(Integer.parseInt(words[1]), words.length > 2 ? Integer.valueOf(words[2]) : null);
            case "busy":
                busy = !busy;
                return "busy " + busy;
            case "drop":
                dropConnection();
                return "dropped";
            default:
                return "unknown event: " + line;
        }
    }

    private String notification(int msgId, Integer param) throws IOException {
        String message = "{\"msg_id\":" + msgId + (param == null ? "" : ",\"param\":[" + param + "]") + "}";
        send(message);
        return message;
    }

    private synchronized void dropConnection() throws IOException {
        if (client != null) {
            client.close();
        }
    }

    private void acceptSessions() {
        while (!sessionServer.isClosed()) {
            try (Socket socket = sessionServer.accept()) {
                synchronized (this) {
                    client = socket;
                }
                InputStream in = socket.getInputStream();
                for (String request; (request = readMessage(in)) != null; ) {
                    String reply = answer(request);
                    log("<- " + request + "\n-> " + reply);
                    send(reply);
                }
            } catch (IOException e) {
                // the app closed the connection, or drop did
            }
        }
    }

    /** One JSON object from the stream, by its braces; null at the end of the stream. */
    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        for (int b; (b = in.read()) != -1; ) {
            if (depth == 0 && b != '{') {
                continue;
            }
            message.write(b);
            if (b == '"') {
                inString = !inString;
            } else if (!inString && (b == '{' || b == '}')) {
                depth += b == '{' ? 1 : -1;
                if (depth == 0) {
                    return message.toString(StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** Writes one message and its NUL byte, then pauses so that no two messages share a read. */
    private synchronized void send(String message) throws IOException {
        if (client == null || client.isClosed()) {
            return;
        }
        OutputStream out = client.getOutputStream();
        out.write((message + "\0").getBytes(StandardCharsets.UTF_8));
        out.flush();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    synchronized String answer(String request) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(request);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        }
        int msgId = Integer.parseInt(fields.getOrDefault("msg_id", "0"));
        received.add(msgId);
        if (msgId == 1) {
            if (busy) return rval(ERR_SYSTEM_BUSY);
            token = ++lastToken;
            return "{\"rval\":0,\"param\":[" + token + "]}";
        }
        if (token == 0 || !String.valueOf(token).equals(fields.get("token"))) {
            return rval(ERR_INVALID_TOKEN);
        }
        boolean recording = config.get("recording_status") == 1;
        boolean capturing = config.get("capture_status") == 1;
        int mode = config.get("current_mode");
        switch (msgId) {
            case 2:
                token = 0;
                return rval(OK);
            case 3:
                if (mode != 0) return rval(ERR_OPERATION_MISMATCH);
                if (sdError() != OK) return rval(sdError());
                if (recording) return rval(ERR_INVALID_OPERATION);
                config.put("recording_status", 1);
                return rval(OK);
            case 4:
                if (!recording) return rval(ERR_INVALID_OPERATION);
                config.put("recording_status", 0);
                config.merge("video_files", 1, Integer::sum);
                return rval(OK);
            case 5:
                return rval(shutter(mode, capturing));
            case 6:
                return rval(setSetting(fields.get("type"), fields.get("param"), mode));
            case 8:
                writtenConfig = configJson();
                return rval(OK);
            case 12:
                streaming = true;
                return rval(OK);
            case 13:
                if (recording) return rval(ERR_SYSTEM_BUSY);
                streaming = false;
                return rval(OK);
            case 33:
            case 34:
                if (recording || capturing) return rval(ERR_SYSTEM_BUSY);
                config.put("current_mode", msgId - 33);
                return rval(OK);
            case 64:
                return rval(OK);
            default:
                return rval(ERR_UNKNOWN);
        }
    }

    private int sdError() {
        if (config.get("sd_in") == 0) return ERR_NO_MEMORY;
        return config.get("sd_card_capacity") == 0 ? ERR_NO_MORE_SPACE : OK;
    }

    /**
     * Options 1 to 7 (timelapse) start a capture that the next shutter stops; 8 (burst) and 9, 10
     * (self-timer: 1 and 2 s) take their photo later and then notify; others take it at once.
     */
    private int shutter(int mode, boolean capturing) {
        if (mode != 1) return ERR_OPERATION_MISMATCH;
        if (sdError() != OK) return sdError();
        int option = config.get("photo_option");
        if (option >= 1 && option <= 7) {
            config.put("capture_status", capturing ? 0 : 1);
        } else if (option >= 8 && option <= 10) {
            if (capturing) return ERR_SYSTEM_BUSY;
            config.put("capture_status", 1);
            timer.schedule(() -> {
                synchronized (this) {
                    config.put("capture_status", 0);
                    config.merge("photo_remain", -1, Integer::sum);
                    return notification(NOTI_NORMAL, 0);
                }
            }, option == 10 ? 2 : 1, TimeUnit.SECONDS);
        } else {
            config.merge("photo_remain", -1, Integer::sum);
        }
        return OK;
    }

    /** Dual streams exist in video mode only; elsewhere setting them is an invalid operation. */
    private int setSetting(String type, String value, int mode) {
        if ("dual streams".equals(type) && ("on".equals(value) || "off".equals(value))) {
            if (mode != 0) return ERR_INVALID_OPERATION;
            dualStreams = value;
        } else if ("stream type".equals(type) && ("mjpg".equals(value) || "h264".equals(value))) {
            streamType = value;
        } else {
            return ERR_INVALID_OPTION_VALUE;
        }
        return OK;
    }

    private String rval(int rval) {
        return "{\"rval\":" + rval + "}";
    }

    private String configJson() {
        StringBuilder json = new StringBuilder("{\"cam_name\":\"Stand-in camera\",\"fw_version\":\"0.1\"");
        json.append(",\"dual_streams\":\"").append(dualStreams).append("\",\"stream_type\":\"").append(streamType)
                .append("\",\"streaming\":").append(streaming ? 1 : 0);
        config.forEach((field, value) -> json.append(",\"").append(field).append("\":").append(value));
        return json.append('}').toString();
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        String config;
        synchronized (this) {
            config = writtenConfig;
        }
        respond(exchange, config == null ? 404 : 200, "application/json",
                config == null ? new byte[0] : config.getBytes(StandardCharsets.UTF_8));
    }

    /** A 320x240 frame: a bar that moves with the frame counter, which stands below it in bits. */
    private void serveFrame(HttpExchange exchange) throws IOException {
        int frame;
        synchronized (this) {
            frame = ++frames;
        }
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1E5A8C));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillRect(frame * 8 % 320, 60, 24, 80);
        for (int bit = 0; bit < 16; bit++) {
            g.setColor((frame >> bit & 1) == 1 ? Color.YELLOW : Color.DARK_GRAY);
            g.fillRect(300 - bit * 18, 200, 14, 14);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        respond(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        log("HTTP " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void log(String line) {
        if (verbose) {
            System.out.println(line);
        }
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("camera.host", "127.0.0.1");
        CameraStandIn camera = new CameraStandIn(host, true, args);
        System.out.println("Camera stand-in on " + host + ": TCP 7878, HTTP 80. Events: power_off, low_battery, sd_full, "
                + "sd_removed, sd_inserted, record_stop, mode_button, sd_error, file_limit, notify MSG_ID [PARAM], busy, drop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println(camera.command(line.trim()));
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
