package usbd;

/**
 * The device sent a reply that the protocol does not allow.
 */
@SuppressWarnings("serial")
public class USBDUnexpectedResponseException extends Exception {
    public USBDUnexpectedResponseException(String message) { super(message); }
}
