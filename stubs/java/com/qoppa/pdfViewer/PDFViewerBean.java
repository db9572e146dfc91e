/*
 * STAND-IN: not the commercial Qoppa PDF viewer. A small replacement for the
 * members that ui.ReportPanel calls (no registry serves the product): it shows
 * the pages of a PDF, rendered with PDFBox, beside a list of page numbers.
 */
package com.qoppa.pdfViewer;

import com.qoppa.pdf.PDFException;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/** Shows a PDF document's pages. */
public class PDFViewerBean extends JPanel {
    private final PDFToolbar toolbar = new PDFToolbar();
    private final Box pages = Box.createVerticalBox();
    private final JList<String> pageList = new JList<String>();
    private final JScrollPane pageScroll = new JScrollPane(pages);
    private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(pageList), pageScroll);
    private final List<BufferedImage> images = new ArrayList<BufferedImage>();

    public PDFViewerBean() {
        super(new BorderLayout());
        add(split, BorderLayout.CENTER);
        split.setLeftComponent(null);
        pageList.addListSelectionListener(e -> {
            int i = pageList.getSelectedIndex();
            if (i >= 0 && i < pages.getComponentCount())
                pages.scrollRectToVisible(pages.getComponent(i).getBounds());
        });
    }

    /** @return the tool bar, which the caller places */
    public PDFToolbar getToolbar() {
        return toolbar;
    }

    /** @return the split pane of page list and pages */
    public JSplitPane getSplitPane() {
        return split;
    }

    /** Shows no document. */
    public void clearDocument() {
        images.clear();
        pages.removeAll();
        pageList.setListData(new String[0]);
    }

    /**
     * Reads a PDF document and shows its pages.
     * @param in the document
     * @throws PDFException when it is no PDF document
     */
    public void loadPDF(InputStream in) throws PDFException {
        clearDocument();
        try (PDDocument doc = PDDocument.load(in)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            String[] names = new String[doc.getNumberOfPages()];
            for (int i = 0; i < names.length; i++) {
                images.add(renderer.renderImageWithDPI(i, 96));
                names[i] = "Page " + (i + 1);
            }
            pageList.setListData(names);
        } catch (IOException e) {
            throw new PDFException("Could not read the PDF document: " + e.getMessage(), e);
        }
        setZoomMode(1);
    }

    /**
     * @param split whether the page list shows
     * @param unused kept for the viewer's signature
     */
    public void setSplitVisible(boolean split, boolean unused) {
        this.split.setLeftComponent(split ? new JScrollPane(pageList) : null);
    }

    /**
     * Shows the pages at their size (any mode in the stand-in).
     * @param mode the zoom mode
     */
    public void setZoomMode(int mode) {
        pages.removeAll();
        for (BufferedImage image : images)
            pages.add(new JLabel(new ImageIcon(image)));
        pages.revalidate();
        pages.repaint();
    }
}
