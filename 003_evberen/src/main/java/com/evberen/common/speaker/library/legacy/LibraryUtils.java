/*
 * Static helpers over the legacy D3 model: they turn three-value coordinate lists into points,
 * test setups against a deployment id or a list of box angles, normalise link filter strings, and
 * map 1-based indices onto input configurations.
 */
package com.evberen.common.speaker.library.legacy;

import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.speakerlibrary.model.boxes.InputConfiguration;
import com.evberen.d3.speakerlibrary.model.boxes.Link;
import com.evberen.d3.speakerlibrary.model.frames.DeploymentRef;
import com.evberen.d3.speakerlibrary.model.setups.Boxes;
import com.evberen.d3.speakerlibrary.model.setups.Setup;

import java.util.ArrayList;
import java.util.List;

/**
 * Legacy helper methods.
 */
final class LibraryUtils {

    /**
     * The private constructor stops instances from being created; all members are static.
     */
    private LibraryUtils() {
    }

    public static Point convert2Point(final List<Double> pivotData) {
        // Exactly three values are required, in x, y, z order; any other size throws
        // IllegalArgumentException.
        Preconditions.checkArgument(pivotData.size() == 3);

        final double x = pivotData.get(0);
        final double y = pivotData.get(1);
        final double z = pivotData.get(2);
        return new Point(x, y, z);
    }

    public static boolean containsDeployment(final Setup setup, final String deployId) {
        // Returns true at the first deployment reference whose internal name equals deployId.
        for (final DeploymentRef deployment : setup.getDeployments()) {
            if (deployment.getInternalName().equals(deployId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesBoxAngles(final Setup setup, final double []angles) {
        final List<Boxes> boxes = setup.getBoxes();
        
        // Boxes and angles are compared by position, so their counts must match first.
        if (boxes.size() != angles.length) {
            return false;
        }
        
        final double fraction = 0.01;// absolute tolerance passed to DoubleMath.fuzzyEquals
        
        for (int i = 0; i < angles.length; i++) {
            final double angle = angles[i];
            final Boxes box = boxes.get(i);
            
            // Each angle must be within 0.01 of its box's vertical opening angle; for example,
            // 10.005 against 10.0 passes and 10.02 fails.
            if (!DoubleMath.fuzzyEquals(angle, box.getVerticalOpeningAngle(), fraction)) {
                return false;
            }
        }
        
        return true;
    }
    
    public static void replaceNullValues(List<Link> links) {

        // replace "null" with null in Filter field
        for (Link link : links) {
            String filterValue = link.getFilter();
            // Links are changed in place; any case of "null", such as "Null", becomes a real null.
            if (filterValue == null || filterValue.toUpperCase().equals("NULL")) {
                link.setFilter(null);
            }
        }
    }
    
    public static List<String> indices2InputIds(List<Integer> indexList, List<InputConfiguration> allInputConfigs) {
        List<String> foundInputConfigs = new ArrayList<String>();
        for(Integer index : indexList) {
            // Indices are 1-based, so index 1 picks element 0; index 0 or one past the size throws
            // IndexOutOfBoundsException. Order and duplicates are kept.
            InputConfiguration inputConfig = allInputConfigs.get(index-1);
            foundInputConfigs.add(inputConfig.getInternalName());
        }
        return foundInputConfigs;        
    }

    public static List<InputConfiguration> indices2Inputs(List<Integer> indexList, List<InputConfiguration> allInputConfigs) {
        List<InputConfiguration> foundInputConfigs = new ArrayList<InputConfiguration>();
        for(Integer index : indexList) {
            // Same 1-based mapping, but this returns the configurations themselves.
            InputConfiguration config = allInputConfigs.get(index-1);
            foundInputConfigs.add(config);
        }
        return foundInputConfigs;        
    }
}
