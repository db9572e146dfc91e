/*
 * STAND-IN: not the commercial Qoppa PDF viewer. A small replacement for the
 * members that ui.ReportPanel calls (no registry serves the product).
 */
package com.qoppa.pdfViewer;

import javax.swing.JButton;
import javax.swing.JToolBar;

/** The viewer's tool bar; its Open button does nothing in the stand-in. */
public class PDFToolbar extends JToolBar {
    private final JButton open = new JButton("Open");

    PDFToolbar() {
        setFloatable(false);
        add(open);
    }

    /** @return the Open button */
    public JButton getjbOpen() {
        return open;
    }
}
