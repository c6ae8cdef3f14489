package com.evberen.d3.core.optcore;

import com.evberen.d3.core.optcore.exceptions.OptCoreException;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Offsets the gain of every GAIN filter in OptCore filter-state XML by a fixed amount: each
 * {@code <item type="GAIN">} gets the same delta added, so the relative gains are preserved -
 * only the overall level changes.
 *
 * It handles two XML shapes:
 *
 *  - the <b>filter container</b>, where the value is a child {@code <item name="gain">}; and
 *  - the <b>D3Optim export</b>, where the value is held by {@code <PARAMETER name="gain">} instead.
 */
public class OptimGainPatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(OptimGainPatcher.class);

    // GAIN filters, addressed by element name rather than position: the filter-container shape and
    // the D3Optim-export shape carry the gain in different places.
    private static final String FILTER_CONTAINER_GAIN_XPATH = "//item[@type='GAIN']/PARAMETER/item[@name='gain']";
    /**
     * Here the gain is the PARAMETER's own text, not a child item's.
     */
    private static final String D3_OPTIM_EXPORT_GAIN_XPATH = "//item[@type='GAIN']/PARAMETER[@name='gain']";

    // Maximum resulting gain above which a warning is logged; a caution rather than a hard limit.
    private static final double IMPLAUSIBLE_GAIN_DB = 24;

    // Locale.ROOT forces ASCII '.' as decimal separator regardless of the JVM's locale
    private static final DecimalFormat GAIN_FORMAT = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT));

    // DecimalFormat is not thread-safe, so the shared instance is only used under its own lock.
    private static String formatGain(double value) {
        synchronized (GAIN_FORMAT) {
            return GAIN_FORMAT.format(value);
        }
    }

    /**
     * Outcome of a patch: the offset XML, the number of GAIN filters it touched, and the maximum
     * gain (in dB) in the result.
     */
    public record PatchResult(String xml, int gainsPatched, double maxGainDb) {}

    /**
     * Returns the filter-container XML with {@code deltaDb} added to every GAIN filter's value.
     *
     * @param filterContainerXml filter-container XML
     * @param deltaDb amount to add to every gain, in dB
     * @return the offset XML together with how many GAIN filters were touched and the maximum gain after the offset
     */
    public PatchResult offsetFilterContainerGains(String filterContainerXml, double deltaDb) throws OptCoreException {
        return offsetGains(filterContainerXml, deltaDb, FILTER_CONTAINER_GAIN_XPATH, "FilterContainer");
    }

    /**
     * Returns the D3Optim export XML with {@code deltaDb} added to every GAIN filter's {@code gain} value.
     *
     * @param d3OptimExportXml D3Optim export XML
     * @param deltaDb amount to add to every gain, in dB
     * @return the offset XML together with how many GAIN filters were touched and the maximum gain after the offset
     */
    public PatchResult offsetD3OptimExportGains(String d3OptimExportXml, double deltaDb) throws OptCoreException {
        return offsetGains(d3OptimExportXml, deltaDb, D3_OPTIM_EXPORT_GAIN_XPATH, "D3OptimExport");
    }

    // one engine, selected by the GAIN locator (see the constants above): parse, add deltaDb to every
    // GAIN, re-serialise. deltaDb == 0 still round-trips the XML (a parse/serialise).
    private PatchResult offsetGains(String xml, double deltaDb, String gainXpath, String documentKind) throws OptCoreException {

        // Empty input is rejected here, before the parser would fail with a less specific error.
        if (xml == null || xml.isEmpty()) {
            throw new OptCoreException("Cannot offset gains: " + documentKind + " XML is null or empty");
        }

        try {

            Document document = parse(xml);

            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList gainNodes = (NodeList) xpath.evaluate(gainXpath, document, XPathConstants.NODESET);

            // Zero matches is treated as the wrong document shape, not as nothing to do.
            if (gainNodes.getLength() == 0) {
                throw new OptCoreException("Cannot offset gains: " + documentKind + " contains no GAIN filters");
            }

            // Starts at -Double.MAX_VALUE rather than Double.MIN_VALUE, which is positive, so a
            // result where every gain is negative still gives the true maximum.
            double maxGainDb = -Double.MAX_VALUE;
            for (int i = 0; i < gainNodes.getLength(); i++) {
                Node gainNode = gainNodes.item(i);
                // A non-numeric gain throws NumberFormatException, which is wrapped into
                // OptCoreException below. Example: a gain of -3.5 with deltaDb 2 becomes -1.5.
                double patched = Double.parseDouble(gainNode.getTextContent().trim()) + deltaDb;
                gainNode.setTextContent(formatGain(patched));
                maxGainDb = Math.max(maxGainDb, patched);
            }

            if (maxGainDb > IMPLAUSIBLE_GAIN_DB) {
                LOGGER.warn("Gain offset of {} dB produces a maximum channel gain of {} dB in the {}, above the {} dB plausibility threshold - the resulting preset may not be valid on the device",
                        formatGain(deltaDb), formatGain(maxGainDb), documentKind, formatGain(IMPLAUSIBLE_GAIN_DB));
            }

            LOGGER.debug("Offset {} GAIN filters in the {} by {} dB (max resulting gain {} dB)",
                    gainNodes.getLength(), documentKind, formatGain(deltaDb), formatGain(maxGainDb));

            return new PatchResult(serialise(document), gainNodes.getLength(), maxGainDb);

        } catch (OptCoreException e) {

            // Rethrown as is, so the catch-all below does not wrap this module's own messages a
            // second time.
            throw e;

        } catch (Exception e) {

            throw new OptCoreException("Failed to offset " + documentKind + " gains: " + e.getMessage(), e);

        }
    }

    // Parse with DOCTYPE declarations disallowed (defence against XXE). The gain nodes are addressed by
    // XPath in offsetGains, so no IDs need to be declared.
    private Document parse(String xml) throws Exception {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // This is a Xerces feature name; a parser that does not support it throws here, and that
        // is reported as a failed offset.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);

        DocumentBuilder builder = factory.newDocumentBuilder();

        return builder.parse(new InputSource(new StringReader(xml)));
    }

    private String serialise(Document document) throws Exception {

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

        Transformer transformer = transformerFactory.newTransformer();
        // No indentation, so no whitespace text nodes are added to the re-serialised XML.
        transformer.setOutputProperty(OutputKeys.INDENT, "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));

        return writer.toString();
    }
}
