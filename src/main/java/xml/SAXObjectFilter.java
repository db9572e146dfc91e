/*
 * Turns registered XML elements into Java objects while streaming SAX events, then splices the
 * outermost result back into the output as XML. Events for unregistered elements outside any
 * handled element pass straight through to the downstream handler. When a registered element
 * starts, its attributes are copied onto one stack and an empty child list onto another. When it
 * ends, both are popped and given to its ObjectHandler, and the returned object is added to the
 * enclosing element's list. The outermost result must be a DOM Node, which the identity
 * transformer replays as SAX events through documentFilter.
 */
package xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class SAXObjectFilter extends XMLFilterImpl {
    /**
     * The two stacks grow and shrink together, one entry per open handled element, so a non-empty
     * stack means the parser is inside a handled element.
     */
    private final Stack<Attributes> atts = new Stack<Attributes>();
    private final Stack<List<Object>> children = new Stack<List<Object>>();
    /**
     * Handlers are indexed first by namespace URI, then by local name.
     */
    private final Map<String, Map<String, ObjectHandler>> uris =
        new HashMap<String, Map<String, ObjectHandler>>();
    private final Transformer id;
    private final DocumentFilter documentFilter;
    private Locator loc;
    
    public SAXObjectFilter(TransformerFactory f)
    throws TransformerConfigurationException {
        id = f.newTransformer();
        documentFilter = new DocumentFilter();
        // Replayed events come back into this filter, not straight downstream, so they take the
        // same routing; the stacks are empty by then, so unregistered elements pass through.
        documentFilter.setContentHandler(this);
        documentFilter.setDTDHandler(this);
        documentFilter.setEntityResolver(this);
        documentFilter.setErrorHandler(this);
    }
    
    public void putHandler(ObjectHandler handler) {
        String uri = handler.getURI();
        String localName = handler.getLocalName();
        Map<String, ObjectHandler> locals = uris.get(uri);
        if (locals == null) {
            locals = new HashMap<String, ObjectHandler>();
            uris.put(uri, locals);
        }
        locals.put(localName, handler);
    }
    
    private ObjectHandler getHandler(String uri, String localName) {
        Map<String, ObjectHandler> locals = uris.get(uri);
        if (locals == null) {
            return null;
        }
        return locals.get(localName);
    }
    
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes)
    throws SAXException {
        ObjectHandler handler = getHandler(uri, localName);
        if (handler != null) {
            // The attributes are copied because a SAX parser may reuse the Attributes object after
            // this call returns.
            atts.push(new AttributesImpl(attributes));
            children.push(new ArrayList<Object>());
        }else if (!atts.empty()) {
            throw new SAXParseException(
                "unexpected element " + qName, loc);
        }else {
            super.startElement(uri, localName, qName, attributes);
        }
    }
    
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        ObjectHandler handler = getHandler(uri, localName);
        if (handler == null) {
            super.endElement(uri, localName, qName);
        }else {
            // Popping before the empty check is what identifies the outermost handled element: the
            // stack is left empty only when no enclosing handled element remains.
            Object child = handler.handle(atts.pop(), children.pop(), loc);
            if (children.empty()) {
                // Only the outermost result is cast to Node; nested results may be any object the
                // enclosing handler accepts.
                Node node = (Node)child;
                Source input = new DOMSource(node);
                Result output = new SAXResult(documentFilter);
                try {
                    id.transform(input, output);
                } catch (TransformerException e) {
                    throw new SAXException(e);
                }
            }else {
                children.peek().add(child);
            }
        }
    }
    
    public void processingInstruction(String target, String data)
    throws SAXException {
        if (!children.empty()) {
            throw new SAXParseException("unexpected processing instruction", loc);
        }else {
            super.processingInstruction(target, data);
        }
    }

    public void skippedEntity(String name)
    throws SAXException {
        if (!children.empty()) {
            throw new SAXParseException("unexpected element content", loc);
        }else {
            super.skippedEntity(name);
        }
    }
    
    public void characters(char[] ch, int start, int length)
    throws SAXException {
        if (!children.empty()) {
            throw new SAXParseException("unexpected element content", loc);
        }else {
            super.characters(ch, start, length);
        }
    }

    /**
     * Ignorable whitespace inside a handled element is dropped silently, unlike other character
     * data, which is rejected.
     */
    public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException {
        if (children.empty()) {
            super.ignorableWhitespace(ch, start, length);
        }
    }
    
    public void setDocumentLocator(Locator locator) {
        this.loc = locator;
        super.setDocumentLocator(locator);
    }
    
    // Remove start/end document events from the final transformation so that a
    // single thread of input can generate a single document.
    private static class DocumentFilter extends XMLFilterImpl {
        DocumentFilter() {}
        
        public void startDocument() throws SAXException {}
        
        public void endDocument() throws SAXException {}
    }
}
