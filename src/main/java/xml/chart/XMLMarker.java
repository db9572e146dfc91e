/*
 * Builds a chart marker from an empty marker element. It is a line at value, or a band from value
 * to value plus range when range is given, and optional label and color attributes style it.
 */
package xml.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.List;

import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xml.ObjectHandler;

public class XMLMarker implements ObjectHandler {
    public String getURI() {
      return XMLChart.TOVA_URI;
    }
    
    public String getLocalName() {
      return "marker";
    }

    public Object handle(Attributes atts, List<?> children, Locator loc)
    throws SAXException {
        if (!children.isEmpty()) {
            throw new SAXParseException("child elements not allowed", loc);
        }
        // value is required and must be numeric, while range is optional; for example, value 10
        // with range 5 gives a band from 10 to 15.
        Double value = XMLChart.getDoubleValue(atts, XMLChart.TOVA_URI, "value", loc);
        if (value == null) {
            throw new SAXParseException("marker tag requires value attribute", loc);
        }
        Double range = XMLChart.getDoubleValue(atts, XMLChart.TOVA_URI, "range", loc);
        Marker marker;
        if (range == null) {
            marker = new ValueMarker(value.doubleValue());
        }else {
            marker = new IntervalMarker(value.doubleValue(), value.doubleValue() + range.doubleValue());
        }
       
        String label = atts.getValue(XMLChart.TOVA_URI, "label");
        // An empty label counts as no label, and the anchors are set only when a label is used,
        // placing it at the marker's top right.
        if (label != null && label.length() > 0) {
            marker.setLabel(label);
            marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
            marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
        }
        
        String color = atts.getValue(XMLChart.TOVA_URI, "color");
        if (color != null) {
            marker.setPaint(Color.decode(color));
            // A ValueMarker is drawn as a line; an IntervalMarker is a
            // translucent band.
            if (marker instanceof ValueMarker) {
                marker.setStroke(new BasicStroke(1));
            }else {
                marker.setAlpha(0.25f);
            }
        }
        
        return marker;
        }
}
