/*
 * Sets up and runs a streaming XML pass that replaces chart-describing elements with generated
 * SVG. The constructor registers the four element handlers on the inherited filter. main places a
 * SAX parser under that filter and pipes the filtered events through an identity transform, from
 * standard input to standard output.
 */
package xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import xml.chart.XMLChart;
import xml.chart.XMLDataset;
import xml.chart.XMLMarker;
import xml.chart.XMLValue;

public class Filters extends SAXObjectFilter {
    public Filters(TransformerFactory xsltFactory)
    throws TransformerConfigurationException {
        super(xsltFactory);
        DOMImplementation domimpl;
        // XMLChart needs a DOMImplementation to create each SVG Document, and a parser
        // configuration failure is rethrown as the checked exception this constructor already
        // declares.
        try {
            domimpl = DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().getDOMImplementation();
        } catch (ParserConfigurationException e) {
            throw new TransformerConfigurationException(e);
        }
        // Handlers are keyed by namespace URI and local name, so registering two handlers with the
        // same pair keeps only the later one.
        putHandler(new XMLChart(domimpl));
        putHandler(new XMLDataset());
        putHandler(new XMLValue());
        putHandler(new XMLMarker());
    }
    
    public static void main(String[] args)
    throws TransformerException, SAXException {
        TransformerFactory xsltFactory = TransformerFactory.newInstance();
        XMLReader parser = XMLReaderFactory.createXMLReader();
        // Do not resolve external entities in the input.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Filters f = new Filters(xsltFactory);
        Transformer id = xsltFactory.newTransformer();
        Source source = new SAXSource(f, new InputSource(System.in));
        Result result = new StreamResult(System.out);
        // The parent must be set before transform runs, because transforming the SAXSource makes
        // the filter parse, and the filter hands the actual parsing to this parser.
        f.setParent(parser);
        id.transform(source, result);
    }
}
