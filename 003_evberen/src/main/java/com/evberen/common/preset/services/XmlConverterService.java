/*
 * Each public method names its JAXB class and hands off to one generic helper: toXmlByteArray for
 * writing, fromXmlString for reading. Both helpers obtain a JAXBContext from a static per-class
 * cache that is shared by every instance and, through the package-private context method, by
 * PresetService; marshallers and unmarshallers are built fresh for each call.
 */
package com.evberen.common.preset.services;

import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.preset.xsd.slice.pointdata.PointData;
import com.evberen.common.preset.xsd.slice.recpoints.SliceRecPoints;
import com.evberen.common.preset.xsd.slice.results.SliceResults;
import com.evberen.common.utils.exceptions.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the slice XML documents exchanged with the acoustic core (UTF-8) to and from their
 * JAXB classes. Writing returns null when the object cannot be written; reading throws a
 * ValidationException when the text cannot be read.
 */
public class XmlConverterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(XmlConverterService.class);

    /**
     * One context per bound class, kept for as long as this class is loaded; the concurrent map
     * lets calls from several threads read and fill it.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    public byte[] convertSliceRecPointsToXmlByteArray(SliceRecPoints sliceRecPoints) {
        return toXmlByteArray(sliceRecPoints, SliceRecPoints.class);
    }

    public byte[] convertD3LineArrayToXmlByteArray(D3LineArray d3LineArray) {
        return toXmlByteArray(d3LineArray, D3LineArray.class);
    }

    public SliceRecPoints convertXmlStringToSliceRecPoints(String xml) {
        return fromXmlString(xml, SliceRecPoints.class);
    }

    public PointData convertXmlStringToPointData(String xml) {
        return fromXmlString(xml, PointData.class);
    }

    public SliceResults convertXmlStringToSliceResults(String xml) {
        return fromXmlString(xml, SliceResults.class);
    }

    public D3LineArray convertXmlStringToD3LineArray(String xml) {
        return fromXmlString(xml, D3LineArray.class);
    }

    /**
     * Returns the cached context or builds and stores one; if JAXBContext.newInstance throws, the
     * JAXBException reaches the caller and nothing is cached.
     */
    static JAXBContext context(Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }

    private <T> byte[] toXmlByteArray(T value, Class<T> type) {
        // A null value is logged and yields null rather than an exception, so callers must check
        // the result.
        if (value == null) {
            LOGGER.error("Cannot write {} XML: no data", type.getSimpleName());
            return null;
        }
        try {
            // A fresh marshaller per call, since JAXB marshallers are not thread-safe while the
            // cached context is.
            Marshaller marshaller = context(type).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshaller.marshal(value, out);
            return out.toByteArray();
        } catch (JAXBException e) {
            LOGGER.error("Cannot write {} XML", type.getSimpleName(), e);
            return null;
        }
    }

    private <T> T fromXmlString(String xml, Class<T> type) {
        // Null, empty and whitespace-only text are rejected here, before any parsing is attempted.
        if (xml == null || xml.isBlank()) {
            throw new ValidationException("No " + type.getSimpleName() + " XML to read");
        }
        try {
            // Unmarshalling with the declared type binds the root element to that class whatever
            // its name, and getValue unwraps the JAXBElement; the StringReader supplies
            // already-decoded characters, so an encoding named in the XML declaration does not
            // apply.
            return context(type).createUnmarshaller().unmarshal(new javax.xml.transform.stream.StreamSource(
                    new StringReader(xml)), type).getValue();
        } catch (JAXBException e) {
            throw new ValidationException("Cannot read " + type.getSimpleName() + " XML: " + e.getMessage(), e);
        }
    }
}
