/*
 * Converts a dataset element and its value children into a chart dataset whose kind depends on the
 * type attribute. No type gives a category dataset, histogram gives a histogram dataset that may
 * be wrapped with a color, and extinction gives an XY series collection. Every child must be a
 * value object from XMLValue, or parsing fails. An unrecognized type yields null, which the chart
 * builders reject.
 */
package xml.chart;

import java.awt.Color;
import java.util.List;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xml.ObjectHandler;

public class XMLDataset implements ObjectHandler {
    public XMLDataset() {}
    
    public String getURI() {
        return XMLChart.TOVA_URI;
    }
    
    public String getLocalName() {
        return "dataset";
    }
    
    private Object handleExtinction(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        String name = atts.getValue(XMLChart.TOVA_URI, "name");
        if (name == null) {
            name = "";
        }
        
        XYSeries series = new XYSeries(name);
        // The series starts at (1.0, 648), since 360 * 1.8 = 648. Each value then adds a point at
        // x = value, with y one lower than the previous point: values 10 and 20 give (10, 647) and
        // (20, 646), and the closing point gives (648, 646).
        double y = 360.0 * 1.8;
        series.add(1.0, y);
        for (Object child : children) {
            if (!(child instanceof XMLValue.Value)) {
                throw new SAXParseException("expected dataset value", loc);
            }else {
                XMLValue.Value v = (XMLValue.Value)child;
                series.add((double) v.y, --y);
            }
        }
        series.add(360.0 * 1.8, y);
        
        return new XYSeriesCollection(series);
    }
    
    private Object handleHistogram(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        // One slot per child, filled in child order.
        double[] data = new double[children.size()];
        int i = 0;
        for (Object child : children) {
            if (!(child instanceof XMLValue.Value)) {
                throw new SAXParseException("expected dataset value", loc);
            }else {
                XMLValue.Value v = (XMLValue.Value)child;
                data[i++] = v.y.doubleValue();
            }
        }
        
        String name = atts.getValue(XMLChart.TOVA_URI, "name");
        if (name == null) {
            name = "";
        }
        
        HistogramDataset dataset = new HistogramDataset();
        // 36 bins over 0 to 1800, so each bin is 50 wide.
        dataset.addSeries(name, data, 36, 0, 1800);
      
        String color = atts.getValue(XMLChart.TOVA_URI, "color");
        if (color != null) {
            // Color.decode reads the attribute as a Java integer literal, such as #FF8800.
            return new ColoredDataset(Color.decode(color), dataset);
        }else {
            return dataset;
        }
    }
    
    private Object handleCategory(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        String name = atts.getValue(XMLChart.TOVA_URI, "name");
        if (name == null) {
            name = "";
        }
        
        for (Object child : children) {
            if (!(child instanceof XMLValue.Value)) {
                throw new SAXParseException("expected dataset value", loc);
            }else {
                XMLValue.Value v = (XMLValue.Value)child;
                // The row key is the dataset name and the column key is the value's name, so a
                // repeated value name within one dataset replaces the earlier value.
                dataset.addValue(v.y, name, v.x);
            }
        }
        
        return dataset;
    }
    
    public Object handle(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        String type = atts.getValue(XMLChart.TOVA_URI, "type");
        if (type == null) {
            return handleCategory(atts, children, loc);
        }else if (type.equals("histogram")) {
            return handleHistogram(atts, children, loc);
        }else if (type.equals("extinction")) {
            return handleExtinction(atts, children, loc);
        }else {
            return null;
        }
    }
    
    public static class ColoredDataset {
        public final Color color;
        public final HistogramDataset data;
        
        public ColoredDataset(Color c, HistogramDataset d) {
            // The decoded color's alpha is replaced by 128, about half opaque, so #FF0000 becomes
            // red at alpha 128.
            this.color = new Color(c.getRed(), c.getGreen(),
                c.getBlue(), 128);
            this.data = d;
        }
    }
}
