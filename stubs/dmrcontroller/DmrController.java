// Stand-in for the DMR controller that sits between the plug-in and the radio. It listens on
// 127.0.0.1:4567 and plays the air: each frame (ending in DE AD BE EF) that one client writes goes,
// as it came, to every other client. Run it with main, or start and stop it in-process.
package dmrcontroller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DmrController {
    public static final int PORT = 4567;
    private static final int TERMINATOR = 0xDEADBEEF;

    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private volatile int connections;

    public static void main(String[] args) throws IOException {
        new DmrController().start();
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        new Thread(this::accept, "DmrController").start();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** How many clients are connected now. */
    public int clientCount() {
        return clients.size();
    }

    /** How many clients have connected since start. */
    public int connectionCount() {
        return connections;
    }

    private void accept() {
        try {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                connections++;
                new Thread(() -> relay(client), "DmrController client").start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private void relay(Socket from) {
        try (InputStream in = from.getInputStream()) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int last4 = 0;
            int b;
            while ((b = in.read()) != -1) {
                frame.write(b);
                last4 = (last4 << 8) | b;
                if (last4 == TERMINATOR) {
                    send(from, frame.toByteArray());
                    frame.reset();
                    last4 = 0;
                }
            }
        } catch (IOException closed) {
            // client gone
        } finally {
            clients.remove(from);
        }
    }

    private void send(Socket from, byte[] frame) {
        for (Socket to : clients) {
            if (to != from) {
                try {
                    OutputStream out = to.getOutputStream();
                    synchronized (to) {
                        out.write(frame);
                        out.flush();
                    }
                } catch (IOException gone) {
                    clients.remove(to);
                }
            }
        }
    }
}
