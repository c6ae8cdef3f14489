/*
 * Builds a name for a copied entity that no entity in the given list already has. TAG types append
 * the type's suffix; INCREMENT types strip a trailing "(n)" counter and append the next number, so
 * "speakerX(2)" leads to "speakerX(3)". The candidate is checked with the interface's
 * entityExists, and the counter is raised until the name is free. The public getDuplicateName
 * drives the private overloads, which format names and extract the prefix. There is no instance
 * state.
 */
package com.evberen.d3.core.services.model.soundsystem;

import com.evberen.d3.model.project.soundsystem.base.NamedEntity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDuplicateNamingStrategy<T extends NamedEntity> implements DuplicateNamingStrategy<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDuplicateNamingStrategy.class);

    private String getDuplicateName(String namePrefix, DuplicationType duplicationType) {
        // For SYMMETRY, "spk" becomes "spk - Linked".
        final String name = String.format("%s%s", namePrefix, duplicationType.getNameSuffix());
        LOGGER.trace("Tagging existing name prefix '{}' with duplication type suffix '{}' - new name='{}'", namePrefix,
                     duplicationType.getNameSuffix(), name);
        return name;
    }

    /**
     * With TAG, counter 0 gives the plain tagged name and 1 gives "spk - Linked(1)". INCREMENT
     * always appends the counter, so counter 0 gives "spk(0)".
     */
    private String getDuplicateName(String namePrefix, DuplicationType duplicationType, int counter) {
        String name = "";
        if (duplicationType.getAction().equals(DuplicationType.DuplicationAction.TAG)) {
            name = counter == 0 ? getDuplicateName(namePrefix, duplicationType) :
                    String.format("%s%s(%s)", namePrefix, duplicationType.getNameSuffix(), counter);
        } else {
            name = String.format("%s(%s)", namePrefix, counter);
            LOGGER.trace("Incrementing existing name prefix '{}' with counter '({})' - new name='{}'", namePrefix,
                         counter, name);
        }

        return name;
    }

    /**
     * For INCREMENT, the lazy group 1 takes everything before the suffix and an optional trailing
     * "(digits)". With DUPLICATE's empty suffix, "speakerX(2)" gives "speakerX". For TAG the name
     * is returned unchanged.
     */
    private String getNamePrefix(String name, DuplicationType duplicationType) {
        String namePrefix = "";
        if (duplicationType.getAction().equals(DuplicationType.DuplicationAction.TAG)) {
            namePrefix = name;
        } else {
            // EXTRACT name prefix
            String nameMatchingGroup = String.format("(.*?)%s(\\([0-9]+\\))?$", duplicationType.getNameSuffix());
            Pattern namePattern = Pattern.compile(nameMatchingGroup);
            Matcher nameMatcher = namePattern.matcher(name);
            if (!nameMatcher.find()) {
                LOGGER.warn(
                        "Unable to extract name part from full name '{}' with nameMatchingGroup={} - using " +
                                "default name " +
                                "prefix",
                        name, nameMatchingGroup);
                // Falls back to the whole name as the prefix.
                return name;
            }
            namePrefix = nameMatcher.group(1);
            LOGGER.trace("Match found for name prefix in name '{}' - nameMatchingGroup={}, namePrefix={}", name,
                         nameMatchingGroup, namePrefix);
        }
        return namePrefix;
    }

    private String escape(String expression) {
        // Quotes the prefix so that characters such as "." or "(" in a name match literally in the
        // counter pattern.
        return Pattern.quote(expression);
    }

    @Override
    public String getDuplicateName(final String name, final DuplicationType duplicationType,
                                   final List<T> existingEntities) {
        String namePrefix = "";
        int counter = 0;
        String newName;
        // TAG starts from counter 0, so a clash on "spk - Linked" moves on to "spk - Linked(1)",
        // then "(2)", and so on.
        if (duplicationType.getAction().equals(DuplicationType.DuplicationAction.TAG)) {
            // just tag the duplicate
            namePrefix = name;
            newName = getDuplicateName(name, duplicationType);
        } else {
            String incrementedDuplicatePattern = String.format(".*\\([0-9]+\\)$");
            // Only names ending in "(digits)" are treated as earlier increments.
            if (name.matches(incrementedDuplicatePattern)) {
                namePrefix = getNamePrefix(name, duplicationType);

                // EXTRACT Counter from a already incremented duplicate name and increment it again
                String counterMatchingGroup = String.format("%s\\((.*?)\\)$", escape(namePrefix));
                // counter will always be there, since it is only the full number of (...) group that is optional, not the counter within (counter)
                // so no need for optional mark - ?
                Pattern counterPattern = Pattern.compile(counterMatchingGroup);
                // With the prefix "speakerX", the quoted pattern captures "2" from "speakerX(2)".
                Matcher counterMatcher = counterPattern.matcher(name);
                if (!counterMatcher.find()) {
                    LOGGER.warn(
                            "Unable to extract increment part from full name '{}' with counterMatchingGroup={} - " +
                                    "using default duplicate name",
                            name,
                            counterMatchingGroup);
                    // Returns the name with "(0)" appended and skips the uniqueness loop below.
                    return getDuplicateName(name, duplicationType, 0);
                }
                try {
                    // A counter too large for int, such as "a(99999999999)", throws here and
                    // yields "a(99999999999)(0)".
                    counter = Integer.valueOf(counterMatcher.group(1));
                } catch (NumberFormatException e) {
                    LOGGER.warn(
                            "Unable to extract increment part as Integer from full name '{}' with " +
                                    "counterMatchingGroup={} - using default duplicate name",
                            name,
                            counterMatchingGroup);
                    return getDuplicateName(name, duplicationType, 0);
                }
                LOGGER.trace("Match found for counter in name '{}' - counterMatchingGroup={}, counter={}", name,
                             counterMatchingGroup, counter);

            } else {
                // A plain name starts from counter 0, so "speakerX" first tries "speakerX(1)".
                namePrefix = name;
                LOGGER.trace(
                        "Name '{}' doesn't end with a set of brackets, so there are no existing " +
                                "duplicates of " +
                                "type {}. namePrefix={}",
                        name,
                        duplicationType, namePrefix);
            }
            // now that we have namePrefix and counter, increment counter and create new name from prefix&counter
            counter++;
            // For "speakerX(2)", the counter goes from 2 to 3 and the name becomes "speakerX(3)".
            newName = getDuplicateName(namePrefix, duplicationType, counter);
        }

        LOGGER.trace("Checking whether Speaker name is unique - newName='{}'", newName);
        // Each candidate costs a linear scan of the list. If "speakerX(3)" is taken, the next try
        // is "speakerX(4)", and so on until a name matches no entity.
        while (entityExists(newName, existingEntities)) {
            counter++;
            newName = getDuplicateName(namePrefix, duplicationType, counter);
            LOGGER.trace("Speaker name was not unique - counter incremented to {}, newName='{}'", counter, newName);
        }
        LOGGER.trace("Unique speaker name for {} speaker determined to be '{}'", duplicationType, newName);
        return newName;
    }
}
