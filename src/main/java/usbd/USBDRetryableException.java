package usbd;

/**
 * A failed exchange with the device that is worth trying again.
 */
@SuppressWarnings("serial")
public class USBDRetryableException extends Exception {
    public USBDRetryableException() { }
    public USBDRetryableException(String message) { super(message); }
}
