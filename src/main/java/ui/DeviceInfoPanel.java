package ui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import usbd.USBD;
import usbd.USBDDeviceMissingException;

/*
 * On startup this will display some information about
 * the USB device. It also searches it out. If the
 * device is found it will return true for isDetected().
 */
public class DeviceInfoPanel extends JPanel {
    boolean detected = false;

    public DeviceInfoPanel() {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        try {
            // Constructing USBD is where a missing device is detected.
            USBD device = new USBD();

            String serial = device.getSerialNumber();
            USBD.UserType type = device.getUserType();
            String version = device.getVersion();
            long credits = device.getRemainingCredits();
            
            add(new JLabel("User type: " + type.toString()));
            add(new JLabel("Device version: " + version));
            add(new JLabel("Serial number:" + serial));
            add(new JLabel(credits + " credits remaining"));
            
            // Set only after every read succeeded and all labels were added.
            detected = true;
        } catch (USBDDeviceMissingException e) {
            // A missing device gets only a label. Any other failure also opens an ExceptionDialog.
            add(new JLabel("No T.O.V.A. device detected."));
        } catch (Exception ex) {
            new ExceptionDialog(ex, "");
            add(new JLabel("Failed to reach USB device."));
        }
    }

    public boolean isDetected() {
        return detected;
    }
}
