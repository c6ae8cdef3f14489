package com.evberen.d3.model.project.spl.resolution;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

/**
 * An enumeration of possible SPL resolutions. Broadband means no resolution needed (full audio bandwidth), and the
 * N-th-Octave values have their center frequencies defined in {@link OctaveFrequencies}.
 *
 */
public enum Resolution {

	/**
	 * Broadband has no frequency table and zero bands per octave; callers must handle the null
	 * frequencies.
	 */
	BROADBAND("Broadband", null, 0),

	OCTAVE("1 Octave", OctaveFrequencies.Octave, 1),

	HALF_OCTAVE("1/2 Octave", OctaveFrequencies.Octave_half, 2),

	THIRD_OCTAVE("1/3 Octave", OctaveFrequencies.Octave_3rd, 3),

	SIXTH_OCTAVE("1/6 Octave", OctaveFrequencies.Octave_6th, 6),

	TWELFTH_OCTAVE("1/12 Octave", OctaveFrequencies.Octave_12th, 12);

	private String name;
	/**
	 * Shares the array from OctaveFrequencies, so getFrequencies hands out that same mutable
	 * array.
	 */
	private double[] frequencies;
	private int bandsPerOctave;

	Resolution(String name, double[] frequencies, int bandsPerOctave) {
		this.name = name;
		this.frequencies = frequencies;
		this.bandsPerOctave = bandsPerOctave;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * @return the frequencies corresponding to this resolution, or null for broadband.
	 */
	public double[] getFrequencies() {
		return this.frequencies;
	}

	/**
	 * @return the frequency list corresponding to this resolution.
	 */
	public List<Double> getFrequencyList() {
		// Throws NullPointerException for BROADBAND, whose frequency array is null.
		return DoubleStream.of(this.frequencies).boxed().collect(Collectors.toList());
	}

	/**
	 * @return the amount of frequency bands within each octave for this resolution.
	 */
	public int getBandsPerOctave() {
		return this.bandsPerOctave;
	}

	@Override
	public String toString() {
		return getName();
	}
}
