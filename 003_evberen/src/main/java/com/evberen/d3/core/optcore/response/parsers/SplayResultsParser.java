package com.evberen.d3.core.optcore.response.parsers;

import com.evberen.d3.core.optcore.response.wrappers.SplayResults;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the splay results XML returned by OptCore's splay solve, e.g.
 * <pre>
 * &lt;splayResults&gt;
 *   &lt;pinIndices&gt;1 3 3 4&lt;/pinIndices&gt;
 *   &lt;gain&gt;0&lt;/gain&gt;&lt;covErr&gt;0.2&lt;/covErr&gt;&lt;rollHi&gt;3&lt;/rollHi&gt;
 *   &lt;escapeState&gt;none&lt;/escapeState&gt;&lt;aimDeg&gt;NaN&lt;/aimDeg&gt;
 * &lt;/splayResults&gt;
 * </pre>
 * Pin indices are 1-based, one per cabinet slot, separated by blanks, commas or semicolons
 * (optionally in brackets). A missing or empty {@code pinIndices} gives null (no result), a
 * missing number gives NaN ({@code aimDeg} NaN means "do not tilt").
 */
public class SplayResultsParser {

	public static class SplayResultsParseException extends Exception {

		private static final long serialVersionUID = 1L;

		public SplayResultsParseException(String message) {
			super(message);
		}

		public SplayResultsParseException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public SplayResults parse(String xml) throws SplayResultsParseException {
		// Rejected before parsing, so an empty reply gets its own message instead of a parser
		// error.
		if (xml == null || xml.isBlank()) {
			throw new SplayResultsParseException("Splay results XML is empty");
		}
		Document document = readDocument(xml);
		// Only pinIndices and escapeState can be null. The numbers are NaN when their element is
		// absent or empty.
		return new SplayResults(
				readIntArray(document, "pinIndices"),
				readDouble(document, "gain"),
				readDouble(document, "covErr"),
				readDouble(document, "rollHi"),
				readText(document, "escapeState"),
				readDouble(document, "aimDeg"));
	}

	private Document readDocument(String xml) throws SplayResultsParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Any DOCTYPE makes the parse fail, so no external entity or DTD is read.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Errors are reported through the exception only, not printed.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SplayResultsParseException("Splay results XML is not well-formed: " + e.getMessage(), e);
		}
	}

	private String readText(Document document, String element) {
		// Matched by tag name anywhere in the document. If an element repeats, the first match is
		// used.
		NodeList nodes = document.getElementsByTagName(element);
		if (nodes.getLength() == 0) {
			return null;
		}
		// Trimmed, so content made only of whitespace counts as empty.
		return nodes.item(0).getTextContent().trim();
	}

	private double readDouble(Document document, String element) throws SplayResultsParseException {
		String text = readText(document, element);
		if (text == null || text.isEmpty()) {
			return Double.NaN;
		}
		try {
			// parseDouble also accepts "NaN" and "Infinity", so an aimDeg of NaN is read as a
			// value.
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			throw new SplayResultsParseException("Splay results: '" + element + "' is not a number: " + text, e);
		}
	}

	private int[] readIntArray(Document document, String element) throws SplayResultsParseException {
		String text = readText(document, element);
		if (text == null) {
			return null;
		}
		// Brackets become blanks. For example, "[1, 3;3 4]" gives "1, 3;3 4".
		String values = text.replace("[", " ").replace("]", " ").trim();
		if (values.isEmpty()) {
			return null;
		}
		// A run of separators counts as one, so "1,, 3" gives [1, 3]. A leading separator yields
		// an empty token and fails. Values are rounded, so 2.6 becomes 3.
		try {
			// MATLAB may write integral doubles such as "3.0"
			return Arrays.stream(values.split("[\\s,;]+"))
					.mapToInt(v -> (int) Math.round(Double.parseDouble(v)))
					.toArray();
		} catch (NumberFormatException e) {
			throw new SplayResultsParseException("Splay results: '" + element + "' are not numbers: " + text, e);
		}
	}
}
