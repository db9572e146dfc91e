package usbd;

/**
 * The checksum that the device sent does not match the lines it sent.
 */
@SuppressWarnings("serial")
public class USBDCRCException extends USBDRetryableException {
    /**
     * Both checksums go into the message, and it extends the retryable base rather than Exception.
     */
    public USBDCRCException(long expected, long actual) {
        super("CRC mismatch: expected " + expected + ", computed " + actual);
    }
}
