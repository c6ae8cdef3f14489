/*
 * Builds an injector from the speaker-library, model and core modules and initialises the library
 * read from speaker-library/ relative to the working directory. It then checks the system ids,
 * each system's box ids, the WPL connector chain and the referenced balloon of every box source. A
 * second test reads a geometry file whose matrix text is moved onto indented lines and unmarshals
 * it through the speaker schema. coverage compares how many balloon vertices reach half the peak
 * magnitude in the first and the last frequency column.
 */
package com.evberen.common.speaker.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.speaker.library.matlab.BalloonData;
import com.evberen.common.speaker.library.xsd.SpeakerLibrarySchema;
import com.evberen.common.speaker.library.xsd.speaker.ConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.Geometry;
import com.evberen.common.speaker.library.xsd.speaker.SourcesType;
import com.evberen.common.utils.xml.XmlUtils;
import com.evberen.d3.core.D3CoreModule;
import com.evberen.d3.model.D3ModelModule;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The speaker library shipped in speaker-library/ loads through the composite library as the program wires it, with
 * each system's boxes, line-array connectors and balloons.
 */
class CompositeSpeakerLibraryTest {

    @Test
    void shippedLibraryLoadsSystemsBoxesConnectorsAndBalloons() {
        Injector injector = Guice.createInjector(new CommonSpeakerLibraryModule(), new D3ModelModule(), new D3CoreModule());
        ISpeakerLibrary library = injector.getInstance(ISpeakerLibrary.class);
        DeviceLibraryService devices = injector.getInstance(DeviceLibraryService.class);

        // initSpeakerLibrary must succeed before any query. The system ids go through Set.copyOf,
        // so their order does not matter, while the box id lists below are compared in order.
        assertTrue(library.initSpeakerLibrary());
        assertEquals(Set.of("WPL", "DEMOPS", "DEMOSUB", "DEMOCL"), Set.copyOf(library.getSystemIDs()));
        Map<String, List<String>> boxes = Map.of("WPL", List.of("WPL", "DLA20"), "DEMOPS", List.of("DPS"),
                "DEMOSUB", List.of("DEMOSUB"), "DEMOCL", List.of("DCL"));

        // Each connector becomes "upper,lower" and the list is compared in order, so the chain
        // from the grid through the WPL boxes and the transition to the DLA20 boxes must come out
        // in exactly this sequence.
        List<String> pairs = library.getConnectorBlock("WPL").getConnectors().getConnector().stream()
                .map((ConnectorType c) -> c.getUpper() + "," + c.getLower()).collect(Collectors.toList());
        assertEquals(List.of("DLA_GRID,WPL", "WPL,WPL", "WPL,DLA_TRANS", "DLA_TRANS,DLA20", "DLA20,DLA20"), pairs);

        for (String system : library.getSystemIDs()) {
            assertEquals(boxes.get(system), library.getAllBoxIDs(system), system);
            for (String box : library.getAllBoxIDs(system)) {
                for (SourcesType.Source source : library.findBoxType(system, box).getSources().getSource()) {
                    BalloonData balloon = devices.getBalloonData(system, source.getDfn(), ISpeakerLibrary.BalloonFormat.REFERENCED);
                    float[][] magnitude = balloon.getBalMag();
                    // Rows are vertices (2664) and columns are frequencies (360), matching
                    // coverage's vertex[frequency]. The box id is the message, so a failure names
                    // the box.
                    assertEquals(2664, magnitude.length, box);
                    assertEquals(360, magnitude[0].length, box);
                    assertTrue(coverage(magnitude, 0) > coverage(magnitude, 359), box + ": directivity narrows with frequency");
                }
            }
        }
    }

    @Test
    void geometryWithIndentedMatricesLoads() throws Exception {
        // the shipped transition frame's geometry, its matrices each on a line of their own as an XML editor indents them
        String xml = Files.readString(Path.of("speaker-library/D3/Outputs/Speaker-Data/prod/WPL/Geometry/TRANS.xml"))
                .replaceAll("<(lineVert|surfVert|lineElem|surfElem)>(\\[[^<]*)</", "<$1>\n  $2\n </");
        // as ResourceLoader.loadGeometry reads it
        Geometry geometry = new XmlUtils(SpeakerLibrarySchema.SPEAKER).unmarshalFromString(xml, Geometry.class);
        // The rewrite puts a newline and two spaces before each bracketed matrix and a newline and
        // a space after it, so unmarshalling must accept that whitespace.
        assertEquals(8, geometry.getSurfVert().length);
        assertEquals(12, geometry.getLineElem().length);
        assertEquals(12, geometry.getSurfElem().length);
    }

    /** Number of balloon vertices within 6 dB (half the magnitude) of the loudest one at a frequency. */
    private static int coverage(float[][] magnitude, int frequency) {
        float max = 0;
        for (float[] vertex : magnitude) {
            max = Math.max(max, vertex[frequency]);
        }
        // With values 10, 6 and 4 in a column, max is 10 and the count is 2, since 4 falls below
        // 5.
        int count = 0;
        for (float[] vertex : magnitude) {
            if (vertex[frequency] >= max / 2) {
                count++;
            }
        }
        return count;
    }
}
