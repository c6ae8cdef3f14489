package com.evberen.d3.core.persistence.compatibility.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Singleton;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Brings the XML of a project saved by an older version up to the version the parsers read, by
 * applying the {@link XmlVersionTranslator}s one after the other (v1 → v1.1 → …), starting from the
 * document's {@code <fileVersion>}. A document no translator applies to is returned unchanged.
 */
@Singleton
public class ProjectXmlUpgrader {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProjectXmlUpgrader.class);

	private static final String FILE_VERSION = "fileVersion";

	/**
	 * Translators are looked up by fromVersion, and the first match is used. Add one entry here
	 * for each further version step.
	 */
	private final List<XmlVersionTranslator> translators = List.of(new ProjectV1ToV11Translator());

	public String upgrade(String sourceXml) {
		try {
			Document doc = parse(sourceXml);
			String version = readVersion(doc);
			XmlVersionTranslator translator = findTranslator(version);
			// When there is no translator for the version, or no version at all, the input is
			// returned untouched and not re-serialised.
			if (translator == null) {
				return sourceXml;
			}
			// Stops a chain that comes back to a version already seen, such as a translator whose
			// target equals its source, instead of looping forever.
			Set<String> visited = new HashSet<>();
			while (translator != null && visited.add(version)) {
				String newVersion = translator.translate(doc);
				LOGGER.info("Project XML upgraded from version {} to {}", version, newVersion);
				version = newVersion;
				translator = findTranslator(version);
			}
			// The result is the re-serialised DOM, so formatting and the XML declaration may
			// differ from the input.
			return write(doc);
		} catch (Exception e) {
			// The parser reports a damaged document with its own message.
			LOGGER.warn("Project XML could not be upgraded; it is read as it is", e);
			// Any failure, including one inside a translator, falls back to the original text, and
			// a partly translated document is dropped.
			return sourceXml;
		}
	}

	private XmlVersionTranslator findTranslator(String version) {
		if (version == null) {
			return null;
		}
		for (XmlVersionTranslator translator : translators) {
			if (translator.fromVersion().equals(version)) {
				return translator;
			}
		}
		return null;
	}

	private String readVersion(Document doc) {
		// Any namespace (or none), so a prefixed element is found as well
		NodeList versionNodes = doc.getElementsByTagNameNS("*", FILE_VERSION);
		if (versionNodes.getLength() == 0) {
			return null;
		}
		// The first fileVersion in document order, trimmed; for example, " 1 " gives "1".
		return versionNodes.item(0).getTextContent().trim();
	}

	private Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for the "*" lookup in readVersion to match.
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// Any DOCTYPE makes the parse fail, so such a project is returned without upgrading.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// Errors are reported through the exception only, not printed.
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(new InputSource(new StringReader(xml)));
	}

	private String write(Document doc) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The string carries an encoding="UTF-8" declaration, so whoever turns it into bytes must
		// use UTF-8 to match.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
