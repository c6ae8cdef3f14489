/*
 * Converts a whitespace-separated string of 1-based integers from XML into a list of 0-based
 * indices, and back.
 */
package com.evberen.common.speaker.library.adapters;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ConfigItemValueAdapter extends XmlAdapter<String, List<Integer>> {

    @Override
    public List<Integer> unmarshal(final String s) {
        if (null == s || s.trim().isEmpty()) {
            return new ArrayList<>();
        }

        // Example: " 3 0 1 " gives [2, 0], because the 0 is dropped and the rest are shifted down;
        // a non-numeric token makes parseInt throw NumberFormatException.
        return Arrays.stream(s.trim().split("\\s+"))
            .map(String::trim)
            .map(Integer::parseInt)

            // Only keep valid values for now
            .filter(i -> 0 < i)

            // Values are stored 1-based; keep them as 0-based indices
            .map(i -> i - 1)
            .collect(Collectors.toList());
    }

    @Override
    public String marshal(final List<Integer> ints) {
        if (null == ints || ints.isEmpty()) {
            return "";
        }

        // Dropped values are not restored, so marshalling [2, 0] writes "3 1".
        return ints.stream()
            // Convert back to 1-based values
            .map(i -> i + 1)
            .map(String::valueOf)
            .collect(Collectors.joining(" "));
    }
}
