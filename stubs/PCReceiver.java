/*
 * Stand-in for the PC program that receives the phone's commands; that program is not part of this
 * project. It hosts BlueCove's emulated radio for the other emulated devices of this machine (the
 * RMI registry on localhost), is discoverable, holds RFCOMM channel 3 and prints each command it
 * receives instead of typing it. Start it before the MIDlet.
 */
import java.io.InputStream;
import java.io.IOException;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PCReceiver {

    public static void main(String[] args) throws IOException {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        // Server channels are handed out in order from 1: the third notifier holds channel 3.
        StreamConnectionNotifier notifier = null;
        for (int i = 1; i <= 3; i++) {
            notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1100 + i) + ";name=MMMRPC" + i);
        }
        System.out.println(local.getFriendlyName() + "(" + local.getBluetoothAddress() + ") waits on "
                + local.getRecord(notifier).getConnectionURL(0, false));
        byte[] buffer = new byte[4096];
        while (true) {
            StreamConnection connection = notifier.acceptAndOpen();
            System.out.println("Phone connected");
            try (InputStream in = connection.openInputStream()) {
                // Each send is one write with no terminator, so each read holds one command.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    String command = new String(buffer, 0, n, "UTF-8");
                    if (command.startsWith("K")) {
                        System.out.println("Type text: " + command.substring(1));
                    } else if (command.startsWith("S")) {
                        System.out.println("Press keys: " + command.substring(1));
                    } else {
                        System.out.println("Unknown command: " + command);
                    }
                }
            } catch (IOException e) {
                System.out.println("Read failed: " + e.getMessage());
            }
            connection.close();
            System.out.println("Link closed");
        }
    }
}
