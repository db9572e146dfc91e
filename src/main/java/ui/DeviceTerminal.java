/*
 * Opens a debugging console for the first FTDI USB device: it configures the port, writes each
 * typed command line to the device ending in CR LF, and shows device replies in a colored log. A
 * background thread polls the receive queue, assembles bytes into lines and passes them to
 * AddText, which queues every insertion on the Swing event thread. Keys give Enter to send,
 * Shift+Enter for a new line, and Up/Down to walk a TerminalCommandBuffer history. Closing the
 * window stops the reader through the volatile runThread flag and closes the device.
 */
package ui;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

import usbd.USBDDeviceMissingException;

import util.I18N;
import util.TerminalCommandBuffer;

/*
* Intended for debugging. Allows users to send direct messages to the device.
* Uses the same initialization as the device to reach the device.
*/
public class DeviceTerminal extends JFrame implements KeyListener {

    JTextArea command;
    JScrollPane scrollPane;
    JScrollBar scrollBar;
    JTextPane log;
    String logText;
    JButton send;
    StyledDocument doc;
    static Logger logger = Logger.getLogger(DeviceTerminal.class);
    /**
     * Checked by the reader thread on every pass; volatile so that false written by windowClosing
     * on the event thread is seen and the loop ends.
     */
    volatile boolean runThread;
    Device usbDevice;
    /**
     * Set when finding or opening the device throws; the input row is then never added and no
     * reader thread starts.
     */
    boolean deviceFailed;
    boolean isShifted = false;
    /**
     * History of sent texts, walked by the Up and Down keys.
     */
    TerminalCommandBuffer commandBuffer = new TerminalCommandBuffer();

    //
    // Create the GUI and the USB Device.
    //
    public DeviceTerminal() {
        super("Send Commands to T.O.V.A. USB Device");

        // The device is found and opened before any component is built, so the layout below can
        // depend on whether it failed.
        deviceFailed = false;
        try {
            usbDevice = getDevice();
            open(usbDevice);
        } catch (Exception ex) {
            new ExceptionDialog(ex);
            deviceFailed = true;
        }

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setPreferredSize(new Dimension(500, 500));
        setLayout(new BorderLayout());

        log = new JTextPane();
        log.setEditable(false);
        doc = log.getStyledDocument();

        Style def = StyleContext.getDefaultStyleContext().getStyle(
                StyleContext.DEFAULT_STYLE);
        // AddText looks these four styles up by name; the three colored ones inherit the 16 point
        // size from "noresponse".
        Style main = doc.addStyle("noresponse", def);
        StyleConstants.setFontSize(main, 16);

        Style errorStyle = doc.addStyle("error", main);
        StyleConstants.setForeground(errorStyle, Color.RED);


        Style commandStyle = doc.addStyle("command", main);
        StyleConstants.setForeground(commandStyle, new Color(0, 128, 0));


        Style responseStyle = doc.addStyle("response", main);
        StyleConstants.setForeground(responseStyle, Color.BLUE);

        add(scrollPane = new JScrollPane(log), BorderLayout.CENTER);
        scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollBar = scrollPane.getVerticalScrollBar();

        JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.LINE_AXIS));
        add(scrollPane = new JScrollPane(log), BorderLayout.CENTER);
        scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollBar = scrollPane.getVerticalScrollBar();
        box.add(command = new JTextArea());
        command.addKeyListener(this);

        box.add(send = new JButton("Send"));
        getRootPane().setDefaultButton(send);
        send.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                SendCommand();
            }
        });

        // Without a device only an error line is logged and the command row is left out, so
        // nothing can be sent.
        if (deviceFailed) {
            AddText("Failed to reach USB device.", "error");
        } else {
            add(box, BorderLayout.SOUTH);
        }

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        // Focus is requested after setVisible because a component in a window that is not shown
        // cannot take it.
        command.requestFocusInWindow();

        if (!deviceFailed) {
            runThread = true;
            new Thread(new Runnable() {

                public void run() {
                    // Collects the characters of the line being received; it is shared only with
                    // this thread.
                    final StringBuilder b = new StringBuilder(800);

                    try {
                        while (runThread) {
                            // With an empty queue, a partial line already collected is logged
                            // without a newline and the thread sleeps 50 ms; with nothing
                            // collected it polls again at once.
                            if (usbDevice.getReceiveQueueStatus() <= 0) {
                                if (b.length() > 0) {
                                    logger.debug("Received '" + b.toString() + "'");
                                    AddText(b.toString(), "response");
                                    b.setLength(0);
                                    Thread.sleep(50);
                                }
                                continue;
                            }
                            // don't worry about buffer overflows, we're not reading very long data
                            // don't worry about getting more characters than desired, keep sending
                            // reads until we stop receiving data
                            int i = usbDevice.read();
                            // -1 and LF (10) are dropped, CR (13) ends a line that is logged with
                            // a newline added, and any other value is appended as a char; e.g.
                            // 'O', 'K', 13 logs "OK\n".
                            switch (i) {
                                case -1: // no new data
                                case 10:
                                    continue;
                                case 13:
                                    // The device sends multiple lines but not
                                    // always a linefeed (0x0A).  It seems that 0x0D only
                                    // appears when we should added a linefeed.
                                    logger.debug(b.toString() + "\n");
                                    AddText(b.toString() + "\n", "response");
                                    b.setLength(0);
                                    continue;
                                default:
                                    b.append((char) i);
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        // A read or sleep failure ends the loop and is shown in red.
                        AddText(ex.getMessage() + "\n", "error");
                    } finally {
                        // Resetting the field is queued on the event thread because this code runs
                        // on the reader thread.
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                command.setText("");
                                command.requestFocusInWindow();
                            }
                        });
                    }
                    // Whatever is left in the buffer when the loop ends is printed and logged as
                    // one more response line.
                    System.out.println(b.toString());
                    AddText(b.toString() + "\n", "response");
                }
            }).start();
        }

        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Clearing the flag lets the reader thread leave its loop before the device it
                // polls is closed.
                runThread = false;

                try {
                    if (usbDevice != null)
                        usbDevice.close();
                } catch (Exception ex) {
                    new ExceptionDialog(ex);
                }
            }
        });
    }

    //
    // Send the command written in the TextArea to the USB Device.
    // Each line in the write area is a seperate command.
    //
    void SendCommand() {
        // Input that is blank after trimming and removing CR and LF is ignored and not stored in
        // history. Otherwise the whole text becomes one history entry, CRs are stripped and each
        // line is sent on its own with CR LF appended, e.g. "a\nb" sends "a\r\n" then "b\r\n". A
        // failure skips the remaining lines, and the field is cleared either way.
        String text = command.getText();

        if (text.trim().replaceAll("\r", "").replaceAll("\n", "").equals("")) {
            return;
        }
        commandBuffer.add(text);

        String[] c = text.replaceAll("\r", "").split("\n");
        try {
            for (String t : c) {
                logger.debug(t);
                AddText(t + "\n", "command");
                logger.debug("sending command");
                // The flush pushes each line to the device before the next one is written.
                PrintWriter p = new PrintWriter(usbDevice.getOutputStream());
                p.print(t + "\r\n");
                p.flush();
                logger.debug("sent command");
            }
        } catch (Exception ex) {
            logger.debug(ex.getMessage());
            AddText(ex.getMessage(), "error");
        } finally {
            command.setText("");
            command.requestFocusInWindow();
        }
    }

    //
    // Add text to the main window
    //
    void AddText(final String text, final String style) {
        // Callable from any thread; the insertion and the scroll to the bottom run later on the
        // event thread, in call order.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    doc.insertString(doc.getLength(), text, doc.getStyle(style));
                } catch (Exception ex) {
                    new ExceptionDialog(new Exception("Could not display text '" + text + "' with style '" + style + "'.\n" + ex.getMessage()));
                }
                scrollBar.setValue(scrollBar.getMaximum());
            }
        });
    }

    //
    // Key actions
    // On Enter -> sent the command
    // On Up Arrow -> show previous command
    // On Down Arrow -> Show next command
    //
    public void keyPressed(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                // Shift+Enter inserts a line break at the caret; plain Enter sends and is consumed
                // so the text area adds no line break of its own.
                if (evt.isShiftDown()) {
                    command.insert("\n", command.getCaretPosition());
                } else {
                    SendCommand();
                    evt.consume();
                }
                break;
            case KeyEvent.VK_UP:
                logger.debug("Key up");
                try {
                    logger.debug("getLineCount = " + Integer.toString(command.getLineCount()));
                    logger.debug("getCaretPosition = " + Integer.toString(command.getCaretPosition()));
                    logger.debug("getLineEndOffset = " + Integer.toString(command.getLineEndOffset(0)));

                    // History is recalled only when the caret is on the first line, so Up still
                    // moves between lines of a multi-line command.
                    if (command.getLineOfOffset(command.getCaretPosition()) == 0) {
                        String prevCommand = commandBuffer.getPrevious(command.getText());
                        logger.debug("prevCommand = " + prevCommand);
                        logger.debug("prevCommand.length = " + Integer.toString(prevCommand.length()));

                        command.setText(prevCommand);
                    }
                } catch (Exception ex) {
                    // Exceptions from the offset lookups or the history buffer are only printed
                    // and the field keeps its text.
                    System.out.println("Overflow command buffer" + ex.getMessage());
                }
                break;
            case KeyEvent.VK_DOWN:
                logger.debug("Key down");
                try {
                    logger.debug("getLineCount = " + Integer.toString(command.getLineCount()));
                    logger.debug("getCaretPosition = " + Integer.toString(command.getCaretPosition()));
                    logger.debug("getLineStartOffset = " + Integer.toString(command.getLineStartOffset(command.getLineCount() - 1)));

                    // Likewise, Down recalls the next command only from the last line of the
                    // field.
                    if (command.getLineOfOffset(command.getCaretPosition()) == command.getLineCount() - 1) {
                        String nextCommand = commandBuffer.getNext(command.getText());
                        logger.debug("nextCommand = " + nextCommand);
                        logger.debug("nextCommand.length = " + Integer.toString(nextCommand.length()));

                        command.setText(nextCommand);
                    }
                } catch (Exception ex) {
                    System.out.println("Overflow command buffer" + ex.getMessage());
                }
                break;
        }
        return;
    }

    /**
     * Present only because KeyListener requires it; all handling happens in keyPressed.
     */
    public void keyReleased(KeyEvent evt) {
        return;
    }

    public void keyTyped(KeyEvent evt) {
        return;
    }

    //
    // Configures the USB device for communication
    //
    void open(Device d) throws FTD2xxException {

        // Both transfer sizes are set to 4096 and both buffers purged so stale bytes are not read
        // as replies; the port then runs at 115200 baud, 8 data bits, 1 stop bit, no parity and no
        // flow control.
        d.open();
        d.setUSBParameters(4096, 4096);
        d.purgeTransmitBuffer();
        d.purgeReceiveBuffer();

        Port p = d.getPort();

        p.setBaudRate(115200);
        p.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1,
                Parity.NONE);
        p.setFlowControl(FlowControl.NONE);
    }

    //
    // Get the first USB Device
    //
    Device getDevice() throws FTD2xxException, USBDDeviceMissingException {

        // Picks the first device in the order listDevices returns; an empty list throws
        // USBDDeviceMissingException with a translated message.
        Device[] usbds = Service.listDevices();

        if (usbds.length == 0) {
            throw new USBDDeviceMissingException(I18N.__("No FTDI devices found."));
        }
        return usbds[0];
    }
}
