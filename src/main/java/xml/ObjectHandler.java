package xml;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public interface ObjectHandler {
    /**
     * The URI and local name together are the registration key; registering a second handler with
     * the same pair replaces the first.
     */
    String getURI();
    
    String getLocalName();
    
    // Convert from XML to Java objects.  Elements on the outside of the XML
    // that correspond to these objects will be replaced with the output of
    // the handle method.
    Object handle(Attributes atts, List<?> children, Locator loc)
    throws SAXException;
}
