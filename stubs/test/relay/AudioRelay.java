// Stand-in for the baby monitor's audio relay and the device joined to it, on 127.0.0.1.
// TCP: reads "SIDS" + session id + peer id, answers "SIO", sends "CHA" + a 10-letter challenge, checks the
// "SIG" answer against XXTEA with the device's pairing key, then sends "UID" + a 10-letter id and "SOK",
// or "SER" on a wrong signature. UDP on the same port: after the app's registration (UID + "UO") it sends
// the device's audio, a 440 Hz tone G.722-encoded by the project's codec-lib, as "AUD000" + 800 bytes
// every 100 ms, and keeps the app's talk packets (UID + "AUD000" + 800 bytes).
// The app binds its UDP socket to the relay's port on every address and sends to 127.0.0.1, so the relay
// binds 127.0.0.1 only (the more specific bind gets those packets) and reaches the app through 127.0.0.2.
package relay;

import com.app.urbanhello.managers.CodecLibWrapper;
import com.app.urbanhello.utils.XXTEA;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioRelay {

    public final List<String> sessions = new CopyOnWriteArrayList<>();
    public final List<byte[]> talkPackets = new CopyOnWriteArrayList<>();
    public volatile boolean signatureRefused;
    private final String pairingKey;
    private final String uid = "U" + (100000000 + new Random().nextInt(899999999));
    private final byte[][] tone = new byte[10][];
    private final ServerSocket server;
    private final DatagramSocket udp;
    private volatile InetSocketAddress app;

    public AudioRelay(int port, String pairingKey) throws Exception {
        this.pairingKey = pairingKey;
        System.loadLibrary("codec-lib");
        CodecLibWrapper codec = new CodecLibWrapper();
        codec.g722_coder_init();
        // One second of tone loops without a click; the first second, encoded while the codec settles, is dropped
        for (int f = 0; f < 2 * tone.length; f++) {
            short[] pcm = new short[1600];
            for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (f * 1600 + i) / 16000));
            tone[f % tone.length] = codec.g722_encode(pcm, pcm.length);
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress("127.0.0.1", port));
        thread(this::accept);
        thread(this::receive);
        thread(this::sendAudio);
    }

    public void close() throws Exception {
        server.close();
        udp.close();
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                thread(() -> handshake(s));
            } catch (Exception e) {
                return;
            }
        }
    }

    private void handshake(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] ids = new byte[24];
            in.readFully(ids);
            sessions.add(new String(ids, "US-ASCII"));
            byte[] challenge = new byte[10];
            for (int i = 0; i < challenge.length; i++) challenge[i] = (byte) ('a' + new Random().nextInt(26));
            out.write(("SIOCHA" + new String(challenge, "US-ASCII")).getBytes("US-ASCII"));
            byte[] sig = new byte[19];
            in.readFully(sig);
            boolean ok = Arrays.equals(Arrays.copyOfRange(sig, 3, 19), XXTEA.encrypt(challenge, pairingKey));
            signatureRefused = !ok;
            out.write((ok ? "UID" + uid + "SOK" : "SER").getBytes("US-ASCII"));
            while (in.read() >= 0) ; // keep-alives ("SCO") until the app closes
        } catch (Exception ignored) {
        }
    }

    private void receive() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String head = new String(buf, 0, Math.min(p.getLength(), 16), "US-ASCII");
                if (head.equals(uid + "UO")) app = new InetSocketAddress("127.0.0.2", p.getPort());
                else if (head.equals(uid + "AUD000")) talkPackets.add(Arrays.copyOf(buf, p.getLength()));
            } catch (Exception e) {
                return;
            }
        }
    }

    private void sendAudio() {
        for (int f = 0; !udp.isClosed(); f++) {
            try {
                Thread.sleep(100);
                if (app == null) continue;
                byte[] packet = new byte[806];
                System.arraycopy("AUD000".getBytes("US-ASCII"), 0, packet, 0, 6);
                System.arraycopy(tone[f % tone.length], 0, packet, 6, 800);
                udp.send(new DatagramPacket(packet, packet.length, app));
            } catch (Exception ignored) {
            }
        }
    }
}
