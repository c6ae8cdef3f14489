/*
 * Assigns chart colours to named items from a fixed table of RGB rows, and remembers each name's
 * colour in a per-instance map so that repeated lookups agree. The public get(String, int) checks
 * that map first. On a miss it picks either an evenly spaced row for the item number or a random
 * row, and in both cases it steps past colours another name already holds. The map is created
 * lazily by that public method and must exist before either picker runs, because both pickers
 * consult it through isColourUsed. Instances come only from the static getNewInstance factories.
 */
package com.evberen.common.ui.components.charts.colours;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParulaColors {

	private static final Logger LOGGER = LoggerFactory.getLogger(ParulaColors.class);

	// TODO Could this be better done as an enum?
	private static final double[][] PARULA_COLORS = new double[][] { new double[] { 0.2422, 0.1504, 0.6603 },
			new double[] { 0.2444, 0.1534, 0.6728 }, new double[] { 0.2464, 0.1569, 0.6847 },
			new double[] { 0.2484, 0.1607, 0.6961 }, new double[] { 0.2503, 0.1648, 0.7071 },
			new double[] { 0.2522, 0.1689, 0.7179 }, new double[] { 0.254, 0.1732, 0.7286 },
			new double[] { 0.2558, 0.1773, 0.7393 }, new double[] { 0.2576, 0.1814, 0.7501 },
			new double[] { 0.2594, 0.1854, 0.761 }, new double[] { 0.2611, 0.1893, 0.7719 },
			new double[] { 0.2628, 0.1932, 0.7828 }, new double[] { 0.2645, 0.1972, 0.7937 },
			new double[] { 0.2661, 0.2011, 0.8043 }, new double[] { 0.2676, 0.2052, 0.8148 },
			new double[] { 0.2691, 0.2094, 0.8249 }, new double[] { 0.2704, 0.2138, 0.8346 },
			new double[] { 0.2717, 0.2184, 0.8439 }, new double[] { 0.2729, 0.2231, 0.8528 },
			new double[] { 0.274, 0.228, 0.8612 }, new double[] { 0.2749, 0.233, 0.8692 },
			new double[] { 0.2758, 0.2382, 0.8767 }, new double[] { 0.2766, 0.2435, 0.884 },
			new double[] { 0.2774, 0.2489, 0.8908 }, new double[] { 0.2781, 0.2543, 0.8973 },
			new double[] { 0.2788, 0.2598, 0.9035 }, new double[] { 0.2794, 0.2653, 0.9094 },
			new double[] { 0.2798, 0.2708, 0.915 }, new double[] { 0.2802, 0.2764, 0.9204 },
			new double[] { 0.2806, 0.2819, 0.9255 }, new double[] { 0.2809, 0.2875, 0.9305 },
			new double[] { 0.2811, 0.293, 0.9352 }, new double[] { 0.2813, 0.2985, 0.9397 },
			new double[] { 0.2814, 0.304, 0.9441 }, new double[] { 0.2814, 0.3095, 0.9483 },
			new double[] { 0.2813, 0.315, 0.9524 }, new double[] { 0.2811, 0.3204, 0.9563 },
			new double[] { 0.2809, 0.3259, 0.96 }, new double[] { 0.2807, 0.3313, 0.9636 },
			new double[] { 0.2803, 0.3367, 0.967 }, new double[] { 0.2798, 0.3421, 0.9702 },
			new double[] { 0.2791, 0.3475, 0.9733 }, new double[] { 0.2784, 0.3529, 0.9763 },
			new double[] { 0.2776, 0.3583, 0.9791 }, new double[] { 0.2766, 0.3638, 0.9817 },
			new double[] { 0.2754, 0.3693, 0.984 }, new double[] { 0.2741, 0.3748, 0.9862 },
			new double[] { 0.2726, 0.3804, 0.9881 }, new double[] { 0.271, 0.386, 0.9898 },
			new double[] { 0.2691, 0.3916, 0.9912 }, new double[] { 0.267, 0.3973, 0.9924 },
			new double[] { 0.2647, 0.403, 0.9935 }, new double[] { 0.2621, 0.4088, 0.9946 },
			new double[] { 0.2591, 0.4145, 0.9955 }, new double[] { 0.2556, 0.4203, 0.9965 },
			new double[] { 0.2517, 0.4261, 0.9974 }, new double[] { 0.2473, 0.4319, 0.9983 },
			new double[] { 0.2424, 0.4378, 0.9991 }, new double[] { 0.2369, 0.4437, 0.9996 },
			new double[] { 0.2311, 0.4497, 0.9995 }, new double[] { 0.225, 0.4559, 0.9985 },
			new double[] { 0.2189, 0.462, 0.9968 }, new double[] { 0.2128, 0.4682, 0.9948 },
			new double[] { 0.2066, 0.4743, 0.9926 }, new double[] { 0.2006, 0.4803, 0.9906 },
			new double[] { 0.195, 0.4861, 0.9887 }, new double[] { 0.1903, 0.4919, 0.9867 },
			new double[] { 0.1869, 0.4975, 0.9844 }, new double[] { 0.1847, 0.503, 0.9819 },
			new double[] { 0.1831, 0.5084, 0.9793 }, new double[] { 0.1818, 0.5138, 0.9766 },
			new double[] { 0.1806, 0.5191, 0.9738 }, new double[] { 0.1795, 0.5244, 0.9709 },
			new double[] { 0.1785, 0.5296, 0.9677 }, new double[] { 0.1778, 0.5349, 0.9641 },
			new double[] { 0.1773, 0.5401, 0.9602 }, new double[] { 0.1768, 0.5452, 0.956 },
			new double[] { 0.1764, 0.5504, 0.9516 }, new double[] { 0.1755, 0.5554, 0.9473 },
			new double[] { 0.174, 0.5605, 0.9432 }, new double[] { 0.1716, 0.5655, 0.9393 },
			new double[] { 0.1686, 0.5705, 0.9357 }, new double[] { 0.1649, 0.5755, 0.9323 },
			new double[] { 0.161, 0.5805, 0.9289 }, new double[] { 0.1573, 0.5854, 0.9254 },
			new double[] { 0.154, 0.5902, 0.9218 }, new double[] { 0.1513, 0.595, 0.9182 },
			new double[] { 0.1492, 0.5997, 0.9147 }, new double[] { 0.1475, 0.6043, 0.9113 },
			new double[] { 0.1461, 0.6089, 0.908 }, new double[] { 0.1446, 0.6135, 0.905 },
			new double[] { 0.1429, 0.618, 0.9022 }, new double[] { 0.1408, 0.6226, 0.8998 },
			new double[] { 0.1383, 0.6272, 0.8975 }, new double[] { 0.1354, 0.6317, 0.8953 },
			new double[] { 0.1321, 0.6363, 0.8932 }, new double[] { 0.1288, 0.6408, 0.891 },
			new double[] { 0.1253, 0.6453, 0.8887 }, new double[] { 0.1219, 0.6497, 0.8862 },
			new double[] { 0.1185, 0.6541, 0.8834 }, new double[] { 0.1152, 0.6584, 0.8804 },
			new double[] { 0.1119, 0.6627, 0.877 }, new double[] { 0.1085, 0.6669, 0.8734 },
			new double[] { 0.1048, 0.671, 0.8695 }, new double[] { 0.1009, 0.675, 0.8653 },
			new double[] { 0.0964, 0.6789, 0.8609 }, new double[] { 0.0914, 0.6828, 0.8562 },
			new double[] { 0.0855, 0.6865, 0.8513 }, new double[] { 0.0789, 0.6902, 0.8462 },
			new double[] { 0.0713, 0.6938, 0.8409 }, new double[] { 0.0628, 0.6972, 0.8355 },
			new double[] { 0.0535, 0.7006, 0.8299 }, new double[] { 0.0433, 0.7039, 0.8242 },
			new double[] { 0.0328, 0.7071, 0.8183 }, new double[] { 0.0234, 0.7103, 0.8124 },
			new double[] { 0.0155, 0.7133, 0.8064 }, new double[] { 0.0091, 0.7163, 0.8003 },
			new double[] { 0.0046, 0.7192, 0.7941 }, new double[] { 0.0019, 0.722, 0.7878 },
			new double[] { 0.0009, 0.7248, 0.7815 }, new double[] { 0.0018, 0.7275, 0.7752 },
			new double[] { 0.0046, 0.7301, 0.7688 }, new double[] { 0.0094, 0.7327, 0.7623 },
			new double[] { 0.0162, 0.7352, 0.7558 }, new double[] { 0.0253, 0.7376, 0.7492 },
			new double[] { 0.0369, 0.74, 0.7426 }, new double[] { 0.0504, 0.7423, 0.7359 },
			new double[] { 0.0638, 0.7446, 0.7292 }, new double[] { 0.077, 0.7468, 0.7224 },
			new double[] { 0.0899, 0.7489, 0.7156 }, new double[] { 0.1023, 0.751, 0.7088 },
			new double[] { 0.1141, 0.7531, 0.7019 }, new double[] { 0.1252, 0.7552, 0.695 },
			new double[] { 0.1354, 0.7572, 0.6881 }, new double[] { 0.1448, 0.7593, 0.6812 },
			new double[] { 0.1532, 0.7614, 0.6741 }, new double[] { 0.1609, 0.7635, 0.6671 },
			new double[] { 0.1678, 0.7656, 0.6599 }, new double[] { 0.1741, 0.7678, 0.6527 },
			new double[] { 0.1799, 0.7699, 0.6454 }, new double[] { 0.1853, 0.7721, 0.6379 },
			new double[] { 0.1905, 0.7743, 0.6303 }, new double[] { 0.1954, 0.7765, 0.6225 },
			new double[] { 0.2003, 0.7787, 0.6146 }, new double[] { 0.2061, 0.7808, 0.6065 },
			new double[] { 0.2118, 0.7828, 0.5983 }, new double[] { 0.2178, 0.7849, 0.5899 },
			new double[] { 0.2244, 0.7869, 0.5813 }, new double[] { 0.2318, 0.7887, 0.5725 },
			new double[] { 0.2401, 0.7905, 0.5636 }, new double[] { 0.2491, 0.7922, 0.5546 },
			new double[] { 0.2589, 0.7937, 0.5454 }, new double[] { 0.2695, 0.7951, 0.536 },
			new double[] { 0.2809, 0.7964, 0.5266 }, new double[] { 0.2929, 0.7975, 0.517 },
			new double[] { 0.3052, 0.7985, 0.5074 }, new double[] { 0.3176, 0.7994, 0.4975 },
			new double[] { 0.3301, 0.8002, 0.4876 }, new double[] { 0.3424, 0.8009, 0.4774 },
			new double[] { 0.3548, 0.8016, 0.4669 }, new double[] { 0.3671, 0.8021, 0.4563 },
			new double[] { 0.3795, 0.8026, 0.4454 }, new double[] { 0.3921, 0.8029, 0.4344 },
			new double[] { 0.405, 0.8031, 0.4233 }, new double[] { 0.4184, 0.803, 0.4122 },
			new double[] { 0.4322, 0.8028, 0.4013 }, new double[] { 0.4463, 0.8024, 0.3904 },
			new double[] { 0.4608, 0.8018, 0.3797 }, new double[] { 0.4753, 0.8011, 0.3691 },
			new double[] { 0.4899, 0.8002, 0.3586 }, new double[] { 0.5044, 0.7993, 0.348 },
			new double[] { 0.5187, 0.7982, 0.3374 }, new double[] { 0.5329, 0.797, 0.3267 },
			new double[] { 0.547, 0.7957, 0.3159 }, new double[] { 0.5609, 0.7943, 0.305 },
			new double[] { 0.5748, 0.7929, 0.2941 }, new double[] { 0.5886, 0.7913, 0.2833 },
			new double[] { 0.6024, 0.7896, 0.2726 }, new double[] { 0.6161, 0.7878, 0.2622 },
			new double[] { 0.6297, 0.7859, 0.2521 }, new double[] { 0.6433, 0.7839, 0.2423 },
			new double[] { 0.6567, 0.7818, 0.2329 }, new double[] { 0.6701, 0.7796, 0.2239 },
			new double[] { 0.6833, 0.7773, 0.2155 }, new double[] { 0.6963, 0.775, 0.2075 },
			new double[] { 0.7091, 0.7727, 0.1998 }, new double[] { 0.7218, 0.7703, 0.1924 },
			new double[] { 0.7344, 0.7679, 0.1852 }, new double[] { 0.7468, 0.7654, 0.1782 },
			new double[] { 0.759, 0.7629, 0.1717 }, new double[] { 0.771, 0.7604, 0.1658 },
			new double[] { 0.7829, 0.7579, 0.1608 }, new double[] { 0.7945, 0.7554, 0.157 },
			new double[] { 0.806, 0.7529, 0.1546 }, new double[] { 0.8172, 0.7505, 0.1535 },
			new double[] { 0.8281, 0.7481, 0.1536 }, new double[] { 0.8389, 0.7457, 0.1546 },
			new double[] { 0.8495, 0.7435, 0.1564 }, new double[] { 0.86, 0.7413, 0.1587 },
			new double[] { 0.8703, 0.7392, 0.1615 }, new double[] { 0.8804, 0.7372, 0.165 },
			new double[] { 0.8903, 0.7353, 0.1695 }, new double[] { 0.9, 0.7336, 0.1749 },
			new double[] { 0.9093, 0.7321, 0.1815 }, new double[] { 0.9184, 0.7308, 0.189 },
			new double[] { 0.9272, 0.7298, 0.1973 }, new double[] { 0.9357, 0.729, 0.2061 },
			new double[] { 0.944, 0.7285, 0.2151 }, new double[] { 0.9523, 0.7284, 0.2237 },
			new double[] { 0.9606, 0.7285, 0.2312 }, new double[] { 0.9689, 0.7292, 0.2373 },
			new double[] { 0.977, 0.7304, 0.2418 }, new double[] { 0.9842, 0.733, 0.2446 },
			new double[] { 0.99, 0.7365, 0.2429 }, new double[] { 0.9946, 0.7407, 0.2394 },
			new double[] { 0.9966, 0.7458, 0.2351 }, new double[] { 0.9971, 0.7513, 0.2309 },
			new double[] { 0.9972, 0.7569, 0.2267 }, new double[] { 0.9971, 0.7626, 0.2224 },
			new double[] { 0.9969, 0.7683, 0.2181 }, new double[] { 0.9966, 0.774, 0.2138 },
			new double[] { 0.9962, 0.7798, 0.2095 }, new double[] { 0.9957, 0.7856, 0.2053 },
			new double[] { 0.9949, 0.7915, 0.2012 }, new double[] { 0.9938, 0.7974, 0.1974 },
			new double[] { 0.9923, 0.8034, 0.1939 }, new double[] { 0.9906, 0.8095, 0.1906 },
			new double[] { 0.9885, 0.8156, 0.1875 }, new double[] { 0.9861, 0.8218, 0.1846 },
			new double[] { 0.9835, 0.828, 0.1817 }, new double[] { 0.9807, 0.8342, 0.1787 },
			new double[] { 0.9778, 0.8404, 0.1757 }, new double[] { 0.9748, 0.8467, 0.1726 },
			new double[] { 0.972, 0.8529, 0.1695 }, new double[] { 0.9694, 0.8591, 0.1665 },
			new double[] { 0.9671, 0.8654, 0.1636 }, new double[] { 0.9651, 0.8716, 0.1608 },
			new double[] { 0.9634, 0.8778, 0.1582 }, new double[] { 0.9619, 0.884, 0.1557 },
			new double[] { 0.9608, 0.8902, 0.1532 }, new double[] { 0.9601, 0.8963, 0.1507 },
			new double[] { 0.9596, 0.9023, 0.148 }, new double[] { 0.9595, 0.9084, 0.145 },
			new double[] { 0.9597, 0.9143, 0.1418 }, new double[] { 0.9601, 0.9203, 0.1382 },
			new double[] { 0.9608, 0.9262, 0.1344 }, new double[] { 0.9618, 0.932, 0.1304 },
			new double[] { 0.9629, 0.9379, 0.1261 }, new double[] { 0.9642, 0.9437, 0.1216 },
			new double[] { 0.9657, 0.9494, 0.1168 }, new double[] { 0.9674, 0.9552, 0.1116 },
			new double[] { 0.9692, 0.9609, 0.1061 }, new double[] { 0.9711, 0.9667, 0.1001 },
			new double[] { 0.973, 0.9724, 0.0938 }, new double[] { 0.9749, 0.9782, 0.0872 },
			new double[] { 0.9769, 0.9839, 0.0805 } };

	/**
	 * Used as numberOfColours by the factories that take no count. In indexed mode the table's
	 * rows are split into this many equal slices.
	 */
	private static final int DEFAULT_NUMBER_OF_COLORS = 20;

	/**
	 * When true, get(int) draws random rows, and numberOfColours and flipColourSelection play no
	 * part in the choice.
	 */
	private boolean useRandomColours;

	/**
	 * Divisor in getIndexedColour, so it must be non-null and non-zero: unboxing null throws
	 * NullPointerException and zero throws ArithmeticException. Item numbers at or above it give a
	 * start row past the table end, which then wraps round.
	 */
	private Integer numberOfColours;

	/**
	 * When true, every second new name gets its row mirrored to the opposite end of the table, so
	 * consecutive names tend to get contrasting colours.
	 */
	private boolean flipColourSelection = false;

	/**
	 * Colours assigned to each name
	 */
	private Map<String, Color> assignedColours;

	/**
	 * Each factory builds an independent instance with its own empty name map. This one uses
	 * indexed mode with 20 slices and no flipping.
	 */
	public static ParulaColors getNewInstance() {
		return new ParulaColors(false, DEFAULT_NUMBER_OF_COLORS, false);
	}

	public static ParulaColors getNewInstance(Integer numberOfColours) {
		return new ParulaColors(false, numberOfColours, false);
	}

	public static ParulaColors getNewInstance(Integer numberOfColours, boolean flipColourSelection) {
		return new ParulaColors(false, numberOfColours, flipColourSelection);
	}

	/**
	 * Random mode. The default slice count is stored but plays no part on this path.
	 */
	public static ParulaColors getNewInstance(boolean useRandomColours) {
		return new ParulaColors(useRandomColours, DEFAULT_NUMBER_OF_COLORS, false);
	}

	/**
	 * All other constructors delegate here. assignedColours stays null until the first call to the
	 * public get.
	 */
	private ParulaColors(boolean useRandomColours, Integer numberOfColours, boolean flipColourSelection) {
		this.useRandomColours = useRandomColours;
		this.numberOfColours = numberOfColours;
		this.flipColourSelection = flipColourSelection;
	}

	private ParulaColors(boolean useRandomColours) {
		this(useRandomColours, DEFAULT_NUMBER_OF_COLORS, false);
	}

	private ParulaColors() {
		this(false, DEFAULT_NUMBER_OF_COLORS, false);
	}

	/**
	 * Check whether a colour has already been assigned
	 * 
	 * @param colour
	 * @return
	 */
	private boolean isColourUsed(Color colour) {

		boolean isColourUsed = false;

		// Linear scan over every name's colour, so its cost grows with the number of names
		// assigned. The map must already exist or this throws NullPointerException, which
		// get(String, int) guarantees by creating it first.
		for (Map.Entry<String, Color> assignedColorsEntry : assignedColours.entrySet()) {

			Color assignedColour = assignedColorsEntry.getValue();

			LOGGER.trace(String.format("Checking whether color %s is equal to %s", colour, assignedColour));

			// TODO solution may be easier by replacing colours with an enum with
			// getColour and isColourUsed methods
			// Can't just compare objects as a newly-created instance may have
			// the same values as the colour to check (e.g. Color.RED)
			if (colour.equals(assignedColour)) {
				isColourUsed = true;
				break;
			}
		}

		return isColourUsed;

	}

	private Color getParulaColour(int index) {

		// index must lie between 0 and PARULA_COLORS.length - 1 or the array access throws. Each
		// call builds a new opaque Color, which is why the used-check compares with equals rather
		// than ==.
		double[] colorArray = PARULA_COLORS[index];

		return new Color(colorArray[0], colorArray[1], colorArray[2], 1.0);
	}

	/**
	 * Gets a random colour from the Parula colours, preferring one that has not
	 * been assigned yet
	 * 
	 * @return Random colour
	 */
	private Color getRandomColour() {

		Color colour = null;

		int selectedIndex = 0;

		boolean isColourUsed = true;

		int tryCount = 0;

		// TODO refactor to use flatMap and exit when first element is found in
		// stream
		// Limit tryCount to the maximum number of colours
		while (isColourUsed && (tryCount < PARULA_COLORS.length)) {

			// Draws are independent, so an index can repeat and some rows may never be tried.
			// After PARULA_COLORS.length draws the loop stops and returns the last colour drawn,
			// even if another name already holds it.
			int index = (int) (Math.random() * PARULA_COLORS.length);

			colour = getParulaColour(index);

			isColourUsed = isColourUsed(colour);

			// Kept only for the trace message after the loop.
			selectedIndex = index;

			tryCount++;
		}

		LOGGER.trace(String.format("Got random Parula Color no. %s: %s (PARULA_COLORS.length=%s, tryCount=%s)",
				selectedIndex, colour, PARULA_COLORS.length, tryCount));

		return colour;
	}

	/**
	 * Get a colour by number. This will get the next unused colour from the list
	 * 
	 * @param number
	 * @return
	 */
	private Color getIndexedColour(int number) {

		Color colour = null;

		int selectedIndex = 0;

		boolean isColourUsed = true;

		int tryCount = 0;

		// Each retry moves one row further from the item's start row, and with the wrap and the
		// one-to-one mirror, PARULA_COLORS.length tries cover every row. If all rows are held, the
		// last one tried is returned anyway. With the default 20 slices and the 256-row table,
		// item 3 starts at 3 * 256 / 20 = 38 (integer division drops the .4). If row 38 is taken,
		// row 39 is tried next, and so on.
		while (isColourUsed && (tryCount < PARULA_COLORS.length)) {

			// Divide the range of Parula colours amongst numberOfColours
			int index = (number * PARULA_COLORS.length) / numberOfColours + tryCount;

			// Wraparound index so it doesn't exceed the length of
			// PARULA_COLORS, starting with the beginning again
			if (index >= (PARULA_COLORS.length - 1)) {

				int originalIndex = index;

				// Example: item 19 with 20 slices starts at 243, and after 13 collisions the index
				// reaches 256 and wraps to 0. An index of exactly length - 1 also enters this
				// branch but is left unchanged by the modulo.
				index %= PARULA_COLORS.length;

				LOGGER.trace(String.format("Wrapped originalIndex %s round to %s for number %s", originalIndex, index,
						number));

			}

			if (flipColourSelection) {

				// The map size does not change inside this loop, so the choice to mirror is the
				// same for every try in one call. It applies when an odd number of names are
				// already assigned, which means the second, fourth and later new names.
				if (assignedColours.entrySet().size() % 2 != 0) {

					int originalIndex = index;

					// Mirrors the row about the table centre: for 256 rows, 0 becomes 255 and 38
					// becomes 217. Because this runs after the wrap, the result stays in range.
					index = PARULA_COLORS.length - (index + 1);

					LOGGER.trace(String.format(
							"Selected index %s swapped to %s to obtain higher contrast with previous index",
							originalIndex, index));

				}

			}

			colour = getParulaColour(index);

			isColourUsed = isColourUsed(colour);

			selectedIndex = index;

			tryCount++;
		}

		LOGGER.trace(String.format("Got indexed Parula Color no. %s: %s for item #%s (PARULA_COLORS.length=%s, tryCount=%s)", selectedIndex, colour, number, PARULA_COLORS.length, tryCount));

		return colour;
	}

	/**
	 * Chooses the picking strategy. Its only caller, get(String, int), creates assignedColours
	 * before calling it.
	 */
	private Color get(int number) {

		if (useRandomColours) {
			return getRandomColour();
		} else {
			return getIndexedColour(number);
		}

	}

	/**
	 * Returns the colour for name, choosing one on the first request and returning the same
	 * instance afterwards. number is consulted only on that first request, so a later call with a
	 * different number still gets the stored colour. A null name is accepted, since HashMap allows
	 * a null key.
	 */
	public Color get(String name, int number) {

		// Created here on first use, before any picker runs, because isColourUsed and the flip
		// check both read this map.
		if (assignedColours == null) {
			assignedColours = new HashMap<String, Color>();
		}

		Color colour = assignedColours.get(name);
		if (colour == null) {
			colour = get(number);
			// Stored only after picking, so while a name's own colour is being chosen, the flip
			// check's map size does not yet count that name.
			assignedColours.put(name, colour);
		}

		return colour;
	}

}
