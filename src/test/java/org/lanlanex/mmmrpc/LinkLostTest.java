package org.lanlanex.mmmrpc;

import static org.junit.Assert.assertTrue;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Displayable;

import com.intel.bluetooth.EmulatorTestsHelper;

import org.junit.Test;

/** Job 8 in its own JVM: after a lost link the MIDlet cannot connect again. */
public class LinkLostTest {

    @Test
    public void sendAfterThePeerClosedTheLinkShowsTheError() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        MidletHarness phone = new MidletHarness();
        String pc = phone.startPc();
        phone.waitFor("Welcome");
        phone.press("cmdStartDiscovery");
        Displayable devices = phone.waitFor("Searching...");
        MidletHarness.await(() -> MidletHarness.offered(devices).contains("Connect"));
        StreamConnection link = phone.connectTo(pc);

        // A JSR-82 link stays open until its streams are closed too.
        link.openInputStream().close();
        link.close();
        phone.press("cmdSend");
        String error = MidletHarness.text(phone.waitFor("Error!"));
        assertTrue(error, error.contains("Cannot send data"));
        phone.press("cmdTryAgain");
        phone.waitFor("Keyboard");
    }
}
