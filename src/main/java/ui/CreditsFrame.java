/*
 * Builds a window for ordering device credits: it connects to a USBD device, shows the remaining
 * balance, and reads a requested count from an integer field bound to a ValueHolder. An online
 * order asks the device to build its order messages, posts each one to an order-credits CGI
 * endpoint, and feeds a success reply back into the device with acceptMessage. An authorization
 * can also be typed in as a tag,message pair, and an offline order hands the device and count to
 * OfflineCreditsFrame. The constructor shows the frame itself, and every action uses the usbd it
 * opened.
 */
package ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import usbd.USBD;

public class CreditsFrame extends javax.swing.JFrame {
    
    /**
     * Upper bound for one order, checked by both order actions; the error dialogs spell out 4095
     * as text, so the two must be changed together.
     */
    private static int MAX_CREDITS = 4095;
    USBD usbd;
    /**
     * Model behind the credit text field; it holds null until a number is entered.
     */
    ValueHolder credits = new ValueHolder();
    JLabel creditsLabel = new JLabel();
    
    /**
     * Maps an empty field to 0 so the callers' check of 1 to MAX_CREDITS rejects it instead of
     * unboxing null.
     */
    public int getCredits() {
        // an empty credit field leaves no value
        if (credits.getValue() == null)
            return 0;
        return credits.intValue();
    }
    
    public void setCredits(int credits) {
        this.credits.setValue(credits);
    }
    
    /**
     * Called once after connecting and again after each accepted typed authorization.
     */
    public void setAvailableCredits(long credits) {
        creditsLabel.setText("You have " + credits + " credits.");
    }
    
    public CreditsFrame() {
        super("Order Credits");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
        // Loops until a USBD opens and reports its balance; an exception from either call, not
        // only a missing device, leads to the retry prompt.
        long creditsAvailable = 0;
        do {
            try {
                usbd = new USBD();
                creditsAvailable = usbd.getRemainingCredits();
            } catch (Exception e) {
                int reply = JOptionPane.showConfirmDialog(null,
                        "No USB device was found. Retry?", "USBD Error",
                        JOptionPane.OK_CANCEL_OPTION);
                // OK returns the same value as YES_OPTION, so it retries with usbd cleared; Cancel
                // or closing the prompt disposes the frame and returns before any component is
                // built or shown.
                if (reply != JOptionPane.YES_OPTION) {
                    dispose();
                    return;
                } else
                    usbd = null;
            }
        } while (usbd == null);
        
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        setAvailableCredits(creditsAvailable);
        top.add(creditsLabel);
        JPanel creditEntry = new JPanel();
        creditEntry.add(new JLabel("Credits to order: "));
        // The factory binds the field to credits, which is how getCredits sees the typed number.
        JTextField creditField = BasicComponentFactory.createIntegerField(credits);
        creditField.setColumns(4);
        creditEntry.add(creditField);
        top.add(creditEntry);
        top.add(new JButton(new OrderOnlineAction("Order online")));
        top.add(new JButton(new AbstractAction("Order offline") {
            public void actionPerformed(ActionEvent e) {
                int credits = getCredits();
                if (credits > 0 && credits <= MAX_CREDITS)
                    new OfflineCreditsFrame(usbd, credits);
                else
                    JOptionPane.showMessageDialog(null, "Please enter a number between 1 and 4095.");
            }
        }));
        top.add(Box.createRigidArea(new Dimension(0, 10)));
        top.add(new JButton("Check for credit authorization"));
        top.add(new JButton(new AbstractAction("Enter credit authorization") {
            public void actionPerformed(ActionEvent e) {
                int result;
                do {
                    String authStr = JOptionPane.showInputDialog("Enter credit authorization:");
                    // the dialog was cancelled
                    if (authStr == null)
                        return;
                    // Input must be exactly two comma-separated integers, e.g. "12,345" gives tag
                    // 12 and msg 345; any other form, a parse error or a device failure falls
                    // through to the retry prompt.
                    String[] parts = authStr.split(",");
                    if (parts.length == 2) {
                        try {
                            int tag = Integer.parseInt(parts[0]);
                            int msg = Integer.parseInt(parts[1]);
                            usbd.acceptMessage(tag, msg);
                            setAvailableCredits(usbd.getRemainingCredits());
                            return;
                        } catch (Exception ex) {}
                    }
                    // Yes loops back to the input dialog; No, Cancel or closing the prompt ends
                    // the action.
                    result = JOptionPane.showConfirmDialog(CreditsFrame.this , "Invalid authorization. Try again?");
                } while (result == JOptionPane.YES_OPTION);
            }
        }));
        top.add(Box.createRigidArea(new Dimension(0, 10)));
        add(top, BorderLayout.NORTH);
        
        JPanel bottom = new JPanel();
        bottom.add(new JButton(new AbstractAction("Help") {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Shows the first two keyspace offsets; any failure, including a shorter
                    // vector, is ignored and no dialog appears.
                    java.util.Vector<String> offsets = usbd.getKeyspaceOffsets();
                    JOptionPane.showMessageDialog(CreditsFrame.this,
                            "Device offset: " + offsets.get(0) + ", Server offset: " + offsets.get(1));
                } catch (Exception ex) {}
            }
        }));
        bottom.add(new JButton(new DisposeAction(this, "Close")));
        add(bottom, BorderLayout.SOUTH);
        
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    /**
     * Places an order through the device, then sends each produced message to the server and hands
     * the server's answer back to the device.
     */
    class OrderOnlineAction extends AbstractAction {
        public OrderOnlineAction(String label) {
            super(label);
        }
        public void actionPerformed(ActionEvent e) {
            int credits = getCredits();
            if (credits > 0 && credits <= MAX_CREDITS) {
                try {
                    String serial = usbd.getSerialNumber();
                    usbd.normalOrder(credits);
                    // Each message is split on spaces into tag and message, e.g. "3 1024" posts
                    // tag 3 and message 1024; a message without a space throws, skips the
                    // remaining messages and is only printed.
                    for (String message : usbd.getMessages(0)) {
                        String[] part = message.split(" ");
                        postRequest(serial, part[0], part[1]);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else
                JOptionPane.showMessageDialog(null, "Please enter a number between 1 and 4095.");
        }
        /**
         * Sends one form POST and reads only the first response line. A reply such as "success: 7
         * 99" splits into "success:", "7", "99", so acceptMessage(7, 99) runs and the method
         * returns quietly; any other outcome shows a dialog with the collected error text followed
         * by the raw line.
         */
        private void postRequest(String serial, String tag, String msg) {
            String line = null;
            String error = "";
            try {
                URL url = new URL("http://localhost/cgi-bin/order-credits");
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                Writer post = new OutputStreamWriter(conn.getOutputStream());
                post.write("serial=" + serial + "&tag=" + tag + "&" + "message=" + msg);
                post.flush();
                BufferedReader response = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                line = response.readLine();
                // Both streams are closed only when the exchange succeeds; an IOException jumps
                // past these lines with line still null.
                post.close();
                response.close();
            } catch (IOException io) {
                io.printStackTrace();
                error += io.getMessage();
            }
            if (line != null) {
                if (line.startsWith("success: ")) {
                    try {
                        String[] parts = line.split(" ");
                        usbd.acceptMessage(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                        return;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        error += e.getMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                        error += e.getMessage();
                    }
                }
            }
            // A non-success reply or a failed acceptMessage appends the server's line so the user
            // sees what came back.
            if (line != null)
                error += " " + line;
            JOptionPane.showMessageDialog(null, error);
        }
    }
    
}
