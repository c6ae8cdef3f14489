package com.evberen.common.utils.xml;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Reads JAXB objects from XML, checked against the XML schema given by its class path resource
 * (e.g. {@code com/example/speaker.xsd}). When that resource cannot be found, the XML is read
 * without the check and a warning is logged.
 */
public class XmlUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlUtils.class);

    private final String schemaResource;

    /**
     * A leading slash is dropped, so "/com/example/speaker.xsd" and "com/example/speaker.xsd" name
     * the same resource. A null resource is kept and makes every validating read run without the
     * check.
     */
    public XmlUtils(String schemaResource) {
        // Class loader paths have no leading slash.
        this.schemaResource = schemaResource != null && schemaResource.startsWith("/")
                ? schemaResource.substring(1) : schemaResource;
    }

    /**
     * Reads the stream as the given type; XML that breaks the schema fails.
     */
    public <T> T unmarshalFromStream(InputStream stream, Class<T> type) throws JAXBException {
        return unmarshal(new StreamSource(stream), type, true);
    }

    /**
     * Reads the stream as the given type without the schema check, for files that carry elements
     * the schema does not know.
     */
    public <T> T unmarshalFromStreamPermissive(InputStream stream, Class<T> type) throws JAXBException {
        return unmarshal(new StreamSource(stream), type, false);
    }

    /**
     * Reads the XML text as the given type; XML that breaks the schema fails.
     */
    public <T> T unmarshalFromString(String xml, Class<T> type) throws JAXBException {
        return unmarshal(new StreamSource(new StringReader(xml)), type, true);
    }

    private <T> T unmarshal(Source source, Class<T> type, boolean validate) throws JAXBException {
        // A new JAXB context is built on every call; nothing is cached between reads.
        Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
        if (validate) {
            // A null schema from loadSchema switches validation off, so a missing resource does
            // not fail the read.
            unmarshaller.setSchema(loadSchema());
        }
        // Reads by declared type, so the root element is taken as the given type.
        return unmarshaller.unmarshal(source, type).getValue();
    }

    private Schema loadSchema() throws JAXBException {
        // The schema is looked up and compiled again on each validating read.
        URL url = schemaResource == null ? null : XmlUtils.class.getClassLoader().getResource(schemaResource);
        if (url == null) {
            LOGGER.warn("XML schema {} not found; the XML is read without a schema check.", schemaResource);
            return null;
        }
        try {
            return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
        } catch (SAXException e) {
            // A resource that exists but is not a valid schema fails the read, unlike a missing
            // one.
            throw new JAXBException("Invalid XML schema " + schemaResource, e);
        }
    }

}
