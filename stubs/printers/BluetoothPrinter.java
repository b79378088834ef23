/*
 * Stand-in for a Bluetooth receipt printer, a device that these machines lack: a Robolectric shadow of
 * BluetoothDevice whose RFCOMM socket takes the connection and writes every byte that the app sends into
 * target/printers/bluetooth-<n>.bin, one file a connection, so that the app's writes never block.
 */
package printers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothDevice.class)
public class BluetoothPrinter extends ShadowBluetoothDevice {
    private static final AtomicInteger connections = new AtomicInteger();
    /** The file of the newest connection. */
    public static volatile File last;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        InputStream received = shadowOf(socket).getOutputStreamSink();
        File file = new File("target/printers", "bluetooth-" + connections.incrementAndGet() + ".bin");
        file.getParentFile().mkdirs();
        last = file;
        Thread reader = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                received.transferTo(out);
            } catch (IOException closed) {
                // the app closed its socket
            }
        });
        System.out.println("[Bluetooth printer] connected: what it receives goes to " + file);
        reader.setDaemon(true);
        reader.start();
        return socket;
    }
}
