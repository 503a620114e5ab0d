/*
 * Writes are copied and run on the module's single thread, so answers queue in write order;
 * connect never blocks and fails only when no module is at the address, unlike Android, whose
 * connect blocks until the link opens or fails.
 */
package fr.zenbefen.module;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for an RFCOMM link to a module: what the app writes goes to the module, handled on the
 * module's own thread; what the module answers is read from the input stream.
 */
@Implements(BluetoothSocket.class)
public class ShadowModuleSocket {

    private static final byte[] CLOSED = new byte[0];

    private Module module;
    private volatile boolean connected;
    private ExecutorService moduleThread;
    private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private byte[] pending = CLOSED;
    private int pendingAt;

    static BluetoothSocket to(Module module) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowModuleSocket) Shadow.extract(socket)).module = module;
        return socket;
    }

    @Implementation
    protected void connect() throws IOException {
        if (module == null) {
            throw new IOException("no module in range");
        }
        moduleThread = Executors.newSingleThreadExecutor();
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
        if (moduleThread != null) {
            moduleThread.shutdownNow();
        }
        // The empty CLOSED array wakes a read blocked in take(), which then throws IOException, as
        // a read on a closed Android socket does.
        answers.offer(CLOSED);
    }

    @Implementation
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return out;
    }

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                while (pendingAt >= pending.length) {
                    if (!connected) {
                        throw new IOException("socket closed");
                    }
                    pending = answers.take();
                    pendingAt = 0;
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            int n = Math.min(len, pending.length - pendingAt);
            System.arraycopy(pending, pendingAt, b, off, n);
            pendingAt += n;
            return n;
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (!connected) {
                throw new IOException("socket closed");
            }
            byte[] data = Arrays.copyOfRange(b, off, off + len);
            moduleThread.execute(() -> module.received(data, answers::offer));
        }
    };
}
