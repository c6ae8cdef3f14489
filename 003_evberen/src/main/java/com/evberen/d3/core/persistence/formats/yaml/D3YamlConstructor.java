package com.evberen.d3.core.persistence.formats.yaml;

import com.evberen.d3.model.persistance.utils.DataMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point3D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.constructor.AbstractConstruct;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;

public class D3YamlConstructor extends Constructor {

    private static final Logger LOGGER = LoggerFactory.getLogger(D3YamlConstructor.class);

    /**
     * Entries are matched as prefixes, so the trailing dot on the processors entry covers every
     * class in that package.
     */
    private static final Set<String> IGNORED_CLASS_PREFIXES = Set.of(
            "com.evberen.d3.model.project.venue.slice.Slice",
            "com.evberen.d3.model.project.venue.slice.SliceMarker",
            "com.evberen.d3.model.project.venue.slice.SliceModel",
            "com.evberen.d3.model.project.venue.slice.SliceSegment",
            "com.evberen.d3.model.project.venue.slice.SliceVertexMarker",
            "com.evberen.d3.model.project.venue.slice.AbstractSliceMarker",
            "com.evberen.d3.model.project.venue.slice.SegmentSection",
            "com.evberen.d3.model.project.venue.slice.SliceMarkerGroup",
            "com.evberen.d3.model.project.venue.slice.ZoneSegment",
            "com.evberen.d3.model.project.venue.slice.processors."
    );

    public D3YamlConstructor(LoaderOptions loaderOptions) {
        super(loaderOptions);

        addTypeDescription(new TypeDescription(DataMap.class, "!d3obj"));
        addTypeDescription(new TypeDescription(Long.class, "!long"));

        yamlConstructors.put(new Tag("!point3d"), new ConstructPoint3D());

        // Global class tags are only accepted for removed classes, which are loaded as plain maps
        loaderOptions.setTagInspector(tag -> isIgnoredClass(classNameOf(tag)));
    }

    private static String classNameOf(Tag tag) {
        String value = tag.getValue();
        // Global tags may come with the standard yaml.org prefix; it is stripped so they match the
        // class names listed.
        return value.startsWith("tag:yaml.org,2002:")
                ? value.substring("tag:yaml.org,2002:".length())
                : value;
    }

    private static boolean isIgnoredClass(String className) {
        for (String prefix : IGNORED_CLASS_PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Class<?> getClassForNode(Node node) {
        // Extract fully qualified class name from tag
        String className = classNameOf(node.getTag());

        // Check if this class should be ignored
        if (isIgnoredClass(className)) {
            LOGGER.debug("Ignoring removed class in YAML: {}", className);
            // The tag is reset as well, so the node is then built as a plain map and not as the
            // removed class.
            node.setTag(Tag.MAP);
            return LinkedHashMap.class;
        }

        // Delegate to default behavior for all other classes
        return super.getClassForNode(node);
    }

    /**
     * Constructor for !point3d tag
     */
    private class ConstructPoint3D extends AbstractConstruct {
        @Override
        public Object construct(Node node) {
            if (node instanceof MappingNode mappingNode) {
                Map<Object, Object> mapping = constructMapping(mappingNode);
                // Missing coordinates default to 0; a present value that is not a Number throws
                // ClassCastException.
                double x = mapping.containsKey("x") ? ((Number) mapping.get("x")).doubleValue() : 0.0;
                double y = mapping.containsKey("y") ? ((Number) mapping.get("y")).doubleValue() : 0.0;
                double z = mapping.containsKey("z") ? ((Number) mapping.get("z")).doubleValue() : 0.0;
                return new Point3D(x, y, z);
            }
            throw new IllegalArgumentException("Expected a mapping node for Point3D");
        }
    }
}
