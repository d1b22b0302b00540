package standin;

import com.evdevik.android.socket.ThreadManager;
import com.evdevik.android.taxi.driver.driver_utils.ConvertUtil;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the taxi company's dispatch centre, which can't be had here: the TCP server on
 * 127.0.0.1:6223 that the app's ThreadManager talks to, speaking its 7E-framed protocol (message id,
 * body length, ISU, serial, body, XOR check byte; 7E/7D escaped as 7D 02/7D 01). It reads the app's
 * frames, answers each (but the app's general reply) with the general reply 8001, result 00, and
 * lets tests push the frames ThreadManager reads and drop the connection. Fares and money are
 * DES-encrypted with the app's Utils.desEncrypt, as Utils.desDecrypt expects. The newest
 * connection is the terminal: pushes go to it and received() holds what it sent.
 *
 * ThreadManager passes over a frame cut across two reads, so frames are written one at a time:
 * a push waits for the app's general reply to it (a new order a second more, the time the app
 * takes over it), any other frame for 200 ms.
 */
public final class Dispatch {
    public static final int PORT = 6223;

    /** One frame the app sent, unescaped; every field is lower-case hex text. */
    public static final class Frame {
        public final String msgId, isu, serial, body;
        /** the XOR check byte was right */
        public final boolean checked;

        Frame(String msgId, String isu, String serial, String body, boolean checked) {
            this.msgId = msgId;
            this.isu = isu;
            this.serial = serial;
            this.body = body;
            this.checked = checked;
        }

        public String toString() {
            return msgId + " isu " + isu + " serial " + serial + " body " + body;
        }
    }

    private final class Terminal {
        final Socket socket;
        final List<Frame> frames = new ArrayList<>();
        String isu = "000000000000";

        Terminal(Socket socket) {
            this.socket = socket;
        }
    }

    private static final class Out {
        final Terminal to;
        final byte[] frame;
        final String serial;
        final boolean newOrder;

        Out(Terminal to, byte[] frame, String serial, boolean newOrder) {
            this.to = to;
            this.frame = frame;
            this.serial = serial;
            this.newOrder = newOrder;
        }
    }

    private static Dispatch instance;
    private final LinkedBlockingQueue<Out> outbox = new LinkedBlockingQueue<>();
    private final List<String> acked = new ArrayList<>();
    private Terminal terminal;
    /** where inWrites gathers frames; null otherwise */
    private ByteArrayOutputStream held;
    private int connections;
    private int serial;

    /** Starts the stand-in once per run; later calls return the running one. */
    public static synchronized Dispatch start() {
        if (instance == null) {
            Dispatch dispatch = new Dispatch();
            try {
                final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
                daemon(() -> dispatch.accept(server));
            } catch (Exception e) {
                throw new IllegalStateException("dispatch stand-in could not start", e);
            }
            daemon(dispatch::write);
            instance = dispatch;
        }
        return instance;
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "dispatch-standin");
        thread.setDaemon(true);
        thread.start();
    }

    /** How many times an app has connected. */
    public synchronized int connections() {
        return connections;
    }

    /** The frames the terminal has sent, oldest first. */
    public synchronized List<Frame> received() {
        return terminal == null ? new ArrayList<Frame>() : new ArrayList<>(terminal.frames);
    }

    /** The newest frame with this id the terminal has sent, or null. */
    public Frame last(String msgId) {
        List<Frame> frames = received();
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i).msgId.equalsIgnoreCase(msgId)) {
                return frames.get(i);
            }
        }
        return null;
    }

    /** Waits (ten seconds at most) until the terminal has sent a frame with this id; the newest. */
    public Frame waitFor(String msgId) {
        long end = System.currentTimeMillis() + 10000;
        while (last(msgId) == null && System.currentTimeMillis() < end) {
            sleep(20);
        }
        if (last(msgId) == null) {
            throw new AssertionError("the app sent no frame " + msgId + ": " + received());
        }
        return last(msgId);
    }

    /** A new order (8B00): "distance，起点：from，终点：to"; voiceUrl may be null. */
    public void pushNewOrder(int orderId, int type, Date useTime, String distance, String from, String to, String voiceUrl) {
        pushNewOrder(orderId, type, useTime, distance + "，起点：" + from + "，终点：" + to, voiceUrl);
    }

    /** A new order (8B00) with this description as it is. */
    public void pushNewOrder(int orderId, int type, Date useTime, String description, String voiceUrl) {
        push("8b00", id(orderId) + String.format("%02x", type) + new SimpleDateFormat("yyMMddHHmmss").format(useTime)
                + string(description) + (voiceUrl == null ? "" : string(voiceUrl)));
    }

    /**
     * The fare (8B0A): fee type, kilometres (BCD, tenths last) and the encrypted fare ended by 00.
     * The app takes the fare up to its first 00 byte, so the fare is written in the first of its
     * equal forms (23.5, 23.50, ...) whose cipher holds none.
     */
    public void pushFare(int orderId, double km, double fare) {
        String text = BigDecimal.valueOf(fare).toPlainString();
        String cipher = Utils.desEncrypt(null, text);
        for (int i = 0; i < 10 && cipher.matches("(..)*00.*"); i++) {
            text = text.contains(".") ? text + "0" : text + ".0";
            cipher = Utils.desEncrypt(null, text);
        }
        push("8b0a", id(orderId) + "0001" + String.format("%06d", Math.round(km * 10)) + cipher + "00");
    }

    /** The passenger paid (8B0C): result 01 and the encrypted amount, ended by 00. */
    public void pushPayment(int orderId, String money) {
        push("8b0c", id(orderId) + "01" + Utils.desEncrypt(null, money) + "00");
    }

    /** The centre takes the driver off duty (8B0D), with the reason. */
    public void pushForceOffDuty(String reason) {
        push("8b0d", string(reason));
    }

    /**
     * Writes the frames the pushes in run make in one go, cut into this many writes 200 ms apart:
     * one write for frames that arrive in one read, two for a frame cut across two reads.
     */
    public synchronized void inWrites(int writes, Runnable pushes) {
        held = new ByteArrayOutputStream();
        pushes.run();
        byte[] bytes = held.toByteArray();
        held = null;
        for (int i = 0; i < writes; i++) {
            outbox.add(new Out(waitForTerminal(), Arrays.copyOfRange(bytes, bytes.length * i / writes,
                    bytes.length * (i + 1) / writes), null, false));
        }
    }

    /** Closes the connection to the terminal, as a centre that drops it does. */
    public void drop() throws Exception {
        waitForTerminal().socket.close();
    }

    private static String id(int orderId) {
        return String.format("%08x", orderId);
    }

    /** GBK text ended by 00. */
    private static String string(String text) {
        try {
            return ThreadManager.bytes2hex02(text.getBytes("GBK")) + "00";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void push(String msgId, String body) {
        Terminal to = waitForTerminal();
        send(to, msgId, body, true);
    }

    private synchronized Terminal waitForTerminal() {
        long end = System.currentTimeMillis() + 10000;
        while (terminal == null && System.currentTimeMillis() < end) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (terminal == null) {
            throw new AssertionError("no app is connected to the dispatch stand-in");
        }
        return terminal;
    }

    private void send(Terminal to, String msgId, String body, boolean push) {
        String serialHex;
        String isu;
        synchronized (this) {
            serial = (serial + 1) & 0xffff;
            serialHex = String.format("%04x", serial);
            isu = to.isu;
        }
        byte[] frame = ConvertUtil.stringToByte(msgId + String.format("%04x", body.length() / 2) + isu + serialHex + body);
        byte check = 0;
        for (byte b : frame) {
            check ^= b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7e);
        for (int i = 0; i <= frame.length; i++) {
            int b = i < frame.length ? frame[i] & 0xff : check & 0xff;
            if (b == 0x7e || b == 0x7d) {
                out.write(0x7d);
                out.write(b == 0x7e ? 2 : 1);
            } else {
                out.write(b);
            }
        }
        out.write(0x7e);
        synchronized (this) {
            if (held != null) {
                held.write(out.toByteArray(), 0, out.size());
                return;
            }
        }
        outbox.add(new Out(to, out.toByteArray(), push ? serialHex : null, msgId.equals("8b00")));
    }

    private void write() {
        while (true) {
            try {
                Out out = outbox.take();
                OutputStream stream = out.to.socket.getOutputStream();
                stream.write(out.frame);
                stream.flush();
                if (out.serial == null) {
                    sleep(200);
                    continue;
                }
                long end = System.currentTimeMillis() + 5000;
                while (!isAcked(out.serial) && System.currentTimeMillis() < end) {
                    sleep(20);
                }
                if (out.newOrder) {
                    sleep(1200);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized boolean isAcked(String serial) {
        return acked.remove(serial);
    }

    private void accept(ServerSocket server) {
        while (true) {
            try {
                final Terminal connected = new Terminal(server.accept());
                synchronized (this) {
                    terminal = connected;
                    connections++;
                    notifyAll();
                }
                daemon(() -> read(connected));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Reads 7E-delimited frames, records them and answers them. */
    private void read(Terminal from) {
        try {
            InputStream in = from.socket.getInputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean escape = false;
            for (int b; (b = in.read()) != -1; ) {
                if (b == 0x7e) {
                    if (frame.size() > 0) {
                        received(from, frame.toByteArray());
                    }
                    frame.reset();
                } else if (escape) {
                    frame.write(b == 2 ? 0x7e : 0x7d);
                    escape = false;
                } else if (b == 0x7d) {
                    escape = true;
                } else {
                    frame.write(b);
                }
            }
        } catch (Exception e) {
            // the app went away
        }
    }

    private void received(Terminal from, byte[] bytes) {
        if (bytes.length < 7) {
            return;
        }
        byte check = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            check ^= bytes[i];
        }
        String hex = ThreadManager.bytes2hex02(bytes);
        int bodyLength = Integer.parseInt(hex.substring(4, 8), 16);
        int bodyStart = hex.length() - 2 - bodyLength * 2;
        if (bodyStart < 12) {
            return;
        }
        Frame frame = new Frame(hex.substring(0, 4), hex.substring(8, bodyStart - 4),
                hex.substring(bodyStart - 4, bodyStart), hex.substring(bodyStart, hex.length() - 2),
                check == bytes[bytes.length - 1]);
        synchronized (this) {
            from.frames.add(frame);
            if (frame.isu.length() == 12) {
                from.isu = frame.isu;
            }
            if (frame.msgId.equals("0001") && frame.body.length() >= 4) {
                acked.add(frame.body.substring(0, 4));
            }
        }
        if (!frame.msgId.equals("0001")) {
            send(from, "8001", frame.serial + frame.msgId + "00", false);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
