package com.evberen.d3.core.persistence.compatibility.xml;

import org.w3c.dom.Document;

/**
 * Translates the raw XML content of a project from one version to the next, BEFORE the main JAXB parsing.
 * 
 * It receives a DOM tree.
 */
public interface XmlVersionTranslator {

	/**
	 * The version this translator operates on.
	 * e.g. "1" means input is v1, output is v1.1.
	 */
	String fromVersion();

	/**
	 * Translate the XML document in-place.
	 * After this call, the <fileVersion> element must reflect the new version.
	 * 
	 * @param doc the parsed DOM document (modify in-place)
	 * @return the resulting version string, e.g. "1.1"
	 */
	String translate(Document doc);
}
