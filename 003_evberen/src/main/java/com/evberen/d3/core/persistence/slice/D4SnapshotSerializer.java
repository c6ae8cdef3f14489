/*
 * Converts slice snapshot state to and from XML through JAXB DTOs. That state covers the geometry
 * model, the 2D acoustic results, the EQ optimiser, the input filter set, the last-run setup
 * parameters and the optimiser filter maps. Writing fills a D4SnapshotFileType, marshals it to a
 * string and can write that string to a temp file. Reading unmarshals it, then either converts
 * single parts or pushes every value back onto a SliceSnapshot. Number arrays and matrices travel
 * as Base64 of little-endian doubles, with matrices flattened row-major and their dimensions
 * stored beside them.
 */
package com.evberen.d3.core.persistence.slice;

import com.evberen.d3.core.persistence.formats.xml.mappers.D4SliceModelDtoMapper;
import com.evberen.d3.core.persistence.formats.xml.mappers.InputFilterSetDtoMapper;
import com.evberen.d3.model.persistence.dto.D4AcousticModelType;
import com.evberen.d3.model.persistence.dto.D4AcousticResultType;
import com.evberen.d3.model.persistence.dto.D4SnapshotFileType;
import com.evberen.d3.model.persistence.dto.IntegerListType;
import com.evberen.d3.model.persistence.dto.OptimFilterCurrentFileType;
import com.evberen.d3.model.persistence.dto.StringListType;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.ComputationStatus;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.AcousticResult;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.SplMatrix;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class D4SnapshotSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(D4SnapshotSerializer.class);

    /**
     * A single mapper instance handles the slice geometry and also the EQ optimiser in both
     * directions.
     */
    private final D4SliceModelDtoMapper geomMapper = new D4SliceModelDtoMapper();

    /**
     * Stays null until the first marshal or deserialize call, when getJaxbContext creates it;
     * after that it is reused.
     */
    private JAXBContext jaxbContext;

    /**
     * Kept apart from jaxbContext because the optimiser filter file has a different root DTO type.
     */
    private JAXBContext optimFilterJaxbContext;

    public String serializeSnapshot(
            final SliceSnapshot snapshot,
            final D4SliceModel geom,
            final Acoustic2DModel acoustic
    ) throws JAXBException {
        // Unlike serializeCurrentState, this also writes the snapshot's optimiser, filter set,
        // setup parameters, filter maps and FIR matrix.
        final D4SnapshotFileType dto = buildSnapshotDto(snapshot, geom, acoustic);

        return marshal(dto);
    }

    public String serializeCurrentState(
            final D4SliceModel geom,
            final Acoustic2DModel acoustic
    ) throws JAXBException {
        // Only geometry and acoustics are written here. A null argument just leaves its element
        // out of the XML.
        final D4SnapshotFileType dto = new D4SnapshotFileType();

        if (geom != null) {
            dto.setSliceModel(geomMapper.toDto(geom));
        }

        if (acoustic != null) {
            dto.setAcoustic(acousticToDto(acoustic));
        }

        return marshal(dto);
    }

    public String saveCurrentStateToTempFile(
            final D4SliceModel geom,
            final Acoustic2DModel acoustic
    ) throws JAXBException, IOException {
        // The XML is built in full before any file is created, so a JAXB failure leaves no file
        // behind.
        final String xml = serializeCurrentState(geom, acoustic);

        // The file gets the prefix curslice_ in the default temp directory, and the caller
        // receives its absolute path.
        final Path tempFile = Files.createTempFile("curslice_", ".xml");
        // Registered before the write, so the file is still removed when the JVM exits normally if
        // the write throws.
        tempFile.toFile().deleteOnExit();
        Files.writeString(tempFile, xml);

        return tempFile.toAbsolutePath().toString();
    }

    public String saveSnapshotToTempFile(
            final SliceSnapshot snapshot,
            final D4SliceModel geom,
            final Acoustic2DModel acoustic
    ) throws JAXBException, IOException {
        // writeToTempFile names this file with the prefix slicesnapshot_, which keeps it apart
        // from curslice_ files.
        final String xml = serializeSnapshot(snapshot, geom, acoustic);

        return writeToTempFile(xml);
    }

    public D4SnapshotFileType deserialize(final String xml) throws JAXBException {
        final Unmarshaller unmarshaller = getJaxbContext().createUnmarshaller();

        // The source rejects any document that contains a DOCTYPE declaration, and the root object
        // is cast to the snapshot DTO.
        return (D4SnapshotFileType) unmarshaller.unmarshal(createSecureSaxSource(xml));
    }

    /**
     * Returns null when the DTO has no slice model. The dto argument itself must not be null.
     */
    public D4SliceModel toSliceModel(final D4SnapshotFileType dto) {
        return dto.getSliceModel() != null
               ? geomMapper.fromDto(dto.getSliceModel())
               : null;
    }

    public Acoustic2DModel toAcoustic2D(final D4SnapshotFileType dto) {
        return dto.getAcoustic() != null
               ? acousticFromDto(dto.getAcoustic())
               : null;
    }

    public D4EqOptimiserModel toEqOptimiser(final D4SnapshotFileType dto) {
        return dto.getEqOptimiser() != null
               ? geomMapper.eqOptimiserFromDto(dto.getEqOptimiser())
               : null;
    }

    public void applyToSnapshot(final D4SnapshotFileType dto, final SliceSnapshot snapshot) {
        // These two are always overwritten, with null when the DTO lacks them. Every later field
        // is set only when present, so an absent element keeps the snapshot's current value.
        snapshot.setTransientD4SliceModel(toSliceModel(dto));
        snapshot.setTransientAcoustic2D(toAcoustic2D(dto));

        // This converts the optimiser directly, without going through toEqOptimiser, and skips the
        // setter when it is absent.
        if (dto.getEqOptimiser() != null) {
            snapshot.setD4EqOptimiser(geomMapper.eqOptimiserFromDto(dto.getEqOptimiser()));
        }

        if (dto.getInputFilterSet() != null) {
            snapshot.setInputFilterSet(
                    InputFilterSetDtoMapper.fromDto(dto.getInputFilterSet())
            );
        }

        // Restore last-run setup parameters
        if (dto.getSetupPosition() != null) snapshot.setSetupPosition(dto.getSetupPosition());
        if (dto.getSetupRotation() != null) snapshot.setSetupRotation(dto.getSetupRotation());
        if (dto.getSetupDeployment() != null) snapshot.setSetupDeployment(dto.getSetupDeployment());
        if (dto.getSetupFrame() != null) snapshot.setSetupFrame(dto.getSetupFrame());
        if (dto.getSetupSplayPinIndices() != null) snapshot.setSetupSplayPinIndices(dto.getSetupSplayPinIndices());
        if (dto.getSetupSplayRolloff() != null) snapshot.setSetupSplayRolloff(dto.getSetupSplayRolloff());
        if (dto.getSetupInputConfig() != null) snapshot.setSetupInputConfig(dto.getSetupInputConfig());
        // Each list is copied into a new ArrayList, so the snapshot does not share the DTO's list.
        if (dto.getSetupBoxTypes() != null && dto.getSetupBoxTypes().getItem() != null) {
            snapshot.setSetupBoxTypes(new ArrayList<>(dto.getSetupBoxTypes().getItem()));
        }
        if (dto.getSetupNumBoxes() != null && dto.getSetupNumBoxes().getItem() != null) {
            snapshot.setSetupNumBoxes(new ArrayList<>(dto.getSetupNumBoxes().getItem()));
        }

        // Restore optim filter data
        if (dto.getOptimSourceToFilterSetMap() != null && dto.getOptimSourceToFilterSetMap().getItem() != null) {
            snapshot.setOptimSourceToFilterSetMap(new ArrayList<>(dto.getOptimSourceToFilterSetMap().getItem()));
        }
        if (dto.getElemGroupMap() != null && dto.getElemGroupMap().getItem() != null) {
            snapshot.setElemGroupMap(new ArrayList<>(dto.getElemGroupMap().getItem()));
        }
        // Both dimensions must be positive. If the decoded length differs from rows times cols,
        // decodeMatrix returns null and the snapshot's FIR is set to null. For example, rows 2 and
        // cols 3 need 6 doubles, which is 48 bytes or 64 Base64 characters.
        if (dto.getSliceEqFIRData() != null && dto.getSliceEqRows() > 0 && dto.getSliceEqCols() > 0) {
            snapshot.setSliceEqFIR(decodeMatrix(dto.getSliceEqFIRData(), dto.getSliceEqRows(), dto.getSliceEqCols()));
        }
    }

    /**
     * This mirrors applyToSnapshot. Geometry and acoustics come from the arguments rather than
     * from the snapshot.
     */
    private D4SnapshotFileType buildSnapshotDto(
            final SliceSnapshot snapshot,
            final D4SliceModel geom,
            final Acoustic2DModel acoustic
    ) {
        final D4SnapshotFileType dto = new D4SnapshotFileType();

        if (geom != null) {
            dto.setSliceModel(geomMapper.toDto(geom));
        }

        if (acoustic != null) {
            dto.setAcoustic(acousticToDto(acoustic));
        }

        if (snapshot.getD4EqOptimiser() != null) {
            dto.setEqOptimiser(geomMapper.eqOptimiserToDto(snapshot.getD4EqOptimiser()));
        }

        if (snapshot.getInputFilterSet() != null) {
            dto.setInputFilterSet(
                    InputFilterSetDtoMapper.toDto(snapshot.getInputFilterSet())
            );
        }

        // Save last-run setup parameters
        dto.setSetupPosition(snapshot.getSetupPosition());
        // Scalar setup values are copied as they are, so a null passes through and produces no
        // element.
        dto.setSetupRotation(snapshot.getSetupRotation());
        dto.setSetupDeployment(snapshot.getSetupDeployment());
        dto.setSetupFrame(snapshot.getSetupFrame());
        dto.setSetupSplayPinIndices(snapshot.getSetupSplayPinIndices());
        dto.setSetupSplayRolloff(snapshot.getSetupSplayRolloff());
        dto.setSetupInputConfig(snapshot.getSetupInputConfig());
        // Empty lists are not written at all. On reading, applyToSnapshot then leaves that field
        // of the target snapshot untouched.
        if (snapshot.getSetupBoxTypes() != null && !snapshot.getSetupBoxTypes().isEmpty()) {
            final StringListType boxTypes = new StringListType();
            boxTypes.getItem().addAll(snapshot.getSetupBoxTypes());
            dto.setSetupBoxTypes(boxTypes);
        }
        if (snapshot.getSetupNumBoxes() != null && !snapshot.getSetupNumBoxes().isEmpty()) {
            final IntegerListType numBoxes = new IntegerListType();
            numBoxes.getItem().addAll(snapshot.getSetupNumBoxes());
            dto.setSetupNumBoxes(numBoxes);
        }

        if (snapshot.getOptimSourceToFilterSetMap() != null && !snapshot.getOptimSourceToFilterSetMap().isEmpty()) {
            final StringListType filterMap = new StringListType();
            filterMap.getItem().addAll(snapshot.getOptimSourceToFilterSetMap());
            dto.setOptimSourceToFilterSetMap(filterMap);
        }
        if (snapshot.getElemGroupMap() != null && !snapshot.getElemGroupMap().isEmpty()) {
            final IntegerListType elemGroup = new IntegerListType();
            elemGroup.getItem().addAll(snapshot.getElemGroupMap());
            dto.setElemGroupMap(elemGroup);
        }
        // The FIR is written only when it has at least one row and row 0 has at least one column.
        // Those counts become the stored dimensions.
        final double[][] sliceEqFIR = snapshot.getSliceEqFIR();

        if (sliceEqFIR != null && sliceEqFIR.length > 0 && sliceEqFIR[0] != null && sliceEqFIR[0].length > 0) {
            dto.setSliceEqRows(sliceEqFIR.length);
            dto.setSliceEqCols(sliceEqFIR[0].length);
            dto.setSliceEqFIRData(encodeMatrix(sliceEqFIR));
        }

        return dto;
    }

    private String marshal(final D4SnapshotFileType dto) throws JAXBException {
        final StringWriter writer = new StringWriter();
        final Marshaller marshaller = getJaxbContext().createMarshaller();
        // A new marshaller is made per call from the shared context, and it indents the output.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(dto, writer);

        return writer.toString();
    }

    private String writeToTempFile(final String xml) throws IOException {
        final Path tempFile = Files.createTempFile("slicesnapshot_", ".xml");
        tempFile.toFile().deleteOnExit();
        Files.writeString(tempFile, xml);

        return tempFile.toAbsolutePath().toString();
    }

    // -------------------------------------------------------------------------
    // Acoustic model ↔ DTO
    // -------------------------------------------------------------------------

    private D4AcousticModelType acousticToDto(final Acoustic2DModel model) {
        // A null status is written as DIRTY, so the status element always carries a value.
        final D4AcousticModelType dto = new D4AcousticModelType();
        dto.setStatus(model.getStatus() != null ? model.getStatus().name() : ComputationStatus.DIRTY.name());
        // The three results are mapped one by one. A null result gives a null element, and
        // resultFromDto turns that back into null.
        dto.setBaseResult(resultToDto(model.getBaseResult()));
        dto.setIdealResult(resultToDto(model.getIdealResult()));
        dto.setOptimisedResult(resultToDto(model.getOptimisedResult()));

        return dto;
    }

    private D4AcousticResultType resultToDto(final AcousticResult result) {
        if (result == null) return null;

        final D4AcousticResultType dto = new D4AcousticResultType();
        dto.setMinSpl(result.getMinSpl());
        dto.setMaxSpl(result.getMaxSpl());

        // The grid is stored as one Base64 string. For example, 3 frequencies make 24 bytes, which
        // become 32 characters.
        if (result.getFrequencyGrid() != null) {
            dto.setFrequencyGrid(encodeDoubles(result.getFrequencyGrid()));
        }

        final SplMatrix spl = result.getSplMatrix();

        if (spl != null) {
            // Rows and cols are stored next to the flat data because the encoded string holds no
            // shape.
            dto.setSplRows(spl.getRows());
            dto.setSplCols(spl.getCols());
            dto.setSplMatrixData(encodeSplMatrix(spl));
        }

        return dto;
    }

    private Acoustic2DModel acousticFromDto(final D4AcousticModelType dto) {
        final Acoustic2DModel model = new Acoustic2DModel();

        // valueOf needs the exact enum constant name. An unknown name is caught and logged, and
        // setStatus is then not called, so the new model's own status stays.
        if (dto.getStatus() != null) {
            try {
                model.setStatus(ComputationStatus.valueOf(dto.getStatus()));
            } catch (final IllegalArgumentException e) {
                LOGGER.warn("Unknown ComputationStatus '{}', defaulting to DIRTY", dto.getStatus());
            }
        }

        model.setBaseResult(resultFromDto(dto.getBaseResult()));
        model.setIdealResult(resultFromDto(dto.getIdealResult()));
        model.setOptimisedResult(resultFromDto(dto.getOptimisedResult()));

        return model;
    }

    private AcousticResult resultFromDto(final D4AcousticResultType dto) {
        if (dto == null) return null;

        final AcousticResult result = new AcousticResult();
        result.setMinSpl(dto.getMinSpl());
        result.setMaxSpl(dto.getMaxSpl());

        if (dto.getFrequencyGrid() != null) {
            final double[] freqs = decodeDoubles(dto.getFrequencyGrid());
            result.setFrequencyGrid(freqs);
        }

        // The SPL matrix is restored only when data is present and both dimensions are positive.
        // Otherwise the result keeps no matrix.
        if (dto.getSplMatrixData() != null && dto.getSplRows() > 0 && dto.getSplCols() > 0) {
            final double[] flat = decodeDoubles(dto.getSplMatrixData());
            result.setSplMatrix(decodeSplMatrix(flat, dto.getSplRows(), dto.getSplCols()));
        }

        return result;
    }

    // -------------------------------------------------------------------------
    // Base64 encoding helpers
    // -------------------------------------------------------------------------

    private static String encodeDoubles(final double[] data) {
        // The encoder and decoder both fix the byte order to little-endian. Using ByteBuffer's
        // big-endian default on one side alone would garble every value.
        final ByteBuffer bb = ByteBuffer.allocate(data.length * Double.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (final double d : data) {
            bb.putDouble(d);
        }
        return Base64.getEncoder().encodeToString(bb.array());
    }

    private static double[] decodeDoubles(final String base64) {
        // Because no dimensions are passed, the array length comes only from the byte count.
        final byte[] bytes = Base64.getDecoder().decode(base64);
        final ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Leftover bytes short of a whole double are ignored. For example, 20 bytes give 2
        // doubles.
        final double[] result = new double[bytes.length / Double.BYTES];
        for (int i = 0; i < result.length; i++) {
            result[i] = bb.getDouble();
        }
        return result;
    }

    private static String encodeSplMatrix(final SplMatrix spl) {
        final int rows = spl.getRows();
        final int cols = spl.getCols();
        // Row-major layout puts element (r, c) at r * cols + c. With cols 4, element (1, 2) lands
        // at index 6.
        final double[] flat = new double[rows * cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                flat[r * cols + c] = spl.get(r, c);
            }
        }

        return encodeDoubles(flat);
    }

    private static String encodeMatrix(final double[][] matrix) {
        // The width of every row is taken from row 0. The callers only reach this after checking
        // that row 0 exists and is not empty.
        final int rows = matrix.length;
        final int cols = matrix[0].length;
        final double[] flat = new double[rows * cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                flat[r * cols + c] = matrix[r][c];
            }
        }

        return encodeDoubles(flat);
    }

    private static double[][] decodeMatrix(final String base64, final int rows, final int cols) {
        final double[] flat = decodeDoubles(base64);
        // A length mismatch gives null instead of a partly filled matrix. For example, 5 decoded
        // doubles for a 2 by 3 matrix return null.
        if (flat.length != rows * cols) return null;
        final double[][] matrix = new double[rows][cols];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                matrix[r][c] = flat[r * cols + c];
            }
        }
        return matrix;
    }

    private static SplMatrix decodeSplMatrix(final double[] flat, final int rows, final int cols) {
        // This expects flat in row-major order with at least rows times cols values, as
        // encodeSplMatrix writes it.
        final SplMatrix spl = new SplMatrix(rows, cols);

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                spl.set(r, c, flat[r * cols + c]);
            }
        }

        return spl;
    }

    // -------------------------------------------------------------------------
    // Optim filter current-state persistence (curslicefilters_*.xml)
    // -------------------------------------------------------------------------

    /**
     * Persists the optimiser filter data (filter container XML, source-to-filterset map, elem-group map
     * and slice EQ FIR) to a temporary file.
     *
     * @param optimFilterContainerXml filter container serialised to XML
     * @param sourceToFilterSetMap    filter-set assignment per source
     * @param elemGroupMap            element group per source
     * @param sliceEqFIR              slice-level EQ FIR matrix, or null if no FIR is present
     * @return absolute path to the temporary file
     */
    public String saveOptimFilterCurrentToTempFile(
            final String optimFilterContainerXml,
            final String[] sourceToFilterSetMap,
            final int[] elemGroupMap,
            final double[][] sliceEqFIR
    ) throws JAXBException, IOException {
        // Unlike the snapshot DTO, this file holds no geometry or acoustics, only the optimiser
        // filter state.
        final OptimFilterCurrentFileType dto = new OptimFilterCurrentFileType();
        dto.setOptimFilterContainerXml(optimFilterContainerXml);

        // A null or empty array writes no element, just as buildSnapshotDto does for lists.
        if (sourceToFilterSetMap != null && sourceToFilterSetMap.length > 0) {
            final StringListType filterMap = new StringListType();

            for (final String s : sourceToFilterSetMap) {
                filterMap.getItem().add(s);
            }

            dto.setSourceToFilterSetMap(filterMap);
        }

        if (elemGroupMap != null && elemGroupMap.length > 0) {
            final IntegerListType elemGroup = new IntegerListType();

            for (final int v : elemGroupMap) {
                elemGroup.getItem().add(v);
            }

            dto.setElemGroupMap(elemGroup);
        }

        // This uses the same FIR rule as buildSnapshotDto, so decodeSliceEqFIR and decodeMatrix
        // read both file kinds the same way.
        if (sliceEqFIR != null && sliceEqFIR.length > 0 && sliceEqFIR[0] != null && sliceEqFIR[0].length > 0) {
            dto.setSliceEqRows(sliceEqFIR.length);
            dto.setSliceEqCols(sliceEqFIR[0].length);
            dto.setSliceEqFIRData(encodeMatrix(sliceEqFIR));
        }

        final StringWriter writer = new StringWriter();
        // The separate context is needed because OptimFilterCurrentFileType is a different root
        // type from the snapshot DTO.
        final Marshaller marshaller = getOptimFilterJaxbContext().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(dto, writer);

        // The curslicefilters_ prefix keeps these files apart from the curslice_ and
        // slicesnapshot_ files.
        final Path tempFile = Files.createTempFile("curslicefilters_", ".xml");
        tempFile.toFile().deleteOnExit();
        Files.writeString(tempFile, writer.toString());

        return tempFile.toAbsolutePath().toString();
    }

    /**
     * Deserialises an {@link OptimFilterCurrentFileType} from XML.
     */
    public OptimFilterCurrentFileType deserializeOptimFilterCurrent(final String xml) throws JAXBException {
        // The source rejects DOCTYPE declarations here just as it does in deserialize.
        final Unmarshaller unmarshaller = getOptimFilterJaxbContext().createUnmarshaller();

        return (OptimFilterCurrentFileType) unmarshaller.unmarshal(createSecureSaxSource(xml));
    }

    /**
     * Decodes the slice-level EQ FIR matrix from an {@link OptimFilterCurrentFileType} DTO.
     *
     * @return the decoded FIR matrix, or {@code null} if not present
     */
    public static double[][] decodeSliceEqFIR(final OptimFilterCurrentFileType dto) {
        // This is static and accepts a null dto. It returns null when there is no DTO, no data, a
        // dimension of zero or less, or a data length that does not match.
        if (dto != null && dto.getSliceEqFIRData() != null && dto.getSliceEqRows() > 0 && dto.getSliceEqCols() > 0) {
            return decodeMatrix(dto.getSliceEqFIRData(), dto.getSliceEqRows(), dto.getSliceEqCols());
        }

        return null;
    }

    private static SAXSource createSecureSaxSource(final String xml) throws JAXBException {
        try {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // This parser feature makes any document with a DOCTYPE fail to parse, so no DTD or
            // external entity is read. If the parser does not support the feature, setFeature
            // throws and the catch below turns that into a JAXBException.
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // JAXB matches elements by namespace, so the reader has to report namespace URIs.
            spf.setNamespaceAware(true);

            final XMLReader reader = spf.newSAXParser().getXMLReader();

            return new SAXSource(reader, new InputSource(new StringReader(xml)));
        } catch (final Exception e) {
            throw new JAXBException("Failed to create secure SAX source", e);
        }
    }

    /**
     * Building a JAXBContext is costly, so it is created once on first use and then reused by this
     * instance.
     */
    private JAXBContext getJaxbContext() throws JAXBException {
        if (jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(D4SnapshotFileType.class);
        }

        return jaxbContext;
    }

    private JAXBContext getOptimFilterJaxbContext() throws JAXBException {
        if (optimFilterJaxbContext == null) {
            optimFilterJaxbContext = JAXBContext.newInstance(OptimFilterCurrentFileType.class);
        }

        return optimFilterJaxbContext;
    }

}
