package org.lanlanex.mmmrpc;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import com.intel.bluetooth.EmulatorTestsHelper;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MMMRPCClient in MicroEmulator as the phone does, works its screens, and plays the PC on
 * another emulated device.
 */
class MidletHarness {

    final MMMRPCClient midlet;
    /** Connections that the PC accepted on channel 3, in order. */
    final BlockingQueue<StreamConnection> accepted = new LinkedBlockingQueue<StreamConnection>();

    MidletHarness() {
        Headless.main(new String[] {"--appclassloader", "system", "org.lanlanex.mmmrpc.MMMRPCClient"});
        midlet = (MMMRPCClient) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the PC: a device that holds channel 3 and accepts one connection after another. */
    String startPc() throws Exception {
        final BlockingQueue<String> address = new LinkedBlockingQueue<String>();
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                // Server channels are handed out in order from 1: the third notifier holds channel 3.
                StreamConnectionNotifier notifier = null;
                for (int i = 1; i <= 3; i++) {
                    notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + new UUID(0x1100 + i));
                }
                address.put(LocalDevice.getLocalDevice().getBluetoothAddress());
                while (true) {
                    accepted.put(notifier.acceptAndOpen());
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return address.poll(10, TimeUnit.SECONDS);
    }

    /** Selects the found device at address and presses Connect. */
    void connect(String address) throws Exception {
        List devices = (List) field("screenListOfDevices");
        for (int i = 0; i < devices.size(); i++) {
            if (devices.getString(i).endsWith("(" + address + ")")) {
                devices.setSelectedIndex(i, true);
            }
        }
        midlet.commandAction(command("cmdConnect"), devices);
    }

    /** Connects to the PC at address: the Keyboard screen shows, and the PC's end of the link is returned. */
    StreamConnection connectTo(String address) throws Exception {
        connect(address);
        waitFor("Keyboard");
        return accepted.poll(5, TimeUnit.SECONDS);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 20 s: an inquiry takes about 11 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** Waits for the screen titled title: the phone switches screens a moment after the call. */
    Displayable waitFor(String title) throws Exception {
        await(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** The MIDlet's private field name, e.g. "cmdSend". */
    Object field(String name) throws Exception {
        Field f = MMMRPCClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    Command command(String name) throws Exception {
        return (Command) field(name);
    }

    /** Runs the command on the screen showing now, as its soft key would. */
    void press(String name) throws Exception {
        midlet.commandAction(command(name), current());
    }

    /** The labels of the commands that screen offers. */
    static String offered(Displayable screen) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        StringBuilder labels = new StringBuilder();
        for (Object c : (Vector<?>) m.invoke(screen)) {
            labels.append(((Command) c).getLabel()).append(';');
        }
        return labels.toString();
    }

    /** A form's string items as "label text" lines. */
    static String text(Displayable form) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < ((Form) form).size(); i++) {
            StringItem item = (StringItem) ((Form) form).get(i);
            lines.append(item.getLabel()).append(' ').append(item.getText()).append('\n');
        }
        return lines.toString();
    }
}
