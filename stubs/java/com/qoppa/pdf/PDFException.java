/*
 * STAND-IN: not the commercial Qoppa PDF viewer. A small replacement for the
 * members that ui.ReportPanel calls (no registry serves the product).
 */
package com.qoppa.pdf;

/** A PDF document could not be read. */
public class PDFException extends Exception {
    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
