/*
 * Runs the user's jobs in name order on one MIDlet, so each test starts from the screen the one
 * before left showing. The static fields carry state across tests: job3 stores the PC's and the
 * bare device's addresses, job4 stores the PC's input stream from the link, jobs 5 and 6 read
 * commands from it, and job9 expects it to end. Running a single test alone finds these fields
 * unset or the wrong screen showing.
 */
package org.lanlanex.mmmrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.intel.bluetooth.EmulatorTestsHelper;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs in the order a user meets them, on one MIDlet: BlueCove's emulated radio runs in this
 * JVM, and other emulated devices play the PC and a device with no service.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MMMRPCClientTest {

    static MidletHarness phone;
    static String pc;
    static String bare;
    static InputStream fromPhone;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Both calls come before the harness starts the MIDlet, so its first Bluetooth calls find
        // the emulated radio.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        phone = new MidletHarness();
    }

    /** One command as the PC reads it: each send is one write. */
    static String receive() throws Exception {
        byte[] buffer = new byte[1024];
        // The result assumes one read returns one whole command; a command longer than 1024 bytes
        // would arrive split over two calls.
        int n = fromPhone.read(buffer);
        return new String(buffer, 0, n, "UTF-8");
    }

    @Test
    public void job1_startShowsTheLocalDevice() throws Exception {
        String welcome = MidletHarness.text(phone.waitFor("Welcome"));
        // The phone is the first emulated device, and its name is "EmuDevice" followed by its
        // address, the same form job3 checks for the PC and the bare device.
        assertTrue(welcome, welcome.contains("Your device name is: EmuDevice0B1000000000\n"));
        assertTrue(welcome, welcome.contains("Your MAC address is: 0B1000000000\n"));
    }

    @Test
    public void job2_aboutAndBack() throws Exception {
        phone.press("cmdAbout");
        String about = MidletHarness.text(phone.waitFor("About"));
        assertTrue(about, about.contains("Author: ") && about.contains("Website: "));
        phone.press("cmdBack");
        phone.waitFor("Welcome");
    }

    @Test
    public void job3_findDevices() throws Exception {
        phone.press("cmdStartDiscovery");
        assertEquals("Exit;Stop;", MidletHarness.offered(phone.waitFor("Searching...")));
        // A second start while the first inquiry still runs fails, and Try again returns to the
        // Searching screen with the inquiry going on.
        phone.press("cmdStartDiscovery");
        String error = MidletHarness.text(phone.waitFor("Error!"));
        assertTrue(error, error.contains("Cannot start device search"));
        phone.press("cmdTryAgain");
        phone.waitFor("Searching...");
        // Nothing is found before Stop: Connect is not offered.
        phone.press("cmdStopDiscovery");
        assertEquals("Exit;Find devices;", MidletHarness.offered(phone.current()));
        // With no device to find, BlueCove's emulator ends a cancelled inquiry only when its time is up.
        MidletHarness.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("DeviceInquiryThread-")));

        pc = phone.startPc();
        BlockingQueue<String> address = new LinkedBlockingQueue<String>();
        // A second emulated stack that opens no server: its address goes through the queue, and
        // take blocks until the lambda has put it.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                address.put(LocalDevice.getLocalDevice().getBluetoothAddress());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        bare = address.take();
        phone.press("cmdStartDiscovery");
        List devices = (List) phone.waitFor("Searching...");
        // Two rows alone are not enough; Find devices appears again only when the inquiry has
        // ended, and then Connect must be offered as well.
        MidletHarness.await(() -> devices.size() == 2 && MidletHarness.offered(devices).contains("Find devices"));
        assertEquals("Exit;Find devices;Connect;", MidletHarness.offered(devices));
        String rows = devices.getString(0) + devices.getString(1);
        assertTrue(rows, rows.contains("EmuDevice" + pc + "(" + pc + ")"));
        assertTrue(rows, rows.contains("EmuDevice" + bare + "(" + bare + ")"));
    }

    @Test
    public void job4_connect() throws Exception {
        // A device with no service on channel 3: the failure's own message.
        phone.connect(bare);
        String error = MidletHarness.text(phone.waitFor("Error!"));
        assertTrue(error, error.startsWith("Error: No such service rfcomm-3\n"));
        phone.press("cmdTryAgain");
        phone.waitFor("Searching...");

        // The PC's end of the link: what the phone sends arrives on this stream for the later
        // jobs.
        fromPhone = phone.connectTo(pc).openInputStream();
    }

    @Test
    public void job5_sendKeyboardText() throws Exception {
        TextBox keyboard = (TextBox) phone.current();
        keyboard.setString("Grüße ✓");
        phone.press("cmdSend");
        // Keyboard text goes out as "K" and the text itself, encoded in UTF-8 so the non-ASCII
        // letters survive; afterwards the box is emptied.
        assertEquals("KGrüße ✓", receive());
        assertEquals("", keyboard.getString());
    }

    @Test
    public void job6_sendSpecialKeys() throws Exception {
        phone.press("cmdSpecial");
        phone.waitFor("Special");
        ChoiceGroup keys = (ChoiceGroup) phone.field("screenInputSpecialGroup");
        TextField extra = (TextField) phone.field("screenInputSpecialText");
        keys.setSelectedIndex(0, true); // Ctrl
        keys.setSelectedIndex(2, true); // Enter
        extra.setString("x");
        phone.press("cmdSend");
        // The chosen keys in list order joined by "+", then the extra text as one more part: Ctrl
        // and Enter with "x" become "Control_L+Return+x".
        assertEquals("SControl_L+Return+x", receive());
        for (int i = 0; i < keys.size(); i++) {
            assertFalse(keys.getString(i), keys.isSelected(i));
        }
        assertEquals("", extra.getString());
        assertEquals("", ((TextBox) phone.field("screenInputKeyboard")).getString());

        keys.setSelectedIndex(1, true); // Shift, with no extra text
        phone.press("cmdSend");
        // With the text field empty, nothing follows the last key name, not even a "+".
        assertEquals("SShift", receive());
    }

    @Test
    public void job7_switching() throws Exception {
        phone.press("cmdKeyboard");
        phone.waitFor("Keyboard");
        phone.press("cmdSpecial");
        phone.waitFor("Special");
        phone.press("cmdMouse");
        String error = MidletHarness.text(phone.waitFor("Error!"));
        assertTrue(error, error.contains("Sorry, not implemented yet"));
        phone.press("cmdTryAgain");
        phone.waitFor("Keyboard");
    }

    @Test
    public void job9_exit() throws Exception {
        phone.press("cmdExit");
        // Exit closes the phone's end, so the PC's stream reports end of data.
        assertEquals(-1, fromPhone.read());
        // The MIDlet counts as gone once MicroEmulator no longer names it as current.
        MidletHarness.await(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
