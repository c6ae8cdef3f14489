package com.evberen.d3.core.services.rigging.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal text writer for AutoCAD DXF — just the group-code/value pairs
 * the rigging export needs (LINE / 3DFACE / CIRCLE / TEXT / INSERT plus
 * simple layers, colours and BLOCK definitions). The format is the
 * classic line-oriented group code stream; coordinates are written in
 * the drawing units declared by the {@code $INSUNITS} header.
 *
 * Entity records are shared between the ENTITIES section and BLOCK
 * definitions: {@link #beginBlock} diverts the following entity
 * additions into the block's body until {@link #endBlock}.
 */
public class DxfWriter {

	/** $INSUNITS values. */
	public static final int INSUNITS_INCHES = 1;
	public static final int INSUNITS_FEET = 2;
	public static final int INSUNITS_MILLIMETRES = 4;
	public static final int INSUNITS_METRES = 6;

	private static final String EOL = "\n";

	/** AutoCAD Colour Index used in place of a true-colour value. */
	private static final int ACI_TRUECOLOUR_FALLBACK = 250;

	/** 3DFACE invisible-edge flags: all four edges hidden. */
	private static final int FACE_EDGES_HIDDEN = 15;

	/**
	 * Holds a block's layer and its own ordered entity records, emitted between BLOCK and ENDBLK.
	 */
	private record Block(String layer, List<String> entities) {
	}

	private final int insUnits;
	/** Emit a $WORLDVIEW 1 header variable. */
	private final boolean worldView;
	/** Ordered layer definitions: name → ACI colour. */
	private final Map<String, Integer> layers = new LinkedHashMap<>();
	/** Top-level entity group-code blocks, in insertion order. */
	private final List<String> entities = new ArrayList<>();
	/** Named block definitions, in insertion order. */
	private final Map<String, Block> blocks = new LinkedHashMap<>();
	/** When set, addLine/addFace/addCircle/addText divert into this block body. */
	private String activeBlock;

	public DxfWriter(int insUnits) {
		this(insUnits, false);
	}

	public DxfWriter(int insUnits, boolean worldView) {
		this.insUnits = insUnits;
		this.worldView = worldView;
	}

	/** Register a layer with an AutoCAD Colour Index; idempotent for duplicates. */
	public DxfWriter addLayer(String name, int aciColour) {
		// The first colour registered for a name wins; later calls with another colour are
		// ignored.
		layers.putIfAbsent(name, aciColour);
		return this;
	}

	/** Open a block definition; entity additions divert into it until {@link #endBlock}. */
	public void beginBlock(String name, String layer) {
		// Reusing a name replaces the earlier definition and its entities, and keeps the block's
		// first position in output order.
		blocks.put(name, new Block(layer, new ArrayList<>()));
		activeBlock = name;
	}

	public void endBlock() {
		// Entities added after this go to the top-level ENTITIES section again.
		activeBlock = null;
	}

	/** Emit an INSERT of a block definition at the origin. */
	public void insertBlock(String name, String layer) {
		// Always written to the top-level list, even while a block is open, so the INSERT never
		// lands inside a block body.
		entities.add("0\nINSERT\n8\n" + layer + "\n2\n" + name
				+ "\n10\n" + f(0) + "\n20\n" + f(0) + "\n30\n" + f(0));
	}

	public void addLine(String layer, double x1, double y1, double x2, double y2) {
		addLine(layer, x1, y1, 0, x2, y2, 0, null);
	}

	public void addLine(String layer, double x1, double y1, double z1, double x2, double y2, double z2) {
		addLine(layer, x1, y1, z1, x2, y2, z2, null);
	}

	public void addLine(String layer, double x1, double y1, double z1,
			double x2, double y2, double z2, DxfColour colour) {
		push("0\nLINE\n8\n" + layer
				+ "\n" + colourGroups(colour)
				+ "10\n" + f(x1) + "\n20\n" + f(y1) + "\n30\n" + f(z1)
				+ "\n11\n" + f(x2) + "\n21\n" + f(y2) + "\n31\n" + f(z2));
	}

	public void addFace(String layer, double[] p1, double[] p2, double[] p3, DxfColour colour) {
		// The fourth corner repeats the third, the usual way to write a triangle as a 3DFACE.
		push("0\n3DFACE\n8\n" + layer
				+ "\n" + colourGroups(colour)
				+ "10\n" + f(p1[0]) + "\n20\n" + f(p1[1]) + "\n30\n" + f(p1[2])
				+ "\n11\n" + f(p2[0]) + "\n21\n" + f(p2[1]) + "\n31\n" + f(p2[2])
				+ "\n12\n" + f(p3[0]) + "\n22\n" + f(p3[1]) + "\n32\n" + f(p3[2])
				+ "\n13\n" + f(p3[0]) + "\n23\n" + f(p3[1]) + "\n33\n" + f(p3[2])
				+ "\n70\n" + FACE_EDGES_HIDDEN);
	}

	public void addCircle(String layer, double cx, double cy, double radius) {
		push("0\nCIRCLE\n8\n" + layer
				+ "\n10\n" + f(cx) + "\n20\n" + f(cy) + "\n30\n" + f(0)
				+ "\n40\n" + f(radius));
	}

	public void addText(String layer, double x, double y, double height, String text) {
		addText(layer, x, y, 0, height, text);
	}

	public void addText(String layer, double x, double y, double z, double height, String text) {
		push("0\nTEXT\n8\n" + layer
				+ "\n10\n" + f(x) + "\n20\n" + f(y) + "\n30\n" + f(z)
				+ "\n40\n" + f(height)
				+ "\n1\n" + sanitiseText(text));
	}

	private void push(String entity) {
		if (activeBlock != null) {
			// Assumes activeBlock names an entry in blocks, which beginBlock guarantees.
			blocks.get(activeBlock).entities().add(entity);
		} else {
			entities.add(entity);
		}
	}

	/** RGB or AutoCAD Color Index colour overrides. */
	public record DxfColour(Integer aci, Integer rgb) {
		public static DxfColour aci(int code) {
			return new DxfColour(code, null);
		}
		public static DxfColour rgb(int r, int g, int b) {
			// Packs 8-bit channels into 0xRRGGBB, e.g. rgb(255, 128, 0) = 0xFF8000; bits outside 0
			// to 255 spill into neighbouring channels.
			return new DxfColour(null, (r << 16) | (g << 8) | b);
		}
	}

	private static String colourGroups(DxfColour colour) {
		if (colour == null) {
			return "";
		}
		if (colour.rgb() != null) {
			// The RGB value itself is not written; any true colour falls back to a fixed index,
			// and RGB takes precedence when both are set.
			return "62\n" + ACI_TRUECOLOUR_FALLBACK + "\n";
		}
		if (colour.aci() != null) {
			return "62\n" + colour.aci() + "\n";
		}
		return "";
	}

	/**
	 * Sanitise a name for use as a block name: alphanumeric, hyphen, underscore
	 * only, upper-cased and truncated to 31 characters.
	 */
	static String sanitiseBlockName(String name) {
		if (name == null || name.isBlank()) {
			return "BLOCK";
		}
		// Keep only alphanumeric, hyphen, underscore; replace others with underscore.
		String cleaned = name.replaceAll("[^A-Za-z0-9_-]", "_").toUpperCase();
		// Limit to 31 chars for compatibility.
		return cleaned.length() > 31 ? cleaned.substring(0, 31) : cleaned;
	}

	/** Render the accumulated sections into a DXF document string. */
	public String build() {
		StringBuilder dxf = new StringBuilder();
		// The two headers differ only in the $WORLDVIEW pair.
		if (worldView) {
			pairs(dxf, "0", "SECTION", "2", "HEADER",
				"9", "$ACADVER", "1", "AC1009",
				"9", "$INSUNITS", "70", String.valueOf(insUnits),
				"9", "$WORLDVIEW", "70", "1",
				"0", "ENDSEC");
		} else {
			pairs(dxf, "0", "SECTION", "2", "HEADER",
				"9", "$ACADVER", "1", "AC1009",
				"9", "$INSUNITS", "70", String.valueOf(insUnits),
				"0", "ENDSEC");
		}
		pairs(dxf, "0", "SECTION", "2", "TABLES",
				"0", "TABLE", "2", "LAYER", "70", String.valueOf(layers.size()));
		for (Map.Entry<String, Integer> layer : layers.entrySet()) {
			pairs(dxf, "0", "LAYER", "2", layer.getKey(), "70", "0",
					"62", String.valueOf(layer.getValue()), "6", "CONTINUOUS");
		}
		pairs(dxf, "0", "ENDTAB", "0", "ENDSEC");
		// The BLOCKS section is omitted entirely when no block was defined.
		if (!blocks.isEmpty()) {
			pairs(dxf, "0", "SECTION", "2", "BLOCKS");
			for (Map.Entry<String, Block> b : blocks.entrySet()) {
				pairs(dxf, "0", "BLOCK", "8", b.getValue().layer(), "2", b.getKey(),
						"70", "0", "10", f(0), "20", f(0), "30", f(0), "3", b.getKey(), "1", "");
				for (String e : b.getValue().entities()) {
					dxf.append(e).append(EOL);
				}
				pairs(dxf, "0", "ENDBLK", "8", b.getValue().layer());
			}
			pairs(dxf, "0", "ENDSEC");
		}
		pairs(dxf, "0", "SECTION", "2", "ENTITIES");
		for (String e : entities) {
			dxf.append(e).append(EOL);
		}
		pairs(dxf, "0", "ENDSEC");
		pairs(dxf, "0", "EOF");
		return dxf.toString();
	}

	/** Number of entities added so far, including those in blocks. */
	public int entityCount() {
		int n = entities.size();
		for (Block b : blocks.values()) {
			n += b.entities().size();
		}
		return n;
	}

	/**
	 * Tokens alternate group code then value, so every call must pass an even count.
	 */
	private static void pairs(StringBuilder sb, String... codeValuePairs) {
		for (String token : codeValuePairs) {
			sb.append(token).append(EOL);
		}
	}

	private static String f(double drawingUnit) {
		// Locale.ROOT forces a dot decimal separator; a comma would break the group-code stream.
		return String.format(Locale.ROOT, "%.6f",
				ExportCoordinates.normaliseZero(drawingUnit));
	}

	/**
	 * Group-code-1 text cannot contain line breaks; they would corrupt
	 * the line-oriented stream, so runs of them become a single space.
	 */
	static String sanitiseText(String value) {
		if (value == null) {
			return "";
		}
		// Example: "A\r\nB" becomes "A B".
		return value.replaceAll("[\\r\\n]+", " ");
	}

	/**
	 * Layer-name form: runs of characters other than letters, digits,
	 * underscore, dollar and hyphen become an underscore.
	 */
	static String sanitiseLayerName(String value) {
		if (value == null || value.isBlank()) {
			return "LAYER";
		}
		// Unlike block names, case is kept and there is no length limit.
		return value.replaceAll("[^A-Za-z0-9_$-]+", "_");
	}
}
