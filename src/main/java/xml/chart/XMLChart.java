/*
 * Builds a chart from a chart element's attributes and the objects produced by its children, draws
 * it onto an SVG canvas, and returns the SVG root element. handle picks a plot builder from the
 * type attribute: histogram, which is also the default, line for category plots, or extinction.
 * Each builder checks the child objects and adds them as datasets or markers. The histogram and
 * category builders count the datasets in numDatasets, which handle later uses to decide whether
 * to show a legend. Size attributes accept CSS-style lengths, converted to pixels at 72 per inch.
 */
package xml.chart;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.batik.svggen.SVGGraphics2D;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xml.ObjectHandler;

public class XMLChart implements ObjectHandler {
    public static final String SVG_URI = "http://www.w3.org/2000/svg";
    public static final String TOVA_URI = "http://charts.example/";
    /**
     * Pixels per unit at 72 dpi, keyed by the two-letter CSS unit suffix; for example cm maps to
     * 72 / 2.54, about 28.35, and pc maps to 12.
     */
    private static final Map<String, Double> units = new HashMap<String, Double>();
    
    static {
        final int dpi = 72;
        units.put("cm", dpi / 2.54);
        units.put("mm", dpi / 25.4);
        units.put("in", (double)dpi);
        units.put("pt", dpi / 72.0);
        units.put("pc", dpi * 12 / 72.0);
        units.put("px", 1.0);
    }
    
    private final DOMImplementation domimpl;
    /**
     * Count of datasets added to the plot being built, also used as the next dataset index; handle
     * and the builders it calls share it.
     */
    private int numDatasets = 0;

    public XMLChart(DOMImplementation domimpl) {
        this.domimpl = domimpl;
    }
    
    public String getURI() {
        return TOVA_URI;
    }
    
    public String getLocalName() {
        return "chart";
    }
    
    private Plot handleHistogram(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        ValueAxis domainAxis = new NumberAxis(
          atts.getValue(TOVA_URI, "domainLabel")
        );
        ValueAxis rangeAxis = new NumberAxis(
          atts.getValue(TOVA_URI, "rangeLabel")
        );
        // Dataset and renderer start as null and are filled per child below, at indices 0, 1, 2
        // and so on.
        XYPlot plot = new XYPlot(null, domainAxis, rangeAxis, null);
        
        Iterator<?> i = children.iterator();
        // A chart with no children fails, and so does any child that is not a histogram dataset,
        // including the null XMLDataset returns for an unknown type.
        if (!i.hasNext()) {
            throw new SAXParseException("expected histogram dataset", loc);
        }else {
            while (i.hasNext()) {
                Object child = i.next();
                if (child != null && child instanceof HistogramDataset) {
                    plot.setDataset(numDatasets, (HistogramDataset)child);
                    XYBarRenderer r = new XYBarRenderer();
                    r.setDrawBarOutline(false);
                    plot.setRenderer(numDatasets, r);
                    numDatasets++;
                }else if (child != null && child instanceof XMLDataset.ColoredDataset) {
                    XMLDataset.ColoredDataset cd = (XMLDataset.ColoredDataset)child;
                    plot.setDataset(numDatasets, cd.data);
                    XYBarRenderer r = new XYBarRenderer();
                    r.setDrawBarOutline(false);
                    r.setPaint(cd.color);
                    plot.setRenderer(numDatasets, r);
                    plot.setForegroundAlpha(0.85f);
                    numDatasets++;
                }else {
                    throw new SAXParseException("expected histogram dataset", loc);
                }
            }
        }
        
        return plot;
    }
    
    private Plot handleExtinctionPlot(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        Iterator<?> i = children.iterator();
        
        // Only the first child is examined: it must be the XYSeriesCollection built by an
        // extinction dataset, and any further children are ignored.
        if (i.hasNext()) {
            Object child = i.next();
            if (child != null && child instanceof XYSeriesCollection) {
                ValueAxis domainAxis = new NumberAxis(
                  atts.getValue(TOVA_URI, "domainLabel")
                );
                NumberAxis rangeAxis = new NumberAxis(
                  atts.getValue(TOVA_URI, "rangeLabel")
                );
              
                TickUnits quarters = new TickUnits();
                // 45 * 360 / 100 = 162 is the only standard tick unit offered, so the domain axis
                // can only choose ticks at multiples of 162.
                quarters.add(new NumberTickUnit(45.0*360.0/100.0));
                domainAxis.setStandardTickUnits(quarters);
                // With a zero upper margin, no space is added past the largest x value.
                domainAxis.setUpperMargin(0.0);
                
                Double lowerRange = getDoubleValue(atts, TOVA_URI, "lowerRange", loc);
                Double upperRange = getDoubleValue(atts, TOVA_URI, "upperRange", loc);
                // A fixed range is used only when both bounds are given; if either is missing, the
                // axis ranges automatically and is not forced to include zero.
                if (lowerRange != null && upperRange != null) {
                    rangeAxis.setRange(lowerRange.doubleValue(), upperRange.doubleValue());
                }else {
                    rangeAxis.setAutoRangeIncludesZero(false);
                }
              
                XYItemRenderer r = new XYStepRenderer();
                return new XYPlot((XYDataset)child, domainAxis, rangeAxis, r);
            }    
        }
        
        throw new SAXParseException("expected extinction dataset", loc);
    }
    
    private Plot handleCategoryPlot(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        // range and domain axes
        CategoryAxis domainAxis = new CategoryAxis(
          atts.getValue(TOVA_URI, "domainLabel")
        );
        ValueAxis rangeAxis = new NumberAxis(
          atts.getValue(TOVA_URI, "rangeLabel")
        );
        Double lowerRange = getDoubleValue(atts, TOVA_URI, "lowerRange", loc);
        Double upperRange = getDoubleValue(atts, TOVA_URI, "upperRange", loc);
        // Both bounds are needed here too, and setRangeWithMargins applies the axis margins around
        // the given range.
        if (lowerRange != null && upperRange != null) {
            rangeAxis.setRangeWithMargins(
                lowerRange.doubleValue(), upperRange.doubleValue());
        }
            
        // plot
        CategoryPlot plot = new CategoryPlot();
        plot.setRangeAxis(rangeAxis);
        plot.setDomainAxis(domainAxis);

        Iterator<?> i = children.iterator();
        numDatasets = 0;
        while (i.hasNext()) {
            Object child = i.next();
            if (child instanceof CategoryDataset) {
                CategoryDataset data = (CategoryDataset)child;
               
                // With more than ten categories, for example eleven, the category labels are
                // rotated to vertical.
                if (data.getColumnCount() > 10) {
                    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_90);
                }
                plot.setDataset(numDatasets, data);
                
                String type = atts.getValue(TOVA_URI, "type");
                CategoryItemRenderer r; 
                // Each dataset's renderer is chosen by the chart element's type attribute, not by
                // the dataset's own attributes.
                if (type != null && type.equals("line")) {
                    r = new TovaLineRenderer();
                }else {
                    BarRenderer bar = new BarRenderer();
                    bar.setDrawBarOutline(false);
                    r = bar;
                }
                plot.setRenderer(numDatasets, r);

                numDatasets++;
            }else if (child instanceof Marker) {  
                plot.addRangeMarker((Marker)child);
            }else {
                throw new SAXParseException("expected marker", loc);
            }
        }
        // Markers alone are not enough: at least one category dataset is required.
        if (numDatasets == 0) {
            throw new SAXParseException("expected category dataset", loc);
        }
        
        return plot;
    }
    
    public Object handle(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        Plot plot;
        // Reset for each chart element because the same handler instance serves every chart in the
        // input.
        numDatasets = 0;
        String type = atts.getValue(TOVA_URI, "type");
        if (type == null || type.equals("histogram")) {
            plot = handleHistogram(atts, children, loc);
        }else if (type.equals("line")) {
            plot = handleCategoryPlot(atts, children, loc);
        }else if (type.equals("extinction")) {
            plot = handleExtinctionPlot(atts, children, loc);
        }else {
            throw new SAXParseException(
                "unsupported chart type: " + type, loc);
        }
        
        // chart
        String name = atts.getValue(TOVA_URI, "name");
        // The last argument turns the legend on only when more than one dataset was added; the
        // extinction builder never counts datasets, so its charts have no legend.
        JFreeChart chart =
            new JFreeChart(name, JFreeChart.DEFAULT_TITLE_FONT, plot, numDatasets > 1);
        
        // background
        chart.setBackgroundPaint(null);
        
        // graphics and size
        Dimension size = getSize(atts, loc);
        // Each chart gets its own SVG Document, sized to the computed canvas, and the chart is
        // drawn into a rectangle of that size at the origin.
        Document document = domimpl.createDocument(SVG_URI, "svg", null);
        SVGGraphics2D g = new SVGGraphics2D(document);
        g.setSVGCanvasSize(size);
        chart.draw(g, new Rectangle(size));
        // This root element is the object handed back to the filter, which replays it as XML when
        // this chart is the outermost handled element.
        return g.getRoot();
    }
    
    /**
     * Returns null when the attribute is absent and raises a positioned parse error when it is not
     * a number, so callers can treat null as not given.
     */
    static Double getDoubleValue(Attributes atts, String uri, String name, Locator loc)
    throws SAXException {
        String value = atts.getValue(uri, name);
        if (value == null) {
            return null;
        }else {
            try {
                return Double.valueOf(value);
            } catch (NumberFormatException e) {
                throw new SAXParseException(
                    "numeric value required for \"" + name + "\": got \"" +
                    value + "\"", loc);
            }
        }
    }
    
    static Dimension getSize(Attributes atts, Locator loc)
    throws SAXException {
        // Get the size parameters.
        Integer width = getSizeAttribute(atts, "width", loc);
        Integer height = getSizeAttribute(atts, "height", loc);
        Double scale = getDoubleValue(atts, TOVA_URI, "scale", loc);
      
        // Apply the scale value.
        if (scale != null) {
            // Scaling truncates toward zero: width 101 with scale 0.5 gives 50.
            if (width != null) {
                width = (int)(width.intValue() * scale.doubleValue());
            }
            if (height != null) {
                height = (int)(height.intValue() * scale.doubleValue());
            }
        }
      
        // Determine the canvas size.
        if (width != null && height != null) {
            return new Dimension(width.intValue(), height.intValue());
        }else if (width != null) {
            // A single given dimension makes a square, so width 200 with no height gives 200 x
            // 200; with neither, the default is 300 x 300.
            return new Dimension(width.intValue(), width.intValue());
        }else if (height != null) {
            return new Dimension(height.intValue(), height.intValue());
        }else {
            return new Dimension(300, 300);
        }
    }
    
    private static Integer getSizeAttribute(Attributes atts, String name,
        Locator loc)
    throws SAXException {
        String value = atts.getValue(TOVA_URI, name);
        if (value == null) {
            return null;
        }else {
            try {
                // A length whose number cannot be parsed, such as 1em, ends here as an
                // illegal-value parse error naming the attribute.
                return Integer.valueOf(length2px(value));
            } catch (NumberFormatException e) {
                throw new SAXParseException("illegal " + name + ": " + value, loc);
            }
        }
    }
    
    // Convert a CSS length to pixels.
    private static int length2px(String length) throws NumberFormatException {
        // The last two characters are tried as a unit, so 2cm becomes 2 * 28.35 = 56.69, rounded
        // to 57; 100 ends in 00, which is not a unit, so it stays 100 pixels, and a one-character
        // string such as 5 is also read as pixels.
        Double factor = length.length() >= 2
            ? units.get(length.substring(length.length() - 2)) : null;
        if (factor != null) {
            length = length.substring(0, length.length() - 2);
        }else {
            factor = 1.0;
        }
        return (int)Math.round(Double.parseDouble(length) * factor.doubleValue());
    }
    
    private class TovaLineRenderer extends LineAndShapeRenderer {
        TovaLineRenderer() {}

        public boolean getItemLineVisible(int series, int item) {
            // Returns false for the last and the third-to-last item of the column count the
            // renderer reports, for example items 4 and 2 with five columns, and true for all
            // others.
            int points = getColumnCount();
            if (item == points - 1) {
                return false;
            }else if (item == points - 3) {
                return false;
            }else {
                return true;
            }
        }
    }
}
