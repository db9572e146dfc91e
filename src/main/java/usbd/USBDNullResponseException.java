package usbd;

/**
 * The device gave no reply in time.
 */
@SuppressWarnings("serial")
public class USBDNullResponseException extends USBDRetryableException {
    public USBDNullResponseException() { super("No response from the device"); }
}
