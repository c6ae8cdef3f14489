/*
 * Converts objects of one JAXB-bound class to and from XML streams, optionally checking them
 * against an XSD loaded from the classpath. Each marshal or unmarshal call builds a fresh
 * JAXBContext and reloads the schema, so calls share no parsed state; only the validation handler
 * instance is reused. With a null schema path, both directions run without validation.
 */
package com.evberen.common.model.marshaler;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class AbstractMarshaler<T> {

    private String schema;

    private Class<T> tClass;

    private ValidationHandler validationHandler;

    public AbstractMarshaler(String schema, Class<T> tClass) {
        this.schema = schema;
        this.tClass = tClass;
        validationHandler = new ValidationHandler();
    }

    public void marshal(T preset, OutputStream outputFile)
            throws JAXBException, IOException, URISyntaxException, SAXException {
        JAXBContext jc = createJaxbContext();

        Marshaller m = jc.createMarshaller();
        // Produces indented, human-readable XML.
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

        Schema schema = getXsdSchema();

        m.setSchema(schema);

        m.marshal(preset, outputFile);
    }

    public T unmarshal(InputStream inputStream) throws JAXBException, IOException, URISyntaxException, SAXException {
        return unmarshal(inputStream, null);
    }

    protected T unmarshal(InputStream inputStream, Unmarshaller.Listener listener) throws JAXBException, IOException, URISyntaxException, SAXException {
        JAXBContext jc = createJaxbContext();

        Unmarshaller u = jc.createUnmarshaller();
        // The handler logs each validation event and lets unmarshalling continue, so a document
        // that breaks the schema can still produce an object.
        u.setEventHandler(validationHandler);

        if(listener != null) {
            u.setListener(listener);
        }

        Schema schema = getXsdSchema();
        u.setSchema(schema);
        
        // Passing tClass binds the root element to that type by declared type, so the root element
        // need not be annotated as an XML root.
        JAXBElement<T> root = u.unmarshal(new StreamSource(inputStream), tClass);
        return root.getValue();
    }

    private Schema getXsdSchema() throws IOException, URISyntaxException, SAXException {
        // A null result reaches setSchema(null), which leaves the marshaller or unmarshaller
        // without validation.
        if (schema == null) {
            return null;
        }

        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        // The schema path is a classpath resource name, resolved through this class's class
        // loader.
        InputStream schemaInputStream = getClass().getClassLoader().getResourceAsStream(schema);
        Source schemaSource = new StreamSource(schemaInputStream);

        return sf.newSchema(schemaSource);
    }

    private JAXBContext createJaxbContext() throws JAXBException {
        return JAXBContext.newInstance(tClass);
    }

}
