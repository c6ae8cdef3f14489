/*
 * Migrates a parsed v1 project DOM to v1.1 in place. It sets the first fileVersion element to 1.1,
 * detaches every sliceSnapshots container with all its contents, drops every activeSnapshotName
 * element, and returns 1.1. Counting snapshots only feeds the closing log line.
 */
package com.evberen.d3.core.persistence.compatibility.xml;

import com.evberen.d3.core.persistence.formats.PropNames;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectV1ToV11Translator implements XmlVersionTranslator {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProjectV1ToV11Translator.class);

	@Override
	public String fromVersion() {
		return "1";
	}

	@Override
	public String translate(Document doc) {
		NodeList versionNodes = doc.getElementsByTagName("fileVersion");
		// Only the first fileVersion element is rewritten; if there is none, the method only warns
		// and still returns 1.1.
		if (versionNodes.getLength() > 0) {
			versionNodes.item(0).setTextContent("1.1");
			LOGGER.debug("Translated project XML from v1 to v1.1");
		} else {
			LOGGER.warn("No <fileVersion> element found during v1→v1.1 translation");
		}

		// Remove legacy v1 slice snapshot containers (<sliceSnapshots>),
		// counting the <snapshot> children that are discarded with them.
		int removedCount = 0;
		NodeList snapshotContainers = doc.getElementsByTagName(PropNames.SLICE_SNAPSHOTS);
		// Looping from the end keeps the indices valid, since the live NodeList from
		// getElementsByTagName shrinks as nodes are removed.
		for (int i = snapshotContainers.getLength() - 1; i >= 0; i--) {
			Node node = snapshotContainers.item(i);
			NodeList children = node.getChildNodes();
			int childCount = 0;
			for (int j = children.getLength() - 1; j >= 0; j--) {
				// Only direct children named exactly snapshot are counted, so a container holding
				// 3 snapshots plus whitespace text nodes gives childCount 3.
				if ("snapshot".equals(children.item(j).getNodeName())) {
					childCount++;
				}
			}
			removedCount += childCount;
			node.getParentNode().removeChild(node);
		}

		// Remove the legacy v1 activeSnapshotName elements
		NodeList activeNames = doc.getElementsByTagName("activeSnapshotName");
		for (int i = activeNames.getLength() - 1; i >= 0; i--) {
			Node node = activeNames.item(i);
			node.getParentNode().removeChild(node);
		}

		if (removedCount > 0) {
			LOGGER.info("Discarded {} legacy v1 slice snapshot(s) during v1→v1.1 migration", removedCount);
		}

		return "1.1";
	}
}
