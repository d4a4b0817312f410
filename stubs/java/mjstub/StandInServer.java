// Stand-in for the ERP server the app talks to, which cannot be had (see README).
package mjstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Stand-in for the ERP server the app talks to, which can't be had: a small working replacement
 * written from the app's calls. It listens on a loopback port and speaks MjService's wire protocol
 * (SERVERSETING, DataConext with GetConnDNA / RecConnDNA / RecClosDNA, MJBUFF for long requests,
 * "MJAPPERP:" hex requests and hex replies, plain replies where the app reads them plain, and the
 * push connection of MjService's work thread). What the commands answer is in Erp.
 */
public class StandInServer implements Closeable {
    static final int BUFFER = 8192;
    static final Charset GB = Charset.forName("GB2312");
    public final Erp erp;
    private final ServerSocket server;

    public StandInServer(Path seed) throws IOException {
        erp = new Erp(seed);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String pushUser = null;
            int dna = -1;
            boolean first = true;
            for (String line; (line = readLine(in)) != null; first = false) {
                if (first && line.startsWith("LOGINMD5(")) {
                    // MjService's work thread: its own login, then "~" heartbeats.
                    pushUser = erp.pushLogin(line);
                    if (pushUser == null) return;
                    send(out, hex("OK"));
                } else if (pushUser != null && line.equals("~")) {
                    String message = erp.nextPush(pushUser);
                    send(out, hex(message == null ? "OK" : message));
                } else if (line.equals("SERVERSETING;WSARecvBufferSize")) {
                    send(out, String.valueOf(BUFFER));
                } else if (line.equals("GetConnDNA")) {
                    dna = erp.newDna();
                    send(out, "ConnDNA:" + dna);
                } else if (line.startsWith("RecConnDNA:")) {
                    dna = Integer.parseInt(line.substring(11));
                    if (erp.hasDna(dna)) {
                        send(out, "OK");
                    } else {
                        dna = erp.newDna();
                        send(out, "Re:" + dna);
                    }
                } else if (line.equals("RecClosDNA")) {
                    erp.freeDna(dna);
                } else if (line.startsWith("RecClosDNA:")) {
                    erp.freeDna(Integer.parseInt(line.substring(11)));
                } else if (line.startsWith("MJBUFF:")) {
                    int left = Integer.parseInt(line.substring(7));
                    send(out, "GO");
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    while (left > 0) {
                        byte[] chunk = in.readNBytes(Math.min(BUFFER - 20, left));
                        if (chunk.length == 0) return;
                        whole.write(chunk);
                        left -= chunk.length;
                        send(out, "OK");
                    }
                    readLine(in);
                    send(out, "OK");
                    send(out, answer(new String(whole.toByteArray(), StandardCharsets.UTF_8)));
                } else if (!line.equals("DataConext")) {
                    send(out, answer(line));
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    private String answer(String line) {
        if (line.equals("CONNMJ")) return "连接成功！";
        if (line.startsWith("MJAPPERP:")) return hex(erp.command(unhex(line.substring(9))));
        return hex(erp.command(line));
    }

    /** Reply encoding: uppercase hex of the GB2312 bytes, each XOR 57. */
    public static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(GB)) sb.append(String.format("%02X", (b ^ 57) & 0xff));
        return sb.toString();
    }

    /** Request decoding: hex of the GB2312 bytes, each XOR 63. */
    public static String unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ 63);
        return new String(b, GB);
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
