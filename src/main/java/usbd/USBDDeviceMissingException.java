/*
 * Checked exception USBD throws when device listing finds no FTDI devices.
 */
package usbd;

@SuppressWarnings("serial")
public class USBDDeviceMissingException extends Exception {
    public USBDDeviceMissingException() { }
    public USBDDeviceMissingException(String message) { super(message); }
}
