/*
 * A J2ME MIDlet that finds nearby Bluetooth devices, opens an RFCOMM stream to a chosen one and
 * sends typed text or key combinations over it as UTF-8 strings. The int currentState picks the
 * screen: each command handler sets a new state and calls startApp, which maps that state to a
 * Displayable. The normal flow goes from the start screen to an inquiry that fills the device list
 * and devRemote together. Connect then opens the connection and its output stream, and the
 * keyboard and special screens send "K" or "S" messages through it. Every failure rewrites the
 * shared error screen, Retry maps each error state back to the state that led to it, and
 * destroyApp releases the inquiry and streams.
 */
package org.lanlanex.mmmrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * This one instance is the CommandListener of every screen and the DiscoveryListener of the
 * inquiry, so all UI and Bluetooth callbacks arrive here and share its fields.
 */
public class MMMRPCClient extends MIDlet implements CommandListener, DiscoveryListener {

    private RecordStore rs;
    private int rsIdDevices; // RMS id of recently searched devices. Not implemented yet.
    String rsDevices;
    /**
     * Holds one of the STATE_ constants below; startApp reads it to choose a screen, and the Send
     * and Retry commands branch on it.
     */
    private int currentState; // current menu state

    public static final int STATE_INIT_OK = 1,
            STATE_INIT_ERROR = 2,
            STATE_SCANNING = 3,
            STATE_SCANNING_ERROR = 4,
            STATE_CONNECTING = 5,
            STATE_CONNECTING_ERROR = 6,
            STATE_INPUT_KEYBOARD = 7,
            STATE_INPUT_MOUSE = 8,
            STATE_INPUT_SPECIAL = 9,
            STATE_ABOUT = 10,
            STATE_INPUT_ERROR = 11; // STATEs for menu entry

    private Display display; // Display from J2ME API
    private Form screenError; // screen with error
    private Form screenStart; // Welcome screen
    private Form screenAbout; // About screen
    private List screenListOfDevices; // List of devices screen. Step 1/3 of application flow
    private TextBox screenInputKeyboard; // keyboard screen. Step 3/3 of application flow
    private Form screenInputSpecial; // special keys screen. Step 3/3 of application flow
    private ChoiceGroup screenInputSpecialGroup; // checkboxes in special screen
    private TextField screenInputSpecialText; // additional text field in special screen
    /**
     * Entry i is the key name sent when checkbox i of screenInputSpecialGroup is checked, so the
     * two must be appended in the same order.
     */
    Vector specialKeysList; // list of special keys in special screen
    private MyCanvas screenInputMouse; // mouse screen. Step 3/3 of application flow

    private Command cmdExit;
    private Command cmdStartDiscovery;
    private Command cmdStopDiscovery;
    private Command cmdConnect;
    private Command cmdSend;
    private Command cmdMouse;
    private Command cmdKeyboard;
    private Command cmdSpecial;
    private Command cmdTryAgain;
    private Command cmdAbout;
    private Command cmdBack; // commands for forms and textboxes
    private LocalDevice devLocal; // J2ME bluetooth API
    private DiscoveryAgent discoverAgent; // J2ME bluetooth API

    /**
     * Entry i is the device shown at index i of screenListOfDevices; deviceDiscovered adds to both
     * and startDeviceSearch clears both, which keeps the indexes aligned for the Connect command.
     */
    Vector devRemote; // list of remote devices

    private String connectionString; // connection string
    /**
     * Set by the Connect command and released by destroyApp.
     */
    StreamConnection connection = null; // connection
    OutputStream outputStream = null; // connection
    InputStream inputStream = null; // connection

    /* Constructor */
    public MMMRPCClient() {
        InitializeComponents();
    }

    /**
     * Builds every command and screen, then probes the local Bluetooth device and sets
     * currentState to STATE_INIT_OK or STATE_INIT_ERROR. It does not show anything itself; the
     * screen appears when startApp runs. Running it again, as Retry does, replaces every command
     * and screen with new objects.
     */
    protected void InitializeComponents() {
        display = Display.getDisplay(this);
        // create commands
        cmdExit = new Command("Exit", Command.EXIT, 1);
        cmdStartDiscovery = new Command("Find devices", Command.SCREEN, 1);
        cmdStopDiscovery = new Command("Stop", Command.SCREEN, 1);
        cmdConnect = new Command("Connect", Command.SCREEN, 1);
        cmdSend = new Command("Send", Command.SCREEN, 1);
        cmdMouse = new Command("Switch to: mouse", Command.SCREEN, 1);
        cmdKeyboard = new Command("Switch to: keyboard", Command.SCREEN, 1);
        cmdSpecial = new Command("Switch to: special", Command.SCREEN, 1);
        cmdTryAgain = new Command("Retry", Command.SCREEN, 1);
        cmdAbout = new Command("About", Command.SCREEN, 1);
        cmdBack = new Command("Back", Command.SCREEN, 1);
        // create screens
        this.screenError = new Form("Error!");
        screenError.addCommand(cmdExit);
        screenError.addCommand(cmdTryAgain);
        screenError.setCommandListener(this);

        this.screenAbout = new Form("About");
        screenAbout.append(new StringItem("Author:", "John Doe"));
        screenAbout.append(new StringItem("Website:", "http://www.author.example/mmmrpc"));
        screenAbout.addCommand(cmdBack);
        screenAbout.setCommandListener(this);

        this.screenListOfDevices = new List("Searching...", List.IMPLICIT);
        screenListOfDevices.addCommand(cmdExit);
        screenListOfDevices.addCommand(cmdStopDiscovery);
        screenListOfDevices.setCommandListener(this);

        // Holds at most 512 characters, so a keyboard message is one prefix letter plus up to 512
        // characters.
        this.screenInputKeyboard = new TextBox("Keyboard", "", 512, TextField.ANY);
        screenInputKeyboard.addCommand(cmdSend);
        screenInputKeyboard.addCommand(cmdMouse);
        screenInputKeyboard.addCommand(cmdSpecial);
        screenInputKeyboard.addCommand(cmdExit);
        screenInputKeyboard.setCommandListener(this);

        this.screenInputMouse = new MyCanvas();
        screenInputMouse.addCommand(cmdSend);
        screenInputMouse.addCommand(cmdKeyboard);
        screenInputMouse.addCommand(cmdSpecial);
        screenInputMouse.addCommand(cmdExit);
        screenInputMouse.setCommandListener(this);

        this.screenInputSpecial = new Form("Special");
        screenInputSpecialGroup = new ChoiceGroup("Select special keys:", ChoiceGroup.MULTIPLE);
        specialKeysList = new Vector();
        // The label shown and the name sent differ, e.g. the "Enter" checkbox sends "Return".
        screenInputSpecialGroup.append("Crtl", null);
        specialKeysList.addElement(new String("Control_L"));
        screenInputSpecialGroup.append("Shift", null);
        specialKeysList.addElement(new String("Shift"));
        screenInputSpecialGroup.append("Enter", null);
        specialKeysList.addElement(new String("Return"));
        screenInputSpecialGroup.append("Backspace", null);
        specialKeysList.addElement(new String("BackSpace"));
        screenInputSpecialGroup.append("Left", null);
        specialKeysList.addElement(new String("Left"));
        screenInputSpecialGroup.append("Right", null);
        specialKeysList.addElement(new String("Right"));
        screenInputSpecialGroup.append("Up", null);
        specialKeysList.addElement(new String("Up"));
        screenInputSpecialGroup.append("Down", null);
        specialKeysList.addElement(new String("Down"));
        screenInputSpecialText = new TextField("Additional key(s):", "", 64, TextField.ANY);
        screenInputSpecial.append(screenInputSpecialGroup);
        screenInputSpecial.append(screenInputSpecialText);
        screenInputSpecial.addCommand(cmdSend);
        screenInputSpecial.addCommand(cmdKeyboard);
        screenInputSpecial.addCommand(cmdMouse);
        screenInputSpecial.addCommand(cmdExit);
        screenInputSpecial.setCommandListener(this);

        this.screenStart = new Form("Welcome");
        screenStart.addCommand(cmdStartDiscovery);
        screenStart.addCommand(cmdAbout);
        screenStart.addCommand(cmdExit);
        screenStart.setCommandListener(this);

        // initLocalDevice returns 0 only when getLocalDevice succeeded, so devLocal is non-null
        // inside this branch.
        if (initLocalDevice() == 0) {
            // set name and MAC of local device
            screenStart.append(new StringItem("Your device name is:", devLocal.getFriendlyName()));
            screenStart.append(new StringItem("Your MAC address is:", devLocal.getBluetoothAddress()));
            screenStart.append(new StringItem(" ", "Please press \"Find devices\" to start searching."));
            this.currentState = MMMRPCClient.STATE_INIT_OK;
        } else {
            screenError.deleteAll();
            screenError.append(new StringItem("Error:", "Error getting local device"));
            screenError.append(new StringItem("Solution:", "Make sure your bluetooth interface is turned on"));
            this.currentState = MMMRPCClient.STATE_INIT_ERROR;
        }
    }

    /**
     * Serves both as the MIDlet entry point and as the refresh step that commandAction calls after
     * changing currentState. STATE_SCANNING and STATE_CONNECTING share the device list. Error
     * states and any value not listed fall to screenError, so its items must be written before the
     * state is set.
     */
    public void startApp() {
        switch (this.currentState) {
            case STATE_INIT_OK:
                display.setCurrent(screenStart);
                break;
            case STATE_SCANNING:
            case STATE_CONNECTING:
                display.setCurrent(screenListOfDevices);
                break;
            case STATE_INPUT_KEYBOARD:
                display.setCurrent(screenInputKeyboard);
                break;
            case STATE_INPUT_MOUSE:
                display.setCurrent(screenInputKeyboard);
                break;
            case STATE_INPUT_SPECIAL:
                display.setCurrent(screenInputSpecial);
                break;
            case STATE_ABOUT:
                display.setCurrent(screenAbout);
                break;
            default:
                display.setCurrent(screenError);
                break;
        }
    }

    public void pauseApp() {
    }

    /**
     * The inquiry is cancelled only while currentState is STATE_SCANNING.
     */
    public void destroyApp(boolean unconditional) {
        if (currentState == STATE_SCANNING) {
            stopDiscover();
        }

        // Streams are closed before the connection. Each reference is nulled in finally so it is
        // not closed twice, and IOExceptions are ignored so notifyDestroyed is always reached.
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException ex) {
            } finally {
                outputStream = null;
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
            } finally {
                inputStream = null;
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            } finally {
                connection = null;
            }
        }
        notifyDestroyed();
    }

    /**
     * Matches the command by object identity against the fields created in InitializeComponents;
     * err is only set by the discovery and connect branches.
     */
    public void commandAction(Command command, Displayable displayable) {
        int err = 0;

        if (command == cmdExit) {
            destroyApp(true);
        } else {
            if (command == cmdAbout) {
                this.currentState = MMMRPCClient.STATE_ABOUT;
                startApp();
            } else if (command == cmdBack) {
                this.currentState = MMMRPCClient.STATE_INIT_OK;
                startApp();
            } else if (command == cmdTryAgain) {
                // Each error state maps back to the state that led to it. Any other state keeps
                // its value, so startApp just redisplays the current screen.
                switch (currentState) {
                    case MMMRPCClient.STATE_CONNECTING_ERROR:
                        this.currentState = MMMRPCClient.STATE_CONNECTING;
                        break;
                    case MMMRPCClient.STATE_SCANNING_ERROR:
                        this.currentState = MMMRPCClient.STATE_SCANNING;
                        break;
                    case MMMRPCClient.STATE_INPUT_ERROR:
                        this.currentState = MMMRPCClient.STATE_INPUT_KEYBOARD;
                        break;
                    case MMMRPCClient.STATE_INIT_ERROR:
                        // InitializeComponents gets the local device again and sets STATE_INIT_OK
                        // only if it can now be had.
                        InitializeComponents();
                    default:
                        break;
                }
                startApp();
            } else if (command == cmdStartDiscovery) {
                err = startDeviceSearch();
                if (err != 0) {
                    screenError.deleteAll();
                    screenError.append(new StringItem("Error:", "Cannot start device search"));
                    screenError.append(new StringItem("Solution:", "Make sure your bluetooth interface is turned on"));
                    this.currentState = MMMRPCClient.STATE_SCANNING_ERROR;
                    startApp();
                } else {
                    // Connect and Find devices are removed so they cannot be chosen during an
                    // inquiry, and Stop is removed before being added so it appears exactly once.
                    screenListOfDevices.removeCommand(cmdStartDiscovery);
                    screenListOfDevices.removeCommand(cmdConnect);
                    screenListOfDevices.removeCommand(cmdStopDiscovery);
                    screenListOfDevices.addCommand(cmdStopDiscovery);
                    this.currentState = MMMRPCClient.STATE_SCANNING;
                    startApp();
                }
            } else if (command == cmdStopDiscovery) {
                stopDiscover();
                discoveryStopped();
            } else if (command == cmdConnect) {
                // getSelectedIndex gives -1 when the list is empty, which leads to the else branch
                // with err = 1.
                int index = screenListOfDevices.getSelectedIndex();
                screenError.append(new StringItem("How many:", new Integer(index).toString()));
                if (index >= 0) {
                    RemoteDevice rd = ((RemoteDevice) devRemote.elementAt(index));
                    // connect on RFCOMM channel 3
                    connectionString = "btspp://" + rd.getBluetoothAddress() + ":3;authenticate=true;encrypt=true;master=false";
                    try {
                        connection = (StreamConnection) Connector.open(connectionString);
                        // STATE_INPUT_KEYBOARD is reached only when both the open and
                        // openOutputStream succeed. The catch sets STATE_CONNECTING_ERROR, and
                        // finally shows whichever screen the state now selects.
                        this.currentState = MMMRPCClient.STATE_CONNECTING;
                        outputStream = connection.openOutputStream();
                        this.currentState = MMMRPCClient.STATE_INPUT_KEYBOARD;
                    } catch (IOException ex) {
                        // An opened connection whose stream failed is closed before it is dropped.
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (IOException e) {
                            }
                        }
                        connection = null;
                        screenError.deleteAll();
                        screenError.append(new StringItem("Error:", ex.getMessage()));
                        screenError.append(new StringItem("Solution:", "Make sure your bluetooth interface is turned on on both devices"));
                        this.currentState = MMMRPCClient.STATE_CONNECTING_ERROR;
                    } finally {
                        startApp();
                    }
                } else {
                    err = 1;
                }
                // On the index >= 0 path err stays 0, so this block runs only when no device was
                // selected.
                if (err != 0) {
                    screenError.deleteAll();
                    screenError.append(new StringItem("Error:", "Cannot start service search"));
                    screenError.append(new StringItem("Solution:", "Make sure your bluetooth interface is turned on on both devices"));
                    this.currentState = MMMRPCClient.STATE_CONNECTING_ERROR;
                    startApp();
                }
            } else if (command == cmdSend) {
                // A message is one prefix letter, "K" for plain text or "S" for a key combination,
                // followed by its text, written as UTF-8 bytes.
                String commandToSend = new String();
                switch (this.currentState) {
                    case MMMRPCClient.STATE_INPUT_KEYBOARD:
                        commandToSend = "K" + screenInputKeyboard.getString();
                        screenInputKeyboard.setString("");
                        break;
                    case MMMRPCClient.STATE_INPUT_SPECIAL:
                        // Parts are joined with "+", and the length > 1 checks skip the joiner
                        // directly after the prefix. Example: empty keyboard text, Crtl and Enter
                        // checked, additional key "a": "S" becomes "SControl_L", then
                        // "SControl_L+Return", then "SControl_L+Return+a".
                        commandToSend = "S" + screenInputKeyboard.getString();
                        int i = 0;
                        for (i = 0; i < screenInputSpecialGroup.size(); i++) {
                            if (screenInputSpecialGroup.isSelected(i)) {
                                if (commandToSend.length() > 1) {
                                    commandToSend += "+";
                                }
                                commandToSend += specialKeysList.elementAt(i);
                            }
                        }
                        String additionalKeys = screenInputSpecialText.getString();
                        if (additionalKeys.length() > 0) {
                            if (commandToSend.length() > 1) {
                                commandToSend += "+";
                            }
                            commandToSend += additionalKeys;
                        }
                        // clear all entry forms
                        screenInputKeyboard.setString("");
                        for (i = 0; i < screenInputSpecialGroup.size(); i++) {
                            screenInputSpecialGroup.setSelectedIndex(i, false);
                        }
                        screenInputSpecialText.setString("");
                        break;
                    default:
                        break;
                }
                // Any exception from writing lands on the error screen with STATE_INPUT_ERROR,
                // whose Retry returns to the keyboard. This includes a NullPointerException when
                // outputStream was never opened. The outer catch drops anything thrown while
                // showing that screen.
                try {
                    try {
                        outputStream.write(commandToSend.getBytes("UTF-8"));
                        outputStream.flush();
                    } catch (Exception e) {
                        screenError.deleteAll();
                        screenError.append(new StringItem("Error:", "Cannot send data"));
                        screenError.append(new StringItem("Solution:", "Make sure your bluetooth interface is turned on on both devices and connection was not lost. Otherwise, restart this app."));
                        this.currentState = MMMRPCClient.STATE_INPUT_ERROR;
                        startApp();
                    }
                } catch (Throwable t) {
                }
            } else {
                if (command == cmdKeyboard) {
                    this.currentState = MMMRPCClient.STATE_INPUT_KEYBOARD;
                    startApp();

                } else if (command == cmdSpecial) {
                    this.currentState = MMMRPCClient.STATE_INPUT_SPECIAL;
                    startApp();
                } else if (command == cmdMouse) {
                    // Uses STATE_INPUT_ERROR so that Retry leads back to the keyboard screen.
                    screenError.deleteAll();
                    screenError.append(new StringItem("Error:", "Sorry, not implemented yet"));
                    screenError.append(new StringItem("Solution:", "Click retry to return into keyboard input."));
                    this.currentState = MMMRPCClient.STATE_INPUT_ERROR;
                    startApp();
                }
            }
        }
    }

    /**
     * Returns 0 on success and -1 when the Bluetooth stack reports BluetoothStateException.
     */
    protected int initLocalDevice() { // Initiate bluetooth via the J2ME API
        try {
            devLocal = LocalDevice.getLocalDevice();
            return 0;
        } catch (BluetoothStateException e) {
            return -1;
        }
    }

    /**
     * Needs devLocal set by a successful initLocalDevice. The vector and list are emptied before
     * startInquiry, so results of each new search start at index 0 in both. It returns -1 if the
     * inquiry cannot start, leaving both empty.
     */
    protected int startDeviceSearch() { // Device search
        discoverAgent = devLocal.getDiscoveryAgent();
        try {
            if (devRemote != null) {
                devRemote.removeAllElements();
            } else {
                devRemote = new Vector();
            }
            screenListOfDevices.deleteAll();
            discoverAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) {
            return -1;
        }
        return 0;
    }

    // delegated method used by discovery
    public void deviceDiscovered(RemoteDevice remoteDev, DeviceClass devClass) {
        try {
            // The name is read before anything is added, so if getFriendlyName throws, neither the
            // list entry nor the vector entry is made and their indexes stay aligned. Passing
            // false lets a name the stack already knows be used without asking the device again.
            screenListOfDevices.append(remoteDev.getFriendlyName(false) + "(" + remoteDev.getBluetoothAddress() + ")", null);
            devRemote.addElement(remoteDev);
        } catch (IOException e) {
        }
    }

    // delegated method used by discovery
    public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        // not implemented yet
    }

    // delegated method used by discovery
    public void serviceSearchCompleted(int transID, int respCode) {
        // not implemented yet
    }

    // delegated method used by discovery
    public void inquiryCompleted(int discType) {
        // Runs when the inquiry ends, whether it completed or was cancelled.
        discoveryStopped();
    }

    protected void stopDiscover() {
        // Only meaningful after startDeviceSearch has set discoverAgent.
        discoverAgent.cancelInquiry(this);
    }

    /**
     * Rebuilds the list screen's commands after an inquiry. Connect is offered only when at least
     * one device was found, and STATE_CONNECTING keeps the list on screen. It can run both from
     * the Stop command and from inquiryCompleted. Removing before adding keeps each command
     * present at most once.
     */
    protected void discoveryStopped() {
        screenListOfDevices.removeCommand(cmdStopDiscovery);
        screenListOfDevices.removeCommand(cmdConnect);
        screenListOfDevices.addCommand(cmdStartDiscovery);
        if (devRemote.size() > 0) {
            screenListOfDevices.addCommand(cmdConnect);
        }
        currentState = STATE_CONNECTING;
        startApp();
    }
}
