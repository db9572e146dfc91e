package usbd;

/**
 * The device answered a command with an error.
 */
@SuppressWarnings("serial")
public class USBDErrorException extends Exception {
    /**
     * Extends Exception directly, not USBDRetryableException, unlike a CRC mismatch.
     */
    public USBDErrorException(String message) { super(message); }
}
