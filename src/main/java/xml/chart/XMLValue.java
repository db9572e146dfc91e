/*
 * Turns an empty value element into a Value pair: the optional name attribute becomes x, and the
 * required numeric value attribute becomes y.
 */
package xml.chart;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xml.ObjectHandler;

public class XMLValue implements ObjectHandler {
 public XMLValue() {}

 public String getURI() {
     return XMLChart.TOVA_URI;
 }
    
 public String getLocalName() {
     return "value";
 }
   
 public Object handle(Attributes atts, List<?> children, Locator loc)
 throws SAXException {
     if (!children.isEmpty()) {
         throw new SAXParseException("child elements not allowed", loc);
     }
     // x stays null when name is absent; category datasets use it as the column key, while
     // histogram and extinction datasets read only y.
     String x = atts.getValue(XMLChart.TOVA_URI, "name");
     Double y = XMLChart.getDoubleValue(atts, XMLChart.TOVA_URI, "value", loc);
     if (y == null) {
         throw new SAXParseException("a value is required", loc);
     }
     return new Value(x, y);
 }

 public static class Value {
     public final String x;
     public final Double y;
     public Value(String x, Double y) {
         this.x = x;
         this.y = y;
     }
 }
}
