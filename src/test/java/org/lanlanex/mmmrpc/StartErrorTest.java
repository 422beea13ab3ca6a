package org.lanlanex.mmmrpc;

import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.EmulatorTestsHelper;

import org.junit.Test;

/** Job 1 with no Bluetooth stack at start: a start situation of its own, so a JVM of its own. */
public class StartErrorTest {

    @Test
    public void retryGetsTheLocalDeviceOnceItCanBeHad() throws Exception {
        // The emulated stack with no registry serving it on localhost.
        System.setProperty("bluecove.stack", "emulator");
        MidletHarness phone = new MidletHarness();
        String error = MidletHarness.text(phone.waitFor("Error!"));
        assertTrue(error, error.contains("Error: Error getting local device\n"));
        phone.press("cmdTryAgain");
        error = MidletHarness.text(phone.waitFor("Error!"));
        assertTrue(error, error.contains("Error: Error getting local device\n"));

        EmulatorTestsHelper.startInProcessServer();
        phone.press("cmdTryAgain");
        String welcome = MidletHarness.text(phone.waitFor("Welcome"));
        assertTrue(welcome, welcome.contains("Your device name is: EmuDevice0B1000000000\n"));
        assertTrue(welcome, welcome.contains("Your MAC address is: 0B1000000000\n"));
    }
}
