/*
 * Converts speaker setups and sound-system input settings in both directions between the domain
 * model and the JAXB transfer objects that make up the XML project format. Loading starts in
 * speakerSetupToDomain, which builds a setup through the injected factory and then restores
 * position, input fields, flags, slice model, snapshots, connectibles, sub-array properties and
 * the transfer-function matrix, in that order. Saving starts in speakerSetupToDto, which walks the
 * same parts back; slice state and optimiser filters are written to temporary files, and only
 * their file names go into the DTO. Input settings are converted separately, and group references
 * are resolved against setups already present in the sound system, so setups must be loaded first.
 * Most steps catch and log their own exceptions, so a failing part leaves its field unset instead
 * of aborting the whole conversion.
 */
package com.evberen.d3.core.persistence.formats.xml.mappers;

import com.google.inject.Inject;
import com.evberen.common.core.config.types.charts.data.VoidChartDataExtraValue;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.datasets.ComplexDataGroup;
import com.evberen.common.utils.math.datasets.ComplexDataSet;
import com.evberen.d3.core.components.charts.model.spl.fr.ChartDataModel;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateFormatUtil;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateParsingUtil;
import com.evberen.d3.core.persistence.slice.D4SnapshotSerializer;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.persistence.dto.ArrayConnectibleType;
import com.evberen.d3.model.persistence.dto.CabinetType;
import com.evberen.d3.model.persistence.dto.CabinetsType;
import com.evberen.d3.model.persistence.dto.ChartDataModelType;
import com.evberen.d3.model.persistence.dto.ClusterConnectibleType;
import com.evberen.d3.model.persistence.dto.ComplexDataGroupType;
import com.evberen.d3.model.persistence.dto.ComplexDataGroupsType;
import com.evberen.d3.model.persistence.dto.ComplexMatrixType;
import com.evberen.d3.model.persistence.dto.ConnectibleType;
import com.evberen.d3.model.persistence.dto.ConnectiblesType;
import com.evberen.d3.model.persistence.dto.InputGroupType;
import com.evberen.d3.model.persistence.dto.InputGroupsType;
import com.evberen.d3.model.persistence.dto.InputSettingsType;
import com.evberen.d3.model.persistence.dto.IntegerListType;
import com.evberen.d3.model.persistence.dto.KernelItemType;
import com.evberen.d3.model.persistence.dto.KernelItemsType;
import com.evberen.d3.model.persistence.dto.MultiFrameConnectibleType;
import com.evberen.d3.model.persistence.dto.ObjectFactory;
import com.evberen.d3.model.persistence.dto.PatternPresetEnum;
import com.evberen.d3.model.persistence.dto.Point3DType;
import com.evberen.d3.model.persistence.dto.SliceSnapshotType;
import com.evberen.d3.model.persistence.dto.SliceSnapshotTypeEnum;
import com.evberen.d3.model.persistence.dto.SliceSnapshotsType;
import com.evberen.d3.model.persistence.dto.SoundSystemType;
import com.evberen.d3.model.persistence.dto.SpeakerFlagEnum;
import com.evberen.d3.model.persistence.dto.SpeakerFlagsType;
import com.evberen.d3.model.persistence.dto.SpeakerSetupRefsType;
import com.evberen.d3.model.persistence.dto.SpeakerSetupType;
import com.evberen.d3.model.persistence.dto.SpeakerTypeEnum;
import com.evberen.d3.model.persistence.dto.StringListType;
import com.evberen.d3.model.persistence.dto.SubArrayPatternType;
import com.evberen.d3.model.persistence.dto.SubArrayPatternTypeEnum;
import com.evberen.d3.model.persistence.dto.SubArrayType;
import com.evberen.d3.model.persistence.dto.SubGroupConnectibleType;
import com.evberen.d3.model.persistence.dto.SubOrientationEnum;
import com.evberen.d3.model.persistence.dto.WeightingEnum;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.SubArraySetup;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.model.project.soundsystem.base.SpeakerType;
import com.evberen.d3.model.project.soundsystem.deployment.Deployment;
import com.evberen.d3.model.project.soundsystem.deployment.LiftType;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.devices.Cluster;
import com.evberen.d3.model.project.soundsystem.devices.Loudspeaker;
import com.evberen.d3.model.project.soundsystem.devices.SubGroup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractCompositeDevice;
import com.evberen.d3.model.project.soundsystem.input.InputGroup;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.input.Weighting;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.soundsystem.sub.base.SubOrientation;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideRowsPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.BroadsideStacksPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.CastellatedPattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.KernelItem;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.Pattern;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.PatternPreset;
import com.evberen.d3.model.project.soundsystem.sub.patterns.base.SubArrayPattern;
import com.evberen.d3.model.project.utils.wrappers.CompositeWrapper;
import com.evberen.d3.model.project.venue.slice.SliceSnapshot;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.acoustic.Acoustic2DModel;
import com.evberen.d3.model.services.speakersetup.BehaviourHandlingModelService;
import com.evberen.d3.model.services.utils.SoundSystemFactory;

import jakarta.xml.bind.JAXBElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.Point3D;

import org.apache.commons.math3.complex.Complex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper for SoundSystem DTO to/from domain model conversion.
 *
 * Handles bidirectional conversion between SpeakerSetup / InputSettings domain models and their DTOs.
 */
public class SoundSystemDtoMapper {

    /**
     * Shared by every conversion step. Failures are mostly caught and logged rather than rethrown,
     * so this log is the only place where a dropped field or element becomes visible.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SoundSystemDtoMapper.class);

    /**
     * Creates setups, deployments, frames, loudspeakers, arrays, clusters, cabinets and sub-groups
     * from library IDs; every connectible rebuilt on load comes from here. It is filled by Guice
     * field injection, so a mapper created with new instead of through the injector has this and
     * the next two fields null.
     */
    @Inject
    private SoundSystemFactory soundSystemFactory;

    /**
     * Used only on save, to decide whether the optimiser filter file is written: setups it reports
     * as mirrors get none.
     */
    @Inject
    private SymmetryService symmetryService;

    /**
     * Called once per setup after its connectibles are loaded, so frame behaviour is evaluated on
     * the complete list rather than on each partial list.
     */
    @Inject
    private BehaviourHandlingModelService behaviourHandlingModelService;

    /**
     * Created per mapper instance rather than injected. It turns an inline D4 slice model element
     * into the domain model when no slice file reference is present.
     */
    private final D4SliceModelDtoMapper d4SliceModelDtoMapper = new D4SliceModelDtoMapper();

    /**
     * Writes current slice state and optimiser filter data to temporary files on save. The full
     * path it returns is kept on the setup, while only the file name is put into the DTO.
     */
    private final D4SnapshotSerializer d4SnapshotSerializer = new D4SnapshotSerializer();

    // ========== Speaker Setup Conversion Methods ==========

    /**
     * Convert DTO speaker to domain model.
     * @param speakerDto the DTO to convert
     * @param speakerIdMap map to store old ID to new speaker mapping
     * @return the converted domain model speaker
     */
    public SpeakerSetup speakerSetupToDomain(SpeakerSetupType speakerDto, Map<Long, SpeakerSetup> speakerIdMap) {
        // Any exception escaping the steps below, for example from an enum lookup or a factory
        // call, lands in the outer catch. The method then returns null, so callers must be
        // prepared for a null setup.
        try {
            // The DTO type is matched to SpeakerType by its string value. A value with no domain
            // constant makes valueOf throw IllegalArgumentException, and the whole setup comes
            // back null.
            SpeakerType speakerType = SpeakerType.valueOf(speakerDto.getType().value());
            SpeakerSetup setup;

            // Create appropriate speaker setup instance using factory
            switch (speakerType) {
                // Sub-arrays get a SubArraySetup. handleSubArrays later recognises it with
                // instanceof, and only then loads pattern, beam, shading and preset fields.
                case SUB_ARRAY:
                    setup = soundSystemFactory.createSubArraySetup(speakerDto.getLibraryId());
                    break;
                // Loudspeaker, array and cluster setups all use the plain setup factory method.
                // What sets them apart is only the connectible list loaded later by
                // handleConnectibles.
                case LOUDSPEAKER:
                case ARRAY:
                case CLUSTER:
                    setup = soundSystemFactory.createSpeakerSetup(speakerDto.getLibraryId());
                    break;
                default:
                    setup = null;
                    break;
            }

            // Store old ID -> new speaker mapping for connections and sub-arrays
            speakerIdMap.put(speakerDto.getId(), setup);

            // At this point the new setup is already registered in speakerIdMap under the ID read
            // from the file. A second DTO with the same ID replaces the earlier map entry, because
            // Map.put overwrites.
            setup.setName(speakerDto.getName());

            // Set library ID for template identification
            setup.setLibraryId(speakerDto.getLibraryId());

            // Sub-arrays always take the library's default sub-array deployment and ignore any
            // deploymentId, matching convertDeployment, which writes none for them. Other types
            // rebuild the deployment from the stored deploymentId. The library ID must already be
            // set on the setup, because the connectible handlers later pass setup.getLibraryId()
            // to the factory.
            Deployment deployment;
            if (speakerType == SpeakerType.SUB_ARRAY) {
                deployment = soundSystemFactory.getDefaultSubArrayDeployment(speakerDto.getLibraryId());
            } else {
                deployment = soundSystemFactory.createDeployment(speakerDto.getLibraryId(),
                        speakerDto.getDeploymentId());
            }
            setup.setDeployment(deployment);

            // Set position from Point3DType
            if (speakerDto.getPosition() != null && speakerDto.getPosition().getValue() != null) {
                // Position is stored as one whitespace-separated "X Y Z" string, the form
                // CoordinateFormatUtil writes on save. Trimming first stops leading spaces from
                // producing an empty first token in the split below.
                String posValue = speakerDto.getPosition().getValue().trim();
                if (!posValue.isEmpty()) {
                    // Parse space-separated coordinates
                    String[] coords = posValue.split("\\s+");
                    // Exactly three tokens are needed. For example, "1.5 0 -2.25" sets x=1.5, y=0
                    // and z=-2.25, while "1.5 0" is only logged and the position set by the
                    // factory stays unchanged.
                    if (coords.length == 3) {
                        try {
                            // The coordinates are applied one at a time. If the third fails to
                            // parse, x and y have already been written before the
                            // NumberFormatException is caught.
                            setup.getPosition().setX(CoordinateParsingUtil.parseDouble(coords[0]));
                            setup.getPosition().setY(CoordinateParsingUtil.parseDouble(coords[1]));
                            setup.getPosition().setZ(CoordinateParsingUtil.parseDouble(coords[2]));
                        } catch (NumberFormatException e) {
                            LOGGER.warn("Failed to parse position coordinates: {}", posValue, e);
                        }
                    } else {
                        LOGGER.warn("Invalid position format (expected 3 values): {}", posValue);
                    }
                }
            }

            setup.setTilt(speakerDto.getTilt());
            setup.setTurn(speakerDto.getTurn());

            // A null result means no filter set was read. The filter set the factory gave the
            // setup is then kept rather than cleared.
            FilterSet inputFilterSet = InputFilterSetDtoMapper.fromDto(speakerDto.getInputFilterSet());
            if (inputFilterSet != null) {
                setup.setInputFilterSet(inputFilterSet);
            }

            // Load input fields
            setup.setInputGain(speakerDto.getInputGain());
            setup.setInputDelay(speakerDto.getInputDelay());
            setup.setInputInverted(speakerDto.isInputInverted());
            // The snap flag is set before the lift type because it is also the fallback: files
            // without a liftType field derive it from this flag through LiftType.impliedBy.
            setup.setSnappedToNearestPickPoint(speakerDto.isSnappedToNearestPickPoint());

            // Load liftType; when the field is absent, fall back to the type implied by the snap flag.
            setup.setLiftType(speakerDto.getLiftType() != null
                    ? LiftType.valueOf(speakerDto.getLiftType())
                    : LiftType.impliedBy(speakerDto.isSnappedToNearestPickPoint()));

            // Load limitId for Y-coordinate limiting
            if (speakerDto.getLimitId() != null) {
                // A missing limitId leaves the setup's own value untouched rather than overwriting
                // it with null; the same rule applies to matFile below.
                setup.setLimitId(speakerDto.getLimitId());
            }

            // Load mat properties
            if (speakerDto.getMatFile() != null) {
                setup.setMatFile(speakerDto.getMatFile());
            }
            // Unlike matFile, the index is copied unconditionally, so whatever the DTO holds for
            // it always replaces the factory value.
            setup.setMatFileIndex(speakerDto.getMatFileIndex());

            // Convert speaker flags from enum set
            convertSpeakerFlagsToDomain(speakerDto, setup);

            // Load D4SliceModel from XML
            handleSliceModel(speakerDto, setup);

            // Load slice snapshots from XML
            handleSliceSnapshots(speakerDto, setup);

            // Load connectibles (including devices)
            handleConnectibles(speakerDto, setup);

            // Load sub-arrays
            handleSubArrays(speakerDto, setup);

            // Load TF matrix from DTO
            convertTfMatrixToDomain(speakerDto, setup);

            // Flags, slice model, snapshots, connectibles, sub-array fields and matrix each catch
            // their own errors. A failure in any of them still returns a setup, only without that
            // part.
            return setup;
        } catch (Exception e) {
            // The cause is logged and null is returned; callers see no exception, only the null
            // result.
            LOGGER.error("Failed to convert speaker DTO to domain model", e);
            return null;
        }
    }

    /**
     * Convert domain model speaker to DTO.
     * @param setup the domain model speaker
     * @return the converted DTO
     */
    public SpeakerSetupType speakerSetupToDto(SpeakerSetup setup) {
        // Each helper called below catches its own errors. Only a step outside those helpers that
        // throws, such as an enum mapping, makes the whole method return null instead of a partial
        // DTO.
        try {
            SpeakerSetupType speakerSetupDto = new SpeakerSetupType();
            speakerSetupDto.setName(setup.getName());
            // SpeakerType constant names must exist in SpeakerTypeEnum; an unmatched name throws
            // in valueOf and the setup is not saved at all.
            speakerSetupDto.setType(SpeakerTypeEnum.valueOf(setup.getType().name()));

            // Save library ID for template identification
            speakerSetupDto.setLibraryId(setup.getLibraryId());

            // Set position using Point3DType
            Point3DType position = new Point3DType();
            // Formatted with CoordinateFormatUtil so that speakerSetupToDomain can split the value
            // back into exactly three whitespace-separated numbers.
            String coordinates = CoordinateFormatUtil.formatCoordinates(
                setup.getPosition().getX(),
                setup.getPosition().getY(),
                setup.getPosition().getZ()
            );
            // The Point3DType wrapper carries the coordinates as its text value; the loader reads
            // them through getPosition().getValue().
            position.setValue(coordinates);
            speakerSetupDto.setPosition(position);

            speakerSetupDto.setTilt(setup.getTilt());
            speakerSetupDto.setTurn(setup.getTurn());

            // Save input fields
            speakerSetupDto.setInputGain(setup.getInputGain());
            speakerSetupDto.setInputDelay(setup.getInputDelay());
            speakerSetupDto.setInputInverted(setup.isInputInverted());
            // InputFilterSetDtoMapper.toDto is the counterpart of the fromDto call used on load;
            // when fromDto returns null, the loader keeps the factory filter set.
            speakerSetupDto.setInputFilterSet(InputFilterSetDtoMapper.toDto(setup.getInputFilterSet()));
            speakerSetupDto.setSnappedToNearestPickPoint(setup.isSnappedToNearestPickPoint());

            // Persist liftType as its enum name
            speakerSetupDto.setLiftType(setup.getLiftType().name());

            // Persist limitId for Y-coordinate limiting
            speakerSetupDto.setLimitId(setup.getLimitId());

            // Save mat properties
            speakerSetupDto.setMatFile(setup.getMatFile());
            speakerSetupDto.setMatFileIndex(setup.getMatFileIndex());

            // Convert enum set to JAXB
            convertSpeakerFlags(setup, speakerSetupDto);

            // Convert deployment
            convertDeployment(setup, speakerSetupDto);

            // Set speaker ID (for reference in connections)
            speakerSetupDto.setId(setup.getId());

            // Convert connectibles (for all speaker types)
            convertConnectibles(setup, speakerSetupDto);

            // Convert sub-array properties (no-op for non-sub-array)
            convertSubArrays(setup, speakerSetupDto);

            // Convert D4SliceModel to XML
            convertSliceModel(setup, speakerSetupDto);

            // Convert slice snapshots to XML
            convertSliceSnapshots(setup, speakerSetupDto);

            // Convert TF matrix for the speaker setup
            convertTfMatrix(setup, speakerSetupDto);

            // Persist activeSnapshotName if set (null/empty means no snapshot was active)
            if (setup.getActiveSnapshotName() != null && !setup.getActiveSnapshotName().isEmpty()) {
                // Only a non-empty name is written. Null and the empty string both leave the
                // element absent, so the two are indistinguishable in the file.
                speakerSetupDto.setActiveSnapshotName(setup.getActiveSnapshotName());
            }

            // Persist splay shaping state only when non-default
            if (setup.getSplayRolloff() != 2.0) {
                // Uses exact double comparison against 2.0. A setup at exactly 2.0 writes no
                // element, while 1.5, or a computed 2.0000001, is written.
                speakerSetupDto.setSplayRolloff(setup.getSplayRolloff());
            }
            if (setup.isSplayLocked()) {
                // Only true is written; false leaves the element absent.
                speakerSetupDto.setSplayLocked(true);
            }

            return speakerSetupDto;
        } catch (Exception e) {
            LOGGER.error("Failed to convert speaker setup to DTO", e);
            return null;
        }
    }

    // ========== TF Matrix Conversion Methods ==========

    /**
     * Convert tfMatrix from DTO to domain model.
     * @param speakerSetupDto the DTO containing tfMatrix
     * @param setup the domain model speaker
     */
    private void convertTfMatrixToDomain(SpeakerSetupType speakerSetupDto, SpeakerSetup setup) {
        // Every failure in this method is caught here. A bad matrix leaves the setup's tfMatrix as
        // the factory made it, and the rest of the load continues.
        try {
            ComplexMatrixType complexMatrixDto = speakerSetupDto.getTfMatrix();
            // convertTfMatrix writes the matrix only for setups flagged IMPORTED_FROM_D2, so most
            // files have no tfMatrix and return here.
            if (complexMatrixDto == null) {
                LOGGER.debug("No tfMatrix in DTO for speaker {}", setup.getName());
                return;
            }

            // The declared dimensions come from the rows and cols values, not from the text;
            // parseTfMatrixString checks the text against them.
            int rows = complexMatrixDto.getRows();
            int cols = complexMatrixDto.getCols();

            // Zero or negative dimensions skip the matrix, so a new float[rows][cols] is never
            // attempted with a negative size.
            if (rows <= 0 || cols <= 0) {
                LOGGER.warn("Invalid tfMatrix dimensions ({}x{}) for speaker {}", rows, cols, setup.getName());
                return;
            }

            // Parse real and imaginary parts
            float[][] real = parseTfMatrixString(complexMatrixDto.getReal(), rows, cols);
            // Each part is parsed on its own and returns null on any mismatch, so either one can
            // fail independently of the other.
            float[][] imag = parseTfMatrixString(complexMatrixDto.getImag(), rows, cols);

            // Both parts must parse for anything to be set. If one is null, the other is
            // discarded, so a half-read matrix is never applied.
            if (real != null && imag != null) {
                ComplexMatrix tfMatrix = new ComplexMatrix(real, imag);
                setup.setTfMatrix(tfMatrix);
                LOGGER.debug("Converted tfMatrix ({}x{}) to domain for speaker {}", rows, cols, setup.getName());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert tfMatrix to domain for speaker {}", setup.getName(), e);
        }
    }

    /**
     * Parse space and newline separated string to float[][].
     * @param matrixStr the string to parse
     * @param rows expected number of rows
     * @param cols expected number of columns
     * @return parsed matrix or null if parsing failed
     */
    private float[][] parseTfMatrixString(String matrixStr, int rows, int cols) {
        // Rows are separated by newline characters and values inside a row by whitespace, the
        // layout convertTfMatrix writes. For rows=2 and cols=3 the text must look like "0.1 0.2
        // 0.3\n0.4 0.5 0.6".
        try {
            // Null or blank text yields null, which makes convertTfMatrixToDomain skip the matrix.
            if (matrixStr == null || matrixStr.trim().isEmpty()) {
                return null;
            }

            // Allocated before any validation, using the caller's dimensions, which
            // convertTfMatrixToDomain has already checked are positive.
            float[][] result = new float[rows][cols];
            // String.split drops trailing empty strings, so one trailing newline does not add a
            // row. A carriage return left by Windows line endings is removed by the per-row trim
            // below.
            String[] lines = matrixStr.split("\n");

            // The line count must match exactly. Three lines for rows=2 reject the whole matrix
            // rather than reading the first two.
            if (lines.length != rows) {
                LOGGER.warn("Expected {} rows but found {} in tfMatrix string", rows, lines.length);
                return null;
            }

            for (int i = 0; i < rows; i++) {
                // Trimming before splitting keeps leading whitespace from producing an empty first
                // value, which would miscount the columns.
                String[] values = lines[i].trim().split("\\s+");
                if (values.length != cols) {
                    LOGGER.warn("Expected {} columns but found {} in row {} of tfMatrix", cols, values.length, i);
                    return null;
                }

                for (int j = 0; j < cols; j++) {
                    // A value CoordinateParsingUtil cannot parse throws into the catch below, and
                    // the whole matrix becomes null.
                    result[i][j] = CoordinateParsingUtil.parseFloat(values[j]);
                }
            }

            return result;
        } catch (Exception e) {
            LOGGER.error("Failed to parse tfMatrix string", e);
            return null;
        }
    }

    // ========== Slice Model Conversion Methods ==========

    /**
     * Handle D4SliceModel loading from XML - either a file reference or inline data.
     * A file reference takes precedence over inline data.
     */
    private void handleSliceModel(SpeakerSetupType speakerDto, SpeakerSetup setup) {
        // Check for filter file reference
        if (speakerDto.getCurSliceFiltersFilePath() != null) {
            // The filter file reference is restored on its own, whichever slice model branch below
            // is taken.
            setup.setCurSliceFiltersFilePath(speakerDto.getCurSliceFiltersFilePath());
        }

        // Handle D4SliceModel from file reference, otherwise from inline data
        if (speakerDto.getCurSliceFilePath() != null) {
            // A file reference takes precedence: when curSliceFilePath is present, any inline
            // d4SliceModel in the same DTO is ignored.
            setup.setCurSliceFilePath(speakerDto.getCurSliceFilePath());
        } else if (speakerDto.getD4SliceModel() != null) {
            // An inline model that fails to convert is logged and leaves no persisted model,
            // without failing the setup.
            try {
                D4SliceModel d4Model = d4SliceModelDtoMapper.fromDto(speakerDto.getD4SliceModel());
                if (d4Model != null) {
                    setup.setPersistedD4SliceModel(d4Model);
                    LOGGER.debug("Loaded inline D4SliceModel for speaker {}", setup.getId());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to load inline D4SliceModel for speaker {}", setup.getId(), e);
            }
        }
    }

    // ========== Slice Snapshots Conversion Methods ==========

    /**
     * Handle slice snapshots loading from XML.
     */
    private void handleSliceSnapshots(SpeakerSetupType speakerDto, SpeakerSetup setup) {
        // Both the container and its list must be non-null; an empty list adds nothing.
        if (speakerDto.getSliceSnapshots() != null && speakerDto.getSliceSnapshots().getSnapshot() != null) {
            // A single try wraps the whole loop. An exception in one snapshot stops the ones after
            // it, and snapshots already added stay on the setup.
            try {
                // Only AUTO_SAVED maps to the domain AUTO_SAVED type; every other value, null
                // included, becomes USER.
                for (SliceSnapshotType snapshotDto : speakerDto.getSliceSnapshots().getSnapshot()) {
                    // Convert DTO type to domain enum
                    SliceSnapshot.SliceSnapshotType type = (snapshotDto.getSnapshotType() == SliceSnapshotTypeEnum.AUTO_SAVED)
                        ? SliceSnapshot.SliceSnapshotType.AUTO_SAVED
                        : SliceSnapshot.SliceSnapshotType.USER;

                    // Create snapshot instance
                    SliceSnapshot snapshot = new SliceSnapshot(type, snapshotDto.getName());
                    // Description is copied even when null; the file paths below are copied only
                    // when present.
                    snapshot.setDescription(snapshotDto.getDescription());

                    // Set file paths
                    if (snapshotDto.getAmpStackExportFilePath() != null) {
                        // On save only bare file names are written by convertSliceSnapshots, so
                        // these values are names, not full paths.
                        snapshot.setAmpStackExportFilePath(snapshotDto.getAmpStackExportFilePath());
                    }
                    if (snapshotDto.getD3OptimExportFilePath() != null) {
                        snapshot.setD3OptimExportFilePath(snapshotDto.getD3OptimExportFilePath());
                    }
                    if (snapshotDto.getSliceSnapshotFiltersFilePath() != null) {
                        snapshot.setSliceSnapshotFiltersFilePath(snapshotDto.getSliceSnapshotFiltersFilePath());
                    }

                    // Restore D4 snapshot XML file path (D4-native snapshots)
                    if (snapshotDto.getSliceSnapshotFilePath() != null) {
                        // A non-null path marks a D4 snapshot. On save, such snapshots skip the
                        // maps and setup fields that follow.
                        snapshot.setSliceSnapshotFilePath(snapshotDto.getSliceSnapshotFilePath());
                    }

                    // Restore maps for per-source viewer navigation
                    if (snapshotDto.getOptimSourceToFilterSetMap() != null
                            && snapshotDto.getOptimSourceToFilterSetMap().getItem() != null) {
                        // The JAXB list is copied into a new ArrayList, so the snapshot does not
                        // keep a reference to the DTO's own list.
                        snapshot.setOptimSourceToFilterSetMap(
                                new ArrayList<>(snapshotDto.getOptimSourceToFilterSetMap().getItem()));
                    }
                    if (snapshotDto.getElemGroupMap() != null
                            && snapshotDto.getElemGroupMap().getItem() != null) {
                        snapshot.setElemGroupMap(
                                new ArrayList<>(snapshotDto.getElemGroupMap().getItem()));
                    }

                    // Restore setup state for viewport layout switching
                    if (snapshotDto.getSetupPosition() != null) {
                        // convertSliceSnapshots writes these setup fields only for snapshots
                        // without a slice snapshot file, so D4 snapshots loaded from such a file
                        // come back without them.
                        snapshot.setSetupPosition(snapshotDto.getSetupPosition());
                    }
                    if (snapshotDto.getSetupRotation() != null) {
                        snapshot.setSetupRotation(snapshotDto.getSetupRotation());
                    }
                    if (snapshotDto.getSetupDeployment() != null) {
                        snapshot.setSetupDeployment(snapshotDto.getSetupDeployment());
                    }
                    if (snapshotDto.getSetupFrame() != null) {
                        snapshot.setSetupFrame(snapshotDto.getSetupFrame());
                    }
                    if (snapshotDto.getSetupSplayPinIndices() != null) {
                        snapshot.setSetupSplayPinIndices(snapshotDto.getSetupSplayPinIndices());
                    }
                    if (snapshotDto.getSetupSplayRolloff() != null) {
                        snapshot.setSetupSplayRolloff(snapshotDto.getSetupSplayRolloff());
                    }
                    if (snapshotDto.getSetupInputConfig() != null) {
                        snapshot.setSetupInputConfig(snapshotDto.getSetupInputConfig());
                    }
                    // The box-type and box-count lists are copied like the maps above, so later
                    // edits to the snapshot do not reach the DTO.
                    if (snapshotDto.getSetupBoxTypes() != null && snapshotDto.getSetupBoxTypes().getItem() != null) {
                        snapshot.setSetupBoxTypes(new ArrayList<>(snapshotDto.getSetupBoxTypes().getItem()));
                    }
                    if (snapshotDto.getSetupNumBoxes() != null && snapshotDto.getSetupNumBoxes().getItem() != null) {
                        snapshot.setSetupNumBoxes(new ArrayList<>(snapshotDto.getSetupNumBoxes().getItem()));
                    }
                    if (snapshotDto.getSetupLibraryId() != null) {
                        snapshot.setSetupLibraryId(snapshotDto.getSetupLibraryId());
                    }

                    // Add to speaker setup
                    setup.addSliceSnapshot(snapshot);
                }

                // This line is reached only when the loop finished without an exception, so the
                // DTO list size equals the number of snapshots added.
                LOGGER.debug("Successfully loaded {} slice snapshots for speaker {}",
                    speakerDto.getSliceSnapshots().getSnapshot().size(), setup.getId());
            } catch (Exception e) {
                LOGGER.error("Failed to load slice snapshots for speaker {}", setup.getId(), e);
            }
        }
    }

    // ========== Connectibles Conversion Methods ==========

    /**
     * Handle connectibles loading from XML for all speaker types.
     */
    private void handleConnectibles(SpeakerSetupType speakerDto, SpeakerSetup setup) {
        // Connectibles arrive as one mixed list of JAXB elements. A null container or list skips
        // the whole block, including the frame behaviour evaluation after the loop.
        if (speakerDto.getConnectibles() != null && speakerDto.getConnectibles().getSingleFrameOrMultiFrameOrLoudspeaker() != null) {
            // Connectibles are JAXBElement<? extends ConnectibleType>; the element name tells the kind
            for (JAXBElement<? extends ConnectibleType> jaxbElement : speakerDto.getConnectibles().getSingleFrameOrMultiFrameOrLoudspeaker()) {
                // The element name, not the Java class, picks the handler, because single-frame
                // and loudspeaker entries both carry a plain ConnectibleType.
                ConnectibleType connectibleDto = jaxbElement.getValue();
                String elementName = jaxbElement.getName().getLocalPart();
                
                try {
                    LOGGER.debug("Processing connectible type: {}, libraryId={}, inputConfigId={}", 
                        elementName, connectibleDto.getLibraryId(), connectibleDto.getInputConfigId());
                    
                    // The casts for array, cluster and sub-group rely on the element holding the
                    // matching subclass. A mismatch throws ClassCastException, which the catch
                    // below logs, and only that entry is skipped.
                    switch (elementName) {
                        case "single-frame":
                            handleSingleFrameConnectible(connectibleDto, setup);
                            break;
                        case "multi-frame":
                            handleMultiFrameConnectible(connectibleDto, setup);
                            break;
                        case "loudspeaker":
                            handleLoudspeakerConnectible(connectibleDto, setup);
                            break;
                        case "array":
                            handleArrayConnectible((ArrayConnectibleType) connectibleDto, setup);
                            break;
                        case "cluster":
                            handleClusterConnectible((ClusterConnectibleType) connectibleDto, setup);
                            break;
                        case "sub-group":
                            handleSubGroupConnectible((SubGroupConnectibleType) connectibleDto, setup);
                            break;
                        // Unknown element names are passed to handleGenericConnectible, which only
                        // logs, so such entries are dropped from the loaded setup.
                        default:
                            LOGGER.warn("Unknown connectible element type: {}", elementName);
                            handleGenericConnectible(connectibleDto, setup);
                            break;
                    }
                } catch (Exception e) {
                    // The catch is inside the loop, so one failing entry does not stop the
                    // remaining connectibles from loading.
                    LOGGER.error("Failed to create connectible from DTO: element={}, libraryId={}", 
                        elementName, connectibleDto.getLibraryId(), e);
                }
            }

            // Evaluate frame behaviour once after all connectibles are added.
            behaviourHandlingModelService.evaluateFramesBehaviour(setup);
        }
    }

    /**
     * Handle single-frame connectible from JAXB.
     */
    private void handleSingleFrameConnectible(ConnectibleType connectibleDto, SpeakerSetup setup) {
        try {
            // The factory receives both the owning setup's library ID and the frame's own library
            // ID from the DTO. The new frame is appended to the setup's connection list in file
            // order.
            LOGGER.debug("Creating SingleFrame connectible: libraryId={}", connectibleDto.getLibraryId());
            
            // The frame library ID comes from the DTO, not from the setup
            String frameLibId = connectibleDto.getLibraryId();
            
            // Create the SingleFrame using the frame library ID
            SingleFrame newFrame = soundSystemFactory.createExternalFrame(setup.getLibraryId(), frameLibId);
            
            // Add connectible to list
            setup.add(newFrame);
        } catch (Exception e) {
            LOGGER.error("Failed to create SingleFrame connectible: {}", connectibleDto.getLibraryId(), e);
        }
    }

    /**
     * Handle multi-frame connectible from JAXB.
     */
    private void handleMultiFrameConnectible(ConnectibleType connectibleDto, SpeakerSetup setup) {
        try {
            // The multi-frame is added to the setup before its sub-part is built. If the sub-part
            // fails, the multi-frame stays in the setup without one.
            LOGGER.debug("Creating MultiFrame connectible: libraryId={}", connectibleDto.getLibraryId());
            
            // The frame library ID comes from the DTO
            String frameLibId = connectibleDto.getLibraryId();
            
            // Create the multi-frame using the frame library ID  
            MultiFrame multiFrame = soundSystemFactory.createMultiFrame(setup.getLibraryId(), frameLibId);
            
            // Add to speaker setup
            setup.add(multiFrame);
            
            // Now handle the subPart (the SingleFrame component)
            if (connectibleDto instanceof MultiFrameConnectibleType) {
                // Only a MultiFrameConnectibleType carries a frame element. convertMultiFrame
                // writes at most the first sub-part, so a reloaded multi-frame has at most one
                // sub-part.
                MultiFrameConnectibleType multiFrameDto = (MultiFrameConnectibleType) connectibleDto;
                if (multiFrameDto.getFrame() != null) {
                    ConnectibleType frameDto = multiFrameDto.getFrame();
                    LOGGER.debug("Creating SingleFrame subPart for MultiFrame: libraryId={}", frameDto.getLibraryId());
                    
                    // Create the single frame part
                    SingleFrame subFrame = soundSystemFactory.createExternalFrame(setup.getLibraryId(), frameDto.getLibraryId());
                    
                    // Add the subPart to the multiFrame (not to setup)
                    multiFrame.addSubPart(subFrame);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create MultiFrame connectible: {}", connectibleDto.getLibraryId(), e);
        }
    }

    /**
     * Handle loudspeaker connectible from JAXB.
     * Restores inputConfigId to keep the loudspeaker settings.
     */
    private void handleLoudspeakerConnectible(ConnectibleType connectibleDto, SpeakerSetup setup) {
        try {
            // The DTO library ID is the loudspeaker's box type. The input config ID is passed on
            // even when null, whereas the sub-group path below skips a null value.
            LOGGER.debug("Creating Loudspeaker connectible: libraryId={}", connectibleDto.getLibraryId());
            
            // The box type ID comes from the DTO
            String boxTypeId = connectibleDto.getLibraryId();
            
            // Create the loudspeaker using factory with the box type ID
            Loudspeaker loudspeaker = soundSystemFactory.createLoudspeaker(setup.getLibraryId(), boxTypeId);
            
            // Restore inputConfigId to keep the selected loudspeaker settings
            loudspeaker.setInputConfigId(connectibleDto.getInputConfigId());
            
            // Add connectible
            setup.add(loudspeaker);
        } catch (Exception e) {
            LOGGER.error("Failed to create Loudspeaker connectible: {}", connectibleDto.getLibraryId(), e);
        }
    }

    /**
     * Handle array connectible from JAXB.
     */
    private void handleArrayConnectible(ArrayConnectibleType arrayDto, SpeakerSetup setup) {
        // The array is added to the setup first; its cabinets are then attached to the array, not
        // to the setup, in file order.
        try {
            // Create array connectible
            Array array = soundSystemFactory.createArray(arrayDto.getLibraryId());
            setup.add(array);
            
            // Handle cabinets
            if (arrayDto.getCabinets() != null && arrayDto.getCabinets().getCabinet() != null) {
                // handleCabinetConnectible catches its own errors, so a cabinet that fails is
                // skipped and the rest still load into the array.
                LOGGER.debug("Processing {} cabinets for Array", arrayDto.getCabinets().getCabinet().size());
                for (CabinetType cabinetDto : arrayDto.getCabinets().getCabinet()) {
                    handleCabinetConnectible(cabinetDto, array, setup);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create Array connectible: {}", arrayDto.getLibraryId(), e);
        }
    }

    /**
     * Handle cluster connectible from JAXB.
     */
    private void handleClusterConnectible(ClusterConnectibleType clusterDto, SpeakerSetup setup) {
        // Mirrors handleArrayConnectible: the cluster is added first, then its cabinets are
        // attached to it one by one.
        try {
            // Create cluster connectible
            Cluster cluster = soundSystemFactory.createCluster(clusterDto.getLibraryId());
            setup.add(cluster);
            
            // Handle cabinets
            if (clusterDto.getCabinets() != null && clusterDto.getCabinets().getCabinet() != null) {
                LOGGER.debug("Processing {} cabinets for Cluster", clusterDto.getCabinets().getCabinet().size());
                for (CabinetType cabinetDto : clusterDto.getCabinets().getCabinet()) {
                    handleCabinetConnectible(cabinetDto, cluster, setup);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create Cluster connectible: {}", clusterDto.getLibraryId(), e);
        }
    }

    /**
     * Handle cabinet connectible from JAXB.
     * Uses the cabinet box type ID, not the parent library ID.
     */
    private void handleCabinetConnectible(CabinetType cabinetDto, AbstractCompositeDevice<Cabinet> parent, SpeakerSetup setup) {
        try {
            // The cabinet is built from the setup's library ID and its own boxTypeId, which
            // convertCabinetToDto fills from the cabinet's library ID. Input config, tilt and HF
            // gain are restored before it is attached to the parent.
            Cabinet cabinet = soundSystemFactory.createCabinet(setup.getLibraryId(), cabinetDto.getBoxTypeId());
            cabinet.setInputConfigId(cabinetDto.getInputConfigId());
            cabinet.setTiltAngle(cabinetDto.getTiltAngle());
            cabinet.setHFGain(cabinetDto.getHfGain());
            
            parent.addSpeaker(cabinet);
        } catch (Exception e) {
            LOGGER.error("Failed to create Cabinet connectible: {}", cabinetDto.getBoxTypeId(), e);
        }
    }

    /**
     * Handle sub-group connectible from JAXB.
     */
    private void handleSubGroupConnectible(SubGroupConnectibleType subGroupDto, SpeakerSetup setup) {
        try {
            // Turn, gain and delay are set, and the sub-group is added to the setup before its
            // loudspeakers, so a failing loudspeaker leaves a sub-group holding only the earlier
            // ones.
            LOGGER.debug("Creating SubGroup connectible: libraryId={}", subGroupDto.getLibraryId());
            
            SubGroup subGroup = soundSystemFactory.createSubGroup(subGroupDto.getLibraryId());

            // Set properties from DTO
            subGroup.setTurn(subGroupDto.getTurn());
            subGroup.setGain(subGroupDto.getGain());
            subGroup.setDelay(subGroupDto.getDelay());
            
            setup.add(subGroup);
            
            // Handle loudspeakers within the sub-group
            if (subGroupDto.getSubs() != null) {
                ConnectiblesType subsDto = subGroupDto.getSubs();
                if (subsDto.getSingleFrameOrMultiFrameOrLoudspeaker() != null) {
                    LOGGER.debug("Processing {} loudspeakers for SubGroup", subsDto.getSingleFrameOrMultiFrameOrLoudspeaker().size());
                    for (JAXBElement<? extends ConnectibleType> connectibleElement : subsDto.getSingleFrameOrMultiFrameOrLoudspeaker()) {
                        ConnectibleType loudspeakerDto = connectibleElement.getValue();
                        
                        // Every entry under subs is built as a loudspeaker, whatever its element
                        // name; convertSubGroup only writes loudspeaker elements there.
                        Loudspeaker loudspeaker = soundSystemFactory.createLoudspeaker(setup.getLibraryId(), loudspeakerDto.getLibraryId());

                        // A missing input config ID leaves the value the factory set rather than
                        // overwriting it with null.
                        if (loudspeakerDto.getInputConfigId() != null) {
                            loudspeaker.setInputConfigId(loudspeakerDto.getInputConfigId());
                        }
                        
                        subGroup.addSpeaker(loudspeaker);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create SubGroup connectible: {}", subGroupDto.getLibraryId(), e);
        }
    }

    /**
     * Handle generic connectible as fallback; only logs it.
     */
    private void handleGenericConnectible(ConnectibleType connectibleDto, SpeakerSetup setup) {
        try {
            // Nothing is created or added, so the entry does not reach the setup; only its library
            // ID is logged.
            LOGGER.debug("Creating generic connectible: libraryId={}", connectibleDto.getLibraryId());
        } catch (Exception e) {
            LOGGER.error("Failed to create generic connectible: {}", connectibleDto.getLibraryId(), e);
        }
    }

    // ========== Sub-Arrays Conversion Methods ==========

    /**
     * Handle sub-array setup loading from XML.
     */
    private void handleSubArrays(SpeakerSetupType speakerDto, SpeakerSetup setup) {
        // Handle sub-array setup properties for this specific speaker
        if (setup instanceof SubArraySetup) {
            // Only setups created as SubArraySetup in speakerSetupToDomain receive pattern, beam,
            // shading, filter and preset fields.
            handleSubArraySetupProperties(speakerDto, (SubArraySetup) setup);
        }

        // Handle sub-arrays container
        if (speakerDto.getSubArrays() != null && speakerDto.getSubArrays().getSubArray() != null) {
            // Each sub-array entry has its own try, so a failing entry is logged and the remaining
            // entries are still processed.
            for (SubArrayType subArrayDto : speakerDto.getSubArrays().getSubArray()) {
                try {
                    // Create sub-array setup
                    SubArraySetup subArray = soundSystemFactory.createSubArraySetup(setup.getLibraryId());

                    // The delay is only logged, not applied
                    try {
                        // Reading the delay is only logged, so the value from the file has no
                        // effect on the setup.
                        LOGGER.debug("SubArray delay: {}", subArrayDto.getDelay());
                    } catch (Exception e) {
                        LOGGER.debug("Could not set delay on SubArray", e);
                    }

                    // Handle pattern
                    if (subArrayDto.getPattern() != null) {
                        handleSubArrayPattern(subArrayDto.getPattern(), subArray);
                    }

                    // Handle sub-array connectibles
                    if (subArrayDto.getConnectibles() != null) {
                        handleSubArrayConnectibles(subArrayDto.getConnectibles(), subArray);
                    }

                    // The created sub-array is not associated with the setup
                    LOGGER.debug("Created SubArray for speaker setup {} (association method TBD)", setup.getId());
                    LOGGER.debug("Created SubArray with delay={} for speaker {}", subArrayDto.getDelay(), setup.getId());
                } catch (Exception e) {
                    LOGGER.error("Failed to create sub-array from DTO for speaker {}", setup.getId(), e);
                }
            }
        }
    }

    /**
     * Handle SubArraySetup-specific properties for this speaker.
     */
    private void handleSubArraySetupProperties(SpeakerSetupType speakerDto, SubArraySetup subArraySetup) {
        // Each nullable field is applied only when present, so an absent element keeps the factory
        // default. An exception part-way leaves the fields before it applied.
        try {
            // Load pattern data
            if (speakerDto.getPattern() != null) {
                // convertPatternToDomain returns null for an unknown type or any error; the setup
                // then keeps its existing pattern.
                Pattern pattern = convertPatternToDomain(speakerDto.getPattern());
                if (pattern != null) {
                    subArraySetup.setPattern(pattern);
                }
            }

            // Load beam parameters
            if (speakerDto.getBeamWidth() != null) {
                subArraySetup.setBeamWidth(speakerDto.getBeamWidth());
            }
            if (speakerDto.getBeamDirection() != null) {
                subArraySetup.setBeamDirection(speakerDto.getBeamDirection());
            }
            // isSymmetrical returns a Boolean wrapper, so an absent attribute (null) can be told
            // apart from false and left alone.
            if (speakerDto.isSymmetrical() != null) {
                subArraySetup.setSymmetrical(speakerDto.isSymmetrical());
            }

            // Load shading and filter
            if (speakerDto.getShading() != null) {
                subArraySetup.setShading(speakerDto.getShading());
            }
            if (speakerDto.getLpfFreq() != null) {
                subArraySetup.setLpfFreq(speakerDto.getLpfFreq());
            }

            // Load beam dirty flag
            if (speakerDto.isBeamDirty() != null) {
                // The beam dirty flag is restored as saved; convertSubArrays writes it
                // unconditionally.
                subArraySetup.setBeamDirty(speakerDto.isBeamDirty());
            }

            // Load selected preset
            if (speakerDto.getSelectedPreset() != null) {
                subArraySetup.setSelectedPreset(speakerDto.getSelectedPreset());
            }

            LOGGER.debug("Loaded SubArraySetup properties for speaker {}", subArraySetup.getId());
        } catch (Exception e) {
            LOGGER.error("Failed to load SubArraySetup properties for speaker {}", subArraySetup.getId(), e);
        }
    }

    /**
     * Convert pattern from DTO to domain model (without speaker reference resolution).
     */
    private Pattern convertPatternToDomain(SubArrayPatternType patternDto) {
        // A null pattern type makes the enum switch throw NullPointerException, which the catch
        // below turns into a null result.
        try {
            SubArrayPattern pattern;

            // Create appropriate pattern type
            switch (patternDto.getPatternType()) {
                // Each pattern and each kernel item below is constructed with 0L; the loaded
                // objects do not reuse any ID from the file.
                case BROADSIDE_ROWS:
                    pattern = new BroadsideRowsPattern(0L);
                    break;
                case BROADSIDE_STACKS:
                    pattern = new BroadsideStacksPattern(0L);
                    break;
                case CASTELLATED:
                    pattern = new CastellatedPattern(0L);
                    break;
                // A type constant without a case is logged and returns null before any property is
                // set.
                default:
                    LOGGER.warn("Unknown pattern type: {}", patternDto.getPatternType());
                    return null;
            }

            // Set pattern properties
            if (patternDto.getPreset() != null) {
                // Preset and orientation are mapped by constant name; a name missing from the
                // domain enum throws in valueOf and the whole pattern becomes null.
                pattern.setPreset(PatternPreset.valueOf(patternDto.getPreset().name()));
            }
            // The gap is copied unconditionally; convertPatternToDto also always writes it.
            pattern.setGap(patternDto.getGap());

            // Set orientation
            if (patternDto.getOrientation() != null) {
                pattern.setOrientation(SubOrientation.valueOf(patternDto.getOrientation().name()));
            }

            // Load kernel items
            if (patternDto.getKernelItems() != null && patternDto.getKernelItems().getKernelItem() != null) {
                // Kernel items are appended in file order, which is the list order
                // convertPatternToDto wrote them in.
                for (KernelItemType kernelItemDto : patternDto.getKernelItems().getKernelItem()) {
                    KernelItem kernelItem = new KernelItem(0L);
                    kernelItem.setCardioid(kernelItemDto.isCardioid());
                    kernelItem.setLevel(kernelItemDto.getLevel());
                    kernelItem.setDelay(kernelItemDto.getDelay());
                    pattern.addKernelItem(kernelItem);
                }
            }

            return pattern;
        } catch (Exception e) {
            LOGGER.error("Failed to convert pattern from DTO", e);
            return null;
        }
    }

    /**
     * Handle sub-array pattern from XML.
     */
    private void handleSubArrayPattern(SubArrayPatternType patternDto, SubArraySetup subArray) {
        // A null pattern or a pattern without a type returns at once, before any logging.
        if (patternDto == null || patternDto.getPatternType() == null) {
            return;
        }
        
        try {
            // Only logs the pattern information
            LOGGER.debug("SubArray pattern type: {}", patternDto.getPatternType());
            
            if (patternDto.getKernelItems() != null && patternDto.getKernelItems().getKernelItem() != null) {
                LOGGER.debug("SubArray has {} kernel items", patternDto.getKernelItems().getKernelItem().size());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create sub-array pattern", e);
        }
    }

    /**
     * Handle sub-array connectibles from XML; only logs them.
     */
    private void handleSubArrayConnectibles(ConnectiblesType connectiblesDto, SubArraySetup subArray) {
        // A null container or list returns at once; otherwise each entry's library ID is only
        // logged.
        if (connectiblesDto == null || connectiblesDto.getSingleFrameOrMultiFrameOrLoudspeaker() == null) {
            return;
        }
        
        // Each entry has its own try, so a failing log call for one entry does not stop the
        // others.
        for (JAXBElement<? extends ConnectibleType> jaxbElement : connectiblesDto.getSingleFrameOrMultiFrameOrLoudspeaker()) {
            ConnectibleType connectibleDto = jaxbElement.getValue();
            
            try {
                LOGGER.debug("SubArray connectible: libraryId={}", connectibleDto.getLibraryId());
            } catch (Exception e) {
                LOGGER.error("Failed to create sub-array connectible", e);
            }
        }
    }

    // ========== Chart Data Model ==========

    /**
     * Convert ChartDataModelType DTO to ChartDataModel.
     */
    private ChartDataModel convertChartDataModelToDomain(ChartDataModelType chartDataModelDto) {
        // Always returns a model, possibly empty. An exception while merging leaves the groups
        // added before it in place.
        ChartDataModel chartDataModel = new ChartDataModel();
        
        try {
            // Convert complex data groups if present
            if (chartDataModelDto.getComplexDataGroups() != null) {
                // The parsed groups are merged with put, so a key already in the model's map is
                // replaced by the group from the file.
                Map<String, ComplexDataGroup<VoidChartDataExtraValue>> complexDataGroups = 
                    convertComplexDataGroupsToDomain(chartDataModelDto.getComplexDataGroups());
                
                // Add all parsed complex data groups to the chart data model
                for (Map.Entry<String, ComplexDataGroup<VoidChartDataExtraValue>> entry : complexDataGroups.entrySet()) {
                    chartDataModel.getComplexDataGroups().put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert ChartDataModel from DTO", e);
        }
        
        return chartDataModel;
    }

    /**
     * Convert complex data groups from DTO to domain model.
     * Parses comma-separated "x real imag" entries into ComplexDataGroup objects.
     */
    private Map<String, ComplexDataGroup<VoidChartDataExtraValue>> convertComplexDataGroupsToDomain(ComplexDataGroupsType complexDataGroupsDto) {
        // Returned even when the DTO is null or has no groups, so callers never receive null.
        Map<String, ComplexDataGroup<VoidChartDataExtraValue>> complexDataGroups = new HashMap<>();
        
        if (complexDataGroupsDto == null || complexDataGroupsDto.getGroup() == null) {
            return complexDataGroups;
        }
        
        for (ComplexDataGroupType groupDto : complexDataGroupsDto.getGroup()) {
            try {
                // mapKey becomes the key in the returned map; groupKey is passed into the
                // ComplexDataGroup itself.
                String mapKey = groupDto.getMapKey();
                String groupKey = groupDto.getGroupKey();

                // Parse complex data string format: "x real imag" separated by commas
                List<ComplexDataSet> complexData = new ArrayList<>();
                // Entries follow the save format written by convertComplexDataGroupsToDto. For
                // example, "100.00 0.50 -0.25, 200.00 1.00 0.00" yields two data sets: x=100 with
                // 0.5−0.25i, and x=200 with 1+0i.
                if (groupDto.getComplexData() != null && !groupDto.getComplexData().trim().isEmpty()) {
                    // Split by commas to get individual data sets
                    String[] dataSets = CoordinateParsingUtil.splitList(groupDto.getComplexData());

                    for (String dataSetStr : dataSets) {
                        // Split each data set into x, real, imag
                        String[] values = dataSetStr.trim().split("\\s+");
                        // An entry without exactly three values is logged and skipped; the group
                        // is still created from its other entries.
                        if (values.length == 3) {
                            try {
                                double x = CoordinateParsingUtil.parseDouble(values[0]);
                                double real = CoordinateParsingUtil.parseDouble(values[1]);
                                double imag = CoordinateParsingUtil.parseDouble(values[2]);

                                // Create complex number and data set
                                Complex complex = new Complex(real, imag);
                                ComplexDataSet dataSet = new ComplexDataSet(x, complex);
                                complexData.add(dataSet);
                            } catch (NumberFormatException e) {
                                LOGGER.warn("Failed to parse complex data values: {}", dataSetStr, e);
                            }
                        } else {
                            LOGGER.warn("Invalid complex data format (expected 3 values): {}", dataSetStr);
                        }
                    }
                }

                // Create ComplexDataGroup with parsed data
                ComplexDataGroup<VoidChartDataExtraValue> group = new ComplexDataGroup<>(
                        groupKey,
                        complexData,
                        groupDto.isEditable(),
                        groupDto.isTotal(),
                        null // transform object not stored in DTO
                );
                // Visibility is set after construction because the constructor used here takes
                // only the key, data, editable and total arguments plus the transform.
                group.setVisible(groupDto.isVisible());

                // A duplicate mapKey in the file keeps the later group, since put replaces the
                // earlier one.
                complexDataGroups.put(mapKey, group);
            } catch (Exception e) {
                LOGGER.error("Failed to convert ComplexDataGroup from DTO", e);
            }
        }

        return complexDataGroups;
    }

    /**
     * Parse Point3D from formatted string using CoordinateParsingUtil.
     */
    private Point3D parsePoint3D(String pointStr) {
        // CoordinateParsingUtil returns null when the string cannot be parsed; otherwise the first
        // three values become x, y and z.
        double[] coords = CoordinateParsingUtil.parseCoordinates(pointStr, "Point3D");
        if (coords == null) {
            return null;
        }
        return new Point3D(coords[0], coords[1], coords[2]);
    }

    /**
     * Convert D4SliceModel to slice current state file.
     */
    private void convertSliceModel(SpeakerSetup setup, SpeakerSetupType speakerDto) {
        // Save the persisted D4SliceModel to its current state file.
        D4SliceModel d4Model = setup.getPersistedD4SliceModel();

        // Without a persisted model, no slice state file is written and the DTO keeps no
        // curSliceFilePath.
        if (d4Model != null) {
            try {
                // The acoustic model is passed only when it has a base result; otherwise null is
                // passed, so an acoustic model without results is not handed to the serializer.
                Acoustic2DModel acoustic = (d4Model.getAcoustic2D() != null
                        && d4Model.getAcoustic2D().getBaseResult() != null)
                        ? d4Model.getAcoustic2D() : null;
                // The serializer returns the full temporary path. The setup keeps that path, while
                // getName() strips it to the file name for the DTO, so the temporary directory
                // never appears in the project XML.
                String path = d4SnapshotSerializer.saveCurrentStateToTempFile(d4Model, acoustic);
                setup.setCurSliceFilePath(path);
                speakerDto.setCurSliceFilePath(new File(path).getName());
                LOGGER.debug("Saved D4 current state file for speaker {}", setup.getId());
            } catch (Exception e) {
                LOGGER.error("Failed to save D4 current state for speaker {}", setup.getId(), e);
            }
        }

        // Save optimFilterContainerXml if present (skipped for mirror speakers)
        if (setup.getOptimFilterContainerXml() != null
                && !symmetryService.isMirror(setup)) {
            // Mirror setups and setups without filter XML write no filter file; for them the DTO
            // gets no curSliceFiltersFilePath, and the setup's existing path is left as it was.
            try {
                String path = d4SnapshotSerializer.saveOptimFilterCurrentToTempFile(
                        setup.getOptimFilterContainerXml(),
                        setup.getOptimSourceToFilterSetMap(),
                        setup.getElemGroupMap(),
                        setup.getSliceEqFIR());
                setup.setCurSliceFiltersFilePath(path);
                speakerDto.setCurSliceFiltersFilePath(new File(path).getName());
                LOGGER.debug("Saved optimFilterCurrent file for speaker {}", setup.getId());
            } catch (Exception e) {
                LOGGER.error("Failed to save optimFilterCurrent for speaker {}", setup.getId(), e);
            }
        }
    }

    // ========== Slice Snapshots ==========

    /**
     * Convert slice snapshots to XML.
     * Saves all snapshots, including D4 snapshots that have a
     * sliceSnapshotFilePath instead of ampStack content.
     */
    private void convertSliceSnapshots(SpeakerSetup setup, SpeakerSetupType speakerDto) {
        // A null or empty snapshot list writes no sliceSnapshots element at all.
        if (setup.getSliceSnapshots() != null && !setup.getSliceSnapshots().isEmpty()) {
            try {
                SliceSnapshotsType sliceSnapshotsDto = new SliceSnapshotsType();
                // Each loop pass adds exactly one snapshot, so the count is above zero whenever
                // the list was non-empty and the loop completed.
                int savedCount = 0;

                for (SliceSnapshot snapshot : setup.getSliceSnapshots()) {
                    SliceSnapshotType snapshotDto = new SliceSnapshotType();
                    snapshotDto.setName(snapshot.getName());
                    snapshotDto.setDescription(snapshot.getDescription());
                    // The type is mapped by name. A domain type without a DTO constant throws, and
                    // because the try encloses the loop, no snapshots are written for this setup.
                    snapshotDto.setSnapshotType(SliceSnapshotTypeEnum.valueOf(snapshot.getType().name()));

                    // Store file names only. Each reference is written only when its file
                    // exists on disk; missing files are dropped with a warning.
                    if (persistableSnapshotFile(snapshot.getAmpStackExportFilePath(), "ampStack", snapshot)) {
                        // getName() keeps only the last path component, for example
                        // /tmp/work/amp_1.xml becomes amp_1.xml. The reference is written only
                        // when persistableSnapshotFile confirmed the file exists.
                        snapshotDto.setAmpStackExportFilePath(new File(snapshot.getAmpStackExportFilePath()).getName());
                    }
                    if (persistableSnapshotFile(snapshot.getD3OptimExportFilePath(), "d3OptimExport", snapshot)) {
                        snapshotDto.setD3OptimExportFilePath(new File(snapshot.getD3OptimExportFilePath()).getName());
                    }
                    if (persistableSnapshotFile(snapshot.getSliceSnapshotFiltersFilePath(), "sliceSnapshotFilters", snapshot)) {
                        snapshotDto.setSliceSnapshotFiltersFilePath(new File(snapshot.getSliceSnapshotFiltersFilePath()).getName());
                    }

                    // Save D4 snapshot XML file path (D4-native snapshots)
                    boolean isD4Snapshot = snapshot.getSliceSnapshotFilePath() != null;
                    // A snapshot counts as D4 whenever its path is set, even if the file is
                    // missing and its name is dropped; its maps and setup fields are still
                    // skipped.
                    if (isD4Snapshot) {
                        if (persistableSnapshotFile(snapshot.getSliceSnapshotFilePath(), "sliceSnapshot", snapshot)) {
                            snapshotDto.setSliceSnapshotFilePath(
                                    new File(snapshot.getSliceSnapshotFilePath()).getName());
                        }
                    } else {
                        // Maps and setup fields are only persisted for non-D4 snapshots
                        if (snapshot.getOptimSourceToFilterSetMap() != null
                                && !snapshot.getOptimSourceToFilterSetMap().isEmpty()) {
                            // Empty lists are not written, so an empty list and a null list are
                            // saved the same way and both load back as unset.
                            StringListType filterMapDto = new StringListType();
                            filterMapDto.getItem().addAll(snapshot.getOptimSourceToFilterSetMap());
                            snapshotDto.setOptimSourceToFilterSetMap(filterMapDto);
                        }
                        if (snapshot.getElemGroupMap() != null
                                && !snapshot.getElemGroupMap().isEmpty()) {
                            IntegerListType elemGroupDto = new IntegerListType();
                            elemGroupDto.getItem().addAll(snapshot.getElemGroupMap());
                            snapshotDto.setElemGroupMap(elemGroupDto);
                        }

                        // Save setup state for viewport layout switching
                        if (snapshot.getSetupPosition() != null) {
                            snapshotDto.setSetupPosition(snapshot.getSetupPosition());
                        }
                        if (snapshot.getSetupRotation() != null) {
                            snapshotDto.setSetupRotation(snapshot.getSetupRotation());
                        }
                        if (snapshot.getSetupDeployment() != null) {
                            snapshotDto.setSetupDeployment(snapshot.getSetupDeployment());
                        }
                        if (snapshot.getSetupFrame() != null) {
                            snapshotDto.setSetupFrame(snapshot.getSetupFrame());
                        }
                        if (snapshot.getSetupSplayPinIndices() != null) {
                            snapshotDto.setSetupSplayPinIndices(snapshot.getSetupSplayPinIndices());
                        }
                        if (snapshot.getSetupSplayRolloff() != null) {
                            snapshotDto.setSetupSplayRolloff(snapshot.getSetupSplayRolloff());
                        }
                        if (snapshot.getSetupInputConfig() != null) {
                            snapshotDto.setSetupInputConfig(snapshot.getSetupInputConfig());
                        }
                        if (snapshot.getSetupBoxTypes() != null
                                && !snapshot.getSetupBoxTypes().isEmpty()) {
                            StringListType boxTypesDto = new StringListType();
                            boxTypesDto.getItem().addAll(snapshot.getSetupBoxTypes());
                            snapshotDto.setSetupBoxTypes(boxTypesDto);
                        }
                        if (snapshot.getSetupNumBoxes() != null
                                && !snapshot.getSetupNumBoxes().isEmpty()) {
                            IntegerListType numBoxesDto = new IntegerListType();
                            numBoxesDto.getItem().addAll(snapshot.getSetupNumBoxes());
                            snapshotDto.setSetupNumBoxes(numBoxesDto);
                        }
                        if (snapshot.getSetupLibraryId() != null) {
                            snapshotDto.setSetupLibraryId(snapshot.getSetupLibraryId());
                        }
                    }

                    sliceSnapshotsDto.getSnapshot().add(snapshotDto);
                    // Counted even when every file reference was dropped, so a snapshot with no
                    // files is still written with its name, type and description.
                    savedCount++;
                }

                // Only set sliceSnapshots element if we actually saved snapshots
                if (savedCount > 0) {
                    // Only when at least one snapshot was written does the DTO get the element;
                    // the empty container built above is otherwise discarded.
                    speakerDto.setSliceSnapshots(sliceSnapshotsDto);
                    LOGGER.debug("Converted {} slice snapshots for speaker {}", savedCount, setup.getId());
                }
            } catch (Exception e) {
                LOGGER.error("Failed to convert slice snapshots for speaker {}", setup.getId(), e);
            }
        }
    }

    /**
     * Whether a snapshot's file reference can be written to the project.
     *
     * <p>Returns {@code true} only when the path is non-blank and its file exists on disk.
     * A null or blank path is skipped silently; a missing file is dropped with a warning.
     *
     * @param path  the snapshot's in-memory file reference, may be null
     * @param field the snapshot field name, for log context
     * @param snapshot the owning snapshot, for log context
     */
    private static boolean persistableSnapshotFile(String path, String field, SliceSnapshot snapshot) {
        // Null and blank paths return false without logging, as most snapshots leave some of these
        // fields unset.
        if (path == null || path.isBlank()) {
            return false;
        }
        // Existence is checked at save time only; a file removed after saving still leaves its
        // name in the project.
        if (!new File(path).exists()) {
            LOGGER.warn("Snapshot '{}' {} file '{}' is missing on disk \u2014 dropping its reference rather "
                            + "than persisting a dangling path. Re-solve this snapshot to restore its data.",
                    snapshot.getName(), field, path);
            return false;
        }
        return true;
    }

    /**
     * Convert ChartDataModel to ChartDataModelType for XML serialization.
     */
    private ChartDataModelType convertChartDataModelToDto(ChartDataModel chartDataModel) {
        // Returns a DTO even when conversion fails, possibly without its groups element.
        ChartDataModelType chartDataModelDto = new ChartDataModelType();

        try {
            // Convert complex data groups if present
            if (chartDataModel.getComplexDataGroups() != null && !chartDataModel.getComplexDataGroups().isEmpty()) {
                ComplexDataGroupsType complexDataGroupsDto = convertComplexDataGroupsToDto(chartDataModel.getComplexDataGroups());
                chartDataModelDto.setComplexDataGroups(complexDataGroupsDto);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert ChartDataModel", e);
        }

        return chartDataModelDto;
    }

    /**
     * Convert complex data groups to DTO format with custom string serialization.
     * Complex data points are written with two decimal places.
     */
    private ComplexDataGroupsType convertComplexDataGroupsToDto(Map<String, ComplexDataGroup<VoidChartDataExtraValue>> complexDataGroups) {
        // Groups are written in the map's iteration order, and each group's mapKey is stored so
        // the map can be rebuilt on load.
        ComplexDataGroupsType complexDataGroupsDto = new ComplexDataGroupsType();

        try {
            for (Map.Entry<String, ComplexDataGroup<VoidChartDataExtraValue>> entry : complexDataGroups.entrySet()) {
                String mapKey = entry.getKey();
                ComplexDataGroup<VoidChartDataExtraValue> group = entry.getValue();

                ComplexDataGroupType groupDto = new ComplexDataGroupType();
                groupDto.setMapKey(mapKey);
                groupDto.setGroupKey(group.getGroupKey());
                groupDto.setVisible(group.isVisible());
                groupDto.setEditable(group.isEditable());
                groupDto.setTotal(group.isTotal());

                // Convert complex data to string format: "x real imag, x real imag, ..."
                // Uses Locale.ROOT for period as decimal separator regardless of system locale
                if (group.getComplexData() != null && !group.getComplexData().isEmpty()) {
                    // Each point is written with two decimals, so precision is lost on a round
                    // trip. For example, x=1000 with 0.123+0.456i is written "1000.00 0.12 0.46".
                    StringBuilder complexDataStr = new StringBuilder();
                    boolean first = true;

                    for (ComplexDataSet dataSet : group.getComplexData()) {
                        // The ", " separator goes before every entry except the first, producing
                        // the comma-separated list that the load side splits back into entries.
                        if (!first) {
                            complexDataStr.append(", ");
                        }

                        // Format: x real imag
                        complexDataStr.append(String.format(Locale.ROOT,
                            "%.2f %.2f %.2f",
                            dataSet.getX(),
                            dataSet.getY().getReal(),
                            dataSet.getY().getImaginary()
                        ));
                        first = false;
                    }

                    groupDto.setComplexData(complexDataStr.toString());
                } else {
                    // An empty or null data list is written as "", which the load side's
                    // trim().isEmpty() check turns back into an empty list.
                    groupDto.setComplexData("");
                }

                complexDataGroupsDto.getGroup().add(groupDto);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert ComplexDataGroups", e);
        }

        return complexDataGroupsDto;
    }

    /**
     * Format Point3D as an "X Y Z" string using CoordinateFormatUtil.
     */
    private String formatPoint3D(Point3D point) {
        // Produces the same "X Y Z" text that parsePoint3D reads back through
        // CoordinateParsingUtil.
        return CoordinateFormatUtil.formatCoordinates(point.getX(), point.getY(), point.getZ());
    }

    // ========== Connectibles Conversion Methods ==========

    /**
     * Convert connectibles to XML for all speaker types.
     */
    private void convertConnectibles(SpeakerSetup setup, SpeakerSetupType speakerDto) {
        // A null or empty connection list writes no connectibles element.
        if (setup.getConnectionList() == null || setup.getConnectionList().isEmpty()) {
            return;
        }

        try {
            ConnectiblesType connectiblesDto = new ConnectiblesType();

            // ObjectFactory creates the JAXB elements
            ObjectFactory factory = new ObjectFactory();

            // Connectibles that fail or have an unsupported type yield null and are skipped, so
            // the saved list can be shorter than the setup's.
            for (AbstractEntity connectible : setup.getConnectionList()) {
                JAXBElement<? extends ConnectibleType> jaxbElement = convertSingleConnectibleToJaxbElement(connectible, factory);
                if (jaxbElement != null) {
                    connectiblesDto.getSingleFrameOrMultiFrameOrLoudspeaker().add(jaxbElement);
                }
            }

            // If every entry failed, no connectibles element is written.
            if (!connectiblesDto.getSingleFrameOrMultiFrameOrLoudspeaker().isEmpty()) {
                speakerDto.setConnectibles(connectiblesDto);
                LOGGER.debug("Converted {} connectibles for speaker {}", 
                    connectiblesDto.getSingleFrameOrMultiFrameOrLoudspeaker().size(), setup.getId());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert connectibles for speaker {}", setup.getId(), e);
        }
    }

    /**
     * Convert a single AbstractEntity connectible to its corresponding JAXB element.
     */
    private JAXBElement<? extends ConnectibleType> convertSingleConnectibleToJaxbElement(AbstractEntity connectible, ObjectFactory factory) {
        try {
            // Each ObjectFactory method chosen here sets the element name (single-frame,
            // multi-frame, loudspeaker, array, cluster, sub-group) that handleConnectibles
            // switches on when loading.
            if (connectible instanceof SingleFrame) {
                ConnectibleType connectibleDto = new ConnectibleType();
                convertSingleFrame((SingleFrame) connectible, connectibleDto);
                return factory.createConnectiblesTypeSingleFrame(connectibleDto);
            } else if (connectible instanceof MultiFrame) {
                MultiFrameConnectibleType connectibleDto = new MultiFrameConnectibleType();
                convertMultiFrame((MultiFrame) connectible, connectibleDto);
                return factory.createConnectiblesTypeMultiFrame(connectibleDto);
            } else if (connectible instanceof Loudspeaker) {
                ConnectibleType connectibleDto = new ConnectibleType();
                connectibleDto.setLibraryId(((Loudspeaker) connectible).getLibraryId());
                connectibleDto.setInputConfigId(((Loudspeaker) connectible).getInputConfigId());
                return factory.createConnectiblesTypeLoudspeaker(connectibleDto);
            } else if (connectible instanceof Array) {
                ArrayConnectibleType arrayDto = new ArrayConnectibleType();
                convertArray((Array) connectible, arrayDto);
                return factory.createConnectiblesTypeArray(arrayDto);
            } else if (connectible instanceof Cluster) {
                ClusterConnectibleType clusterDto = new ClusterConnectibleType();
                convertCluster((Cluster) connectible, clusterDto);
                return factory.createConnectiblesTypeCluster(clusterDto);
            } else if (connectible instanceof SubGroup) {
                SubGroupConnectibleType subGroupDto = new SubGroupConnectibleType();
                convertSubGroup((SubGroup) connectible, subGroupDto);
                return factory.createConnectiblesTypeSubGroup(subGroupDto);
            } else {
                // Thrown only to reach the catch below, which logs the class and ID and returns
                // null, so the entry is skipped.
                throw new IllegalArgumentException("Unknown connectible type " + 
                    connectible.getClass().getSimpleName());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert connectible: {} {}", 
                connectible.getClass().getSimpleName(), connectible.getId(), e);
            return null;
        }
    }

    /**
     * Convert SingleFrame connectible to DTO (simplified - no IDs).
     */
    private ConnectibleType convertSingleFrame(SingleFrame frame, ConnectibleType connectibleDto) {
        // Only the library ID is saved; no entity ID is written, so loading creates new entities.
        connectibleDto.setLibraryId(frame.getLibraryId());
        LOGGER.debug("Converted SingleFrame: libraryId={}", frame.getLibraryId());
        return connectibleDto;
    }

    /**
     * Convert MultiFrame connectible to DTO (simplified - no IDs).
     */
    private MultiFrameConnectibleType convertMultiFrame(MultiFrame frame, MultiFrameConnectibleType connectibleDto) {
        // Only the frame's library ID and its first sub-part's library ID are saved;
        // handleMultiFrameConnectible rebuilds at most that one sub-part.
        connectibleDto.setLibraryId(frame.getLibraryId());
        
        // Handle subParts - only the first SingleFrame component is stored
        if (frame.getSubParts() != null && !frame.getSubParts().isEmpty()) {
            // Any sub-parts after the first are not written.
            SingleFrame subFrame = frame.getSubParts().get(0);
            
            // Create a ConnectibleType for the frame part
            ConnectibleType frameDto = new ConnectibleType();
            frameDto.setLibraryId(subFrame.getLibraryId());
            
            // Set the frame part in the DTO
            connectibleDto.setFrame(frameDto);
            
            LOGGER.debug("Converted MultiFrame subPart: libraryId={}", subFrame.getLibraryId());
        }
        
        LOGGER.debug("Converted MultiFrame: libraryId={}", frame.getLibraryId());
        return connectibleDto;
    }

    /**
     * Convert Array connectible to DTO (no IDs; cabinets with box type, tilt and HF gain).
     */
    private ArrayConnectibleType convertArray(Array array, ArrayConnectibleType arrayDto) {
        // Get the array's boxTypeId via CompositeWrapper
        try {
            // The array's box type is read through a CompositeWrapper. If that throws, the library
            // ID becomes "UNKNOWN", which handleArrayConnectible later passes to the factory
            // unchanged.
            CompositeWrapper wrapper = new CompositeWrapper(array);
            arrayDto.setLibraryId(wrapper.getBoxTypeId());
        } catch (Exception e) {
            LOGGER.debug("Could not get boxTypeId from Array", e);
            arrayDto.setLibraryId("UNKNOWN");
        }

        // Save cabinets metadata (tilt angles, HF gains)
        if (array.getSpeakers() != null && !array.getSpeakers().isEmpty()) {
            // Cabinets are written in list order, and handleArrayConnectible attaches them in the
            // same order. Cabinets whose conversion returns null are left out.
            CabinetsType cabinetsDto = new CabinetsType();
            for (Cabinet cabinet : array.getSpeakers()) {
                CabinetType cabinetDto = convertCabinetToDto(cabinet);
                if (cabinetDto != null) {
                    cabinetsDto.getCabinet().add(cabinetDto);
                }
            }
            arrayDto.setCabinets(cabinetsDto);
            LOGGER.debug("Converted Array with {} cabinets", cabinetsDto.getCabinet().size());
        }

        LOGGER.debug("Converted Array: libraryId={}", arrayDto.getLibraryId());
        return arrayDto;
    }

    /**
     * Convert Cluster connectible to DTO (no IDs; cabinets with box type, tilt and HF gain).
     */
    private ClusterConnectibleType convertCluster(Cluster cluster, ClusterConnectibleType clusterDto) {
        // Get the cluster's boxTypeId
        try {
            // The cluster's box type is read directly rather than through a wrapper; a failure
            // writes "UNKNOWN" in the same way as for arrays.
            clusterDto.setLibraryId(cluster.getBoxTypeId());
        } catch (Exception e) {
            LOGGER.debug("Could not get boxTypeId from Cluster", e);
            clusterDto.setLibraryId("UNKNOWN");
        }

        // Save cabinets metadata (tilt angles, HF gains)
        if (cluster.getSpeakers() != null && !cluster.getSpeakers().isEmpty()) {
            CabinetsType cabinetsDto = new CabinetsType();
            for (Cabinet cabinet : cluster.getSpeakers()) {
                CabinetType cabinetDto = convertCabinetToDto(cabinet);
                if (cabinetDto != null) {
                    cabinetsDto.getCabinet().add(cabinetDto);
                }
            }
            clusterDto.setCabinets(cabinetsDto);
            LOGGER.debug("Converted Cluster with {} cabinets", cabinetsDto.getCabinet().size());
        }

        LOGGER.debug("Converted Cluster: libraryId={}", clusterDto.getLibraryId());
        return clusterDto;
    }

    /**
     * Convert Cabinet to CabinetType DTO with proper metadata.
     */
    private CabinetType convertCabinetToDto(Cabinet cabinet) {
        try {
            CabinetType cabinetDto = new CabinetType();
            // The cabinet's library ID is stored as boxTypeId, which handleCabinetConnectible
            // passes to createCabinet.
            cabinetDto.setBoxTypeId(cabinet.getLibraryId());
            cabinetDto.setTiltAngle(cabinet.getTiltAngle());
            cabinetDto.setHfGain(cabinet.getHFGain());
            // A null input config ID is omitted, leaving the attribute absent in the file.
            if (cabinet.getInputConfigId() != null) {
                cabinetDto.setInputConfigId(cabinet.getInputConfigId());
            }
            return cabinetDto;
        } catch (Exception e) {
            LOGGER.error("Failed to convert Cabinet to DTO: {}", cabinet.getId(), e);
            return null;
        }
    }

    /**
     * Convert Cluster connectible to DTO.
     */
    private ConnectibleType convertCluster(Cluster cluster, ConnectibleType connectibleDto) {
        connectibleDto.setLibraryId("CLUSTER_ID");
        LOGGER.debug("Converted Cluster: libraryId={}", connectibleDto.getLibraryId());
        return connectibleDto;
    }

    /**
     * Convert SubGroup connectible to DTO.
     */
    private SubGroupConnectibleType convertSubGroup(SubGroup subGroup, SubGroupConnectibleType subGroupDto) {
        // The sub-group's box type is stored as its library ID, and createSubGroup receives it on
        // load.
        subGroupDto.setLibraryId(subGroup.getBoxTypeId());
        subGroupDto.setTurn(subGroup.getTurn());
        subGroupDto.setGain(subGroup.getGain());
        subGroupDto.setDelay(subGroup.getDelay());

        // Handle loudspeakers within the sub-group using ObjectFactory
        if (subGroup.getSpeakers() != null && !subGroup.getSpeakers().isEmpty()) {
            ConnectiblesType subsDto = new ConnectiblesType();

            // ObjectFactory creates the JAXB elements
            ObjectFactory factory = new ObjectFactory();

            // Every speaker is wrapped as a loudspeaker element, which matches the loader treating
            // every entry under subs as a loudspeaker.
            for (Loudspeaker loudspeaker : subGroup.getSpeakers()) {
                ConnectibleType loudspeakerDto = new ConnectibleType();
                loudspeakerDto.setLibraryId(loudspeaker.getLibraryId());
                if (loudspeaker.getInputConfigId() != null) {
                    loudspeakerDto.setInputConfigId(loudspeaker.getInputConfigId());
                }
                // Wrap in JAXBElement using factory method
                subsDto.getSingleFrameOrMultiFrameOrLoudspeaker().add(factory.createConnectiblesTypeLoudspeaker(loudspeakerDto));
            }

            subGroupDto.setSubs(subsDto);
            LOGGER.debug("Converted SubGroup with {} loudspeakers", subGroup.getSpeakers().size());
        }

        return subGroupDto;
    }

    // ========== Sub-Arrays Conversion Methods ==========

    /**
     * Convert sub-array properties; does nothing for non-sub-array speakers.
     */
    private void convertSubArrays(SpeakerSetup setup, SpeakerSetupType speakerDto) {
        // Only SubArraySetup has these properties
        if (!(setup instanceof SubArraySetup)) {
            return;
        }
        
        try {
            // From here on, any exception is logged and leaves the DTO with whatever sub-array
            // fields were already set.
            SubArraySetup subArraySetup = (SubArraySetup) setup;
            
            // Convert pattern
            if (subArraySetup.getPattern() != null) {
                SubArrayPatternType patternDto = convertPatternToDto(subArraySetup.getPattern());
                speakerDto.setPattern(patternDto);
            }
            
            // Array properties
            speakerDto.setBeamWidth(subArraySetup.getBeamWidth());
            // The beam, shading, filter and dirty fields are written unconditionally; the load
            // side checks each one for null before applying it.
            speakerDto.setBeamDirection(subArraySetup.getBeamDirection());
            speakerDto.setSymmetrical(subArraySetup.isSymmetrical());
            speakerDto.setShading(subArraySetup.getShading());
            speakerDto.setLpfFreq(subArraySetup.getLpfFreq());
            speakerDto.setBeamDirty(subArraySetup.isBeamDirty());
            
            // Selected preset
            if (subArraySetup.getSelectedPreset() != null) {
                speakerDto.setSelectedPreset(subArraySetup.getSelectedPreset());
            }
            
            LOGGER.debug("Converted SubArraySetup properties for speaker {}", setup.getId());
        } catch (Exception e) {
            LOGGER.error("Failed to convert SubArraySetup properties for speaker {}", setup.getId(), e);
        }
    }

    /**
     * Convert pattern to DTO.
     */
    private SubArrayPatternType convertPatternToDto(Pattern pattern) {
        SubArrayPatternType patternDto = new SubArrayPatternType();
        
        // Determine pattern type by class name
        String patternClassName = pattern.getClass().getSimpleName();
        // The type is chosen by the class's simple name, so a subclass of one of these patterns
        // has a different name and falls to the default.
        SubArrayPatternTypeEnum patternTypeEnum;
        switch (patternClassName) {
            case "BroadsideRowsPattern":
                patternTypeEnum = SubArrayPatternTypeEnum.BROADSIDE_ROWS;
                break;
            case "BroadsideStacksPattern":
                patternTypeEnum = SubArrayPatternTypeEnum.BROADSIDE_STACKS;
                break;
            case "CastellatedPattern":
                patternTypeEnum = SubArrayPatternTypeEnum.CASTELLATED;
                break;
            default:
                LOGGER.warn("Unknown pattern type: {}", patternClassName);
                // An unrecognised pattern is saved as BROADSIDE_STACKS, so it loads back as a
                // BroadsideStacksPattern.
                patternTypeEnum = SubArrayPatternTypeEnum.BROADSIDE_STACKS; // default
                break;
        }
        
        patternDto.setPatternType(patternTypeEnum);
        
        // Cast to SubArrayPattern to access common methods
        if (pattern instanceof SubArrayPattern) {
            // Patterns that are not a SubArrayPattern get only their type saved, with no preset,
            // gap, orientation or kernel items.
            SubArrayPattern abstractPattern = (SubArrayPattern) pattern;
            
            if (abstractPattern.getPreset() != null) {
                patternDto.setPreset(PatternPresetEnum.valueOf(abstractPattern.getPreset().name()));
            }
            patternDto.setGap(abstractPattern.getGap());

            // Set orientation
            if (abstractPattern.getOrientation() != null) {
                patternDto.setOrientation(SubOrientationEnum.valueOf(abstractPattern.getOrientation().name()));
            }

            // Convert kernel items
            KernelItemsType kernelItemsDto = new KernelItemsType();
            // Kernel items are written in list order; convertPatternToDomain appends them in the
            // same order.
            for (KernelItem kernelItem : abstractPattern.getKernelItems()) {
                KernelItemType kernelItemDto = new KernelItemType();
                kernelItemDto.setCardioid(kernelItem.isCardioid());
                kernelItemDto.setLevel(kernelItem.getLevel());
                kernelItemDto.setDelay(kernelItem.getDelay());
                kernelItemsDto.getKernelItem().add(kernelItemDto);
            }
            // The kernel items element is always set for a SubArrayPattern, even when it holds no
            // items.
            patternDto.setKernelItems(kernelItemsDto);
        }
        
        return patternDto;
    }

    /**
     * Convert TF matrix for the speaker setup.
     * Serializes TF matrix as space-separated string with newlines between rows.
     */
    private void convertTfMatrix(SpeakerSetup setup, SpeakerSetupType speakerDto) {
        try {
            // Skip tfMatrix conversion for non-D2 imported speakers
            if (!setup.hasSpeakerFlag(SpeakerFlag.IMPORTED_FROM_D2)) {
                // Only setups flagged IMPORTED_FROM_D2 keep their tfMatrix in the file; for any
                // other setup, a matrix held in memory is not saved.
                LOGGER.debug("Skipping tfMatrix conversion - speaker {} not imported from D2", setup.getId());
                return;
            }

            ComplexMatrix tfMatrix = setup.getTfMatrix();
            if (tfMatrix == null || tfMatrix.getReal() == null || tfMatrix.getImag() == null) {
                LOGGER.debug("No tfMatrix to convert for speaker {}", setup.getId());
                return;
            }

            float[][] real = tfMatrix.getReal();
            float[][] imag = tfMatrix.getImag();

            // The column count comes from the first row only. On load, any row with a different
            // number of values makes the whole matrix rejected.
            if (real.length == 0 || real[0].length == 0) {
                LOGGER.debug("Empty tfMatrix for speaker {}", setup.getId());
                return;
            }

            // Create DTO
            ComplexMatrixType complexMatrixDto = new ComplexMatrixType();
            complexMatrixDto.setRows(real.length);
            complexMatrixDto.setCols(real[0].length);

            // Serialize real part (space-separated with newlines between rows)
            StringBuilder realStr = new StringBuilder();
            for (int i = 0; i < real.length; i++) {
                for (int j = 0; j < real[i].length; j++) {
                    if (j > 0) realStr.append(" ");
                    // Locale.ROOT guarantees a period as the decimal separator, which the loader's
                    // parsing needs. "%.5f" keeps five decimals, for example 0.1234567f is written
                    // as "0.12346".
                    realStr.append(String.format(Locale.ROOT, "%.5f", real[i][j]));
                }
                // The newline goes between rows, not after the last one, so splitting on "\n"
                // yields exactly rows lines. A 2x2 matrix becomes "0.10000 0.20000\n0.30000
                // 0.40000".
                if (i < real.length - 1) realStr.append("\n");
            }
            complexMatrixDto.setReal(realStr.toString());

            // Serialize imaginary part (space-separated with newlines between rows)
            StringBuilder imagStr = new StringBuilder();
            for (int i = 0; i < imag.length; i++) {
                for (int j = 0; j < imag[i].length; j++) {
                    if (j > 0) imagStr.append(" ");
                    // The imaginary part is written with its own dimensions, while rows and cols
                    // come from the real part. The loader checks both parts against those same
                    // declared values.
                    imagStr.append(String.format(Locale.ROOT, "%.5f", imag[i][j]));
                }
                if (i < imag.length - 1) imagStr.append("\n");
            }
            complexMatrixDto.setImag(imagStr.toString());

            // Set on speaker
            speakerDto.setTfMatrix(complexMatrixDto);

            LOGGER.debug("Converted tfMatrix ({}x{}) for speaker {}", real.length, real[0].length, setup.getId());
        } catch (Exception e) {
            LOGGER.error("Failed to convert tfMatrix for speaker {}", setup.getId(), e);
        }
    }

    // ========== Input Settings Conversion Methods ==========

    /**
     * Convert domain InputSettings to XML InputSettingsType
     */
    public void convertInputSettings(SoundSystem soundSystem, SoundSystemType soundSystemDto) {
        // Any exception leaves soundSystemDto without an inputSettings element, because it is set
        // only after the groups are converted.
        try {
            InputSettings inputSettings = soundSystem.getInputSettings();
            InputSettingsType inputSettingsDto = new InputSettingsType();
            
            // Set basic input settings properties
            inputSettingsDto.setInputGain(inputSettings.getInputGain());
            inputSettingsDto.setSpectrumType(inputSettings.getSpectrumType());
            inputSettingsDto.setFreqStart(inputSettings.getFreqStart());
            inputSettingsDto.setFreqStop(inputSettings.getFreqStop());
            // The weighting is mapped by constant name; a domain value with no DTO counterpart is
            // saved as UNWEIGHTED.
            inputSettingsDto.setWeighting(convertWeighting(inputSettings.getWeighting()));
            
            LOGGER.debug("Converting InputSettings: inputGain={}, spectrumType={}, freqStart={}, freqStop={}, weighting={}", 
                inputSettings.getInputGain(), inputSettings.getSpectrumType(), 
                inputSettings.getFreqStart(), inputSettings.getFreqStop(), inputSettings.getWeighting().name());
            
            // Convert input groups
            convertInputGroups(inputSettings.getInputGroups(), inputSettingsDto);
            
            soundSystemDto.setInputSettings(inputSettingsDto);
            LOGGER.debug("Converted InputSettings with {} input groups", inputSettings.getInputGroups().size());
        } catch (Exception e) {
            LOGGER.error("Failed to convert input settings", e);
        }
    }

    /**
     * Convert input groups to InputGroupsType.
     */
    private void convertInputGroups(List<InputGroup> inputGroups, InputSettingsType inputSettingsDto) {
        // An empty group list writes no groups element.
        if (!inputGroups.isEmpty()) {
            InputGroupsType inputGroupsDto = new InputGroupsType();
            
            long idCounter = 1;
            for (InputGroup inputGroup : inputGroups) {
                try {
                    // Top-level groups are built here and nested ones in convertChildInputGroups
                    // with the same fields, so a field added to one must also be added to the
                    // other.
                    InputGroupType inputGroupDto = new InputGroupType();
                    inputGroupDto.setName(inputGroup.getName());
                    inputGroupDto.setInputGain(inputGroup.getInputGain());
                    inputGroupDto.setDelay(inputGroup.getDelay());
                    
                    // Convert child input groups
                    convertChildInputGroups(inputGroup.getInputGroups(), inputGroupDto);
                    
                    // Convert speaker setup references
                    convertSpeakerSetupReferences(inputGroup.getSpeakerSetups(), inputGroupDto);
                    
                    LOGGER.debug("Converting InputGroup: name={}, inputGain={}, delay={}, childGroups={}, speakerSetups={}", 
                        inputGroup.getName(), inputGroup.getInputGain(), inputGroup.getDelay(), 
                        inputGroup.getInputGroups().size(), inputGroup.getSpeakerSetups().size());
                    
                    inputGroupsDto.getInputGroup().add(inputGroupDto);
                } catch (Exception e) {
                    LOGGER.error("Failed to convert input group: {}", inputGroup.getName(), e);
                }
            }
            
            // If every group failed, no groups element is written.
            if (!inputGroupsDto.getInputGroup().isEmpty()) {
                inputSettingsDto.setGroups(inputGroupsDto);
            }
        }
    }
    
    /**
     * Convert speaker flags from domain model to DTO.
     */
    private void convertSpeakerFlags(SpeakerSetup setup, SpeakerSetupType speakerDto) {
        try {
            // The flags element is always written, even when it is empty, so a saved setup always
            // carries speakerFlags.
            SpeakerFlagsType flagsDto = new SpeakerFlagsType();
            
            if (setup.getSpeakerFlags() != null && !setup.getSpeakerFlags().isEmpty()) {
                for (SpeakerFlag flag : setup.getSpeakerFlags()) {
                    try {
                        // DTO flag values must equal the domain constant names; the load side maps
                        // them back with SpeakerFlag.valueOf(flagDto.value()). A flag without a
                        // DTO counterpart is logged and left out.
                        SpeakerFlagEnum flagEnum = SpeakerFlagEnum.fromValue(flag.name());
                        flagsDto.getFlag().add(flagEnum);
                    } catch (IllegalArgumentException e) {
                        LOGGER.warn("Unknown speaker flag: {} for speaker {}", flag.name(), setup.getId());
                    }
                }
            }
            
            speakerDto.setSpeakerFlags(flagsDto);
            LOGGER.debug("Converted {} speaker flags for speaker {}", flagsDto.getFlag().size(), setup.getId());
        } catch (Exception e) {
            LOGGER.error("Failed to convert speaker flags for speaker {}", setup.getId(), e);
        }
    }
    
    /**
     * Convert speaker flags from DTO to domain model.
     */
    private void convertSpeakerFlagsToDomain(SpeakerSetupType speakerDto, SpeakerSetup setup) {
        try {
            if (speakerDto.getSpeakerFlags() != null && speakerDto.getSpeakerFlags().getFlag() != null) {
                for (SpeakerFlagEnum flagDto : speakerDto.getSpeakerFlags().getFlag()) {
                    try {
                        // Flags are added to the setup's current collection rather than replacing
                        // it, so flags already set by the factory remain.
                        SpeakerFlag flag = SpeakerFlag.valueOf(flagDto.value());
                        setup.getSpeakerFlags().add(flag);
                    } catch (IllegalArgumentException e) {
                        LOGGER.warn("Unknown speaker flag: {} for speaker {}", flagDto.value(), setup.getName());
                    }
                }
                LOGGER.debug("Converted {} speaker flags for speaker {}", 
                    speakerDto.getSpeakerFlags().getFlag().size(), setup.getName());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert speaker flags for speaker {}", setup.getName(), e);
        }
    }
    
    /**
     * Convert deployment from domain model to DTO.
     */
    private void convertDeployment(SpeakerSetup setup, SpeakerSetupType speakerSetupDto) {
        // Only the deployment's library ID is saved. Sub-arrays write none, matching the loader,
        // which always uses the default sub-array deployment for them.
        try {
            // Sub-array speakers don't serialize deployment
            if (setup.getType() == SpeakerType.SUB_ARRAY) {
                return;
            }
            
            // Only set deployment ID - simple reference
            if (setup.getDeployment() != null) {
                // A null deployment writes no deploymentId, and on load createDeployment receives
                // null for it.
                speakerSetupDto.setDeploymentId(setup.getDeployment().getLibraryId());
                LOGGER.debug("Set deployment ID {} for speaker {}", setup.getDeployment().getLibraryId(), setup.getId());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to convert deployment for speaker {}", setup.getId(), e);
        }
    }

    // ========== Input Settings Conversion Methods (DTO -> Domain) ==========

    /**
     * Convert InputSettingsType to domain InputSettings and apply to SoundSystem
     */
    public void convertInputSettingsToDomain(InputSettingsType inputSettingsDto, SoundSystem soundSystem) {
        // A null DTO changes nothing, and the sound system keeps its current input settings.
        if (inputSettingsDto != null) {
            try {
                // Update the existing InputSettings of the SoundSystem
                InputSettings inputSettings = soundSystem.getInputSettings();
                
                // Set basic input settings properties
                inputSettings.setInputGain(inputSettingsDto.getInputGain());
                // The sound system's existing InputSettings object is updated in place rather than
                // replaced, so references to it held elsewhere see the loaded values.
                inputSettings.setSpectrumType(inputSettingsDto.getSpectrumType());
                inputSettings.setFreqStart(inputSettingsDto.getFreqStart());
                inputSettings.setFreqStop(inputSettingsDto.getFreqStop());
                // The weighting is mapped by constant name; a DTO value without a domain
                // counterpart becomes UNWEIGHTED.
                inputSettings.setWeighting(convertWeightingToDomain(inputSettingsDto.getWeighting()));
                
                LOGGER.debug("Converted InputSettings from DTO: inputGain={}, spectrumType={}, freqStart={}, freqStop={}, weighting={}", 
                    inputSettings.getInputGain(), inputSettings.getSpectrumType(), 
                    inputSettings.getFreqStart(), inputSettings.getFreqStop(), inputSettings.getWeighting().name());
                
                // Convert input groups
                convertInputGroupsToDomain(inputSettingsDto.getGroups(), inputSettings, soundSystem);
                
            } catch (Exception e) {
                LOGGER.error("Failed to convert input settings from DTO", e);
            }
        }
    }

    /**
     * Convert InputGroupsType to domain InputGroups and add to InputSettings
     */
    private void convertInputGroupsToDomain(InputGroupsType inputGroupsDto, InputSettings inputSettings, SoundSystem soundSystem) {
        // Groups are appended with addInputGroup; nothing here removes groups that are already
        // present.
        if (inputGroupsDto != null && inputGroupsDto.getInputGroup() != null) {
            for (InputGroupType inputGroupDto : inputGroupsDto.getInputGroup()) {
                try {
                    InputGroup inputGroup = convertInputGroupToDomain(inputGroupDto, soundSystem);
                    if (inputGroup != null) {
                        inputSettings.addInputGroup(inputGroup);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to convert input group from DTO: {}", inputGroupDto.getName(), e);
                }
            }
        }
    }

    /**
     * Convert individual InputGroupType to domain InputGroup
     */
    private InputGroup convertInputGroupToDomain(InputGroupType inputGroupDto, SoundSystem soundSystem) {
        try {
            // The group is built, its child groups are converted, and only then are its speaker
            // references resolved; a failure anywhere in it returns null and the group is left
            // out.
            InputGroup inputGroup = new InputGroup(inputGroupDto.getName());
            inputGroup.setInputGain(inputGroupDto.getInputGain());
            inputGroup.setDelay(inputGroupDto.getDelay());
            
            LOGGER.debug("Converting InputGroup from DTO: name={}, inputGain={}, delay={}", 
                inputGroup.getName(), inputGroup.getInputGain(), inputGroup.getDelay());
            
            // Convert nested input groups recursively
            convertChildInputGroupsToDomain(inputGroupDto.getInputGroups(), inputGroup, soundSystem);
            
            // Convert speaker setup references
            convertSpeakerSetupReferencesToDomain(inputGroupDto.getSpeakerSetupRefs(), inputGroup, soundSystem);
            
            // Child groups that failed to convert are missing here, but the group itself is still
            // returned.
            return inputGroup;
        } catch (Exception e) {
            LOGGER.error("Failed to create InputGroup from DTO: {}", inputGroupDto.getName(), e);
            return null;
        }
    }

    /**
     * Convert child input groups to domain InputGroups and add to parent InputGroup
     */
    private void convertChildInputGroupsToDomain(InputGroupsType childGroupsDto, InputGroup parentGroup, SoundSystem soundSystem) {
        // This method and convertInputGroupToDomain call each other, one level of recursion per
        // level of group nesting in the file.
        if (childGroupsDto != null && childGroupsDto.getInputGroup() != null) {
            for (InputGroupType childGroupDto : childGroupsDto.getInputGroup()) {
                try {
                    InputGroup childGroup = convertInputGroupToDomain(childGroupDto, soundSystem);
                    if (childGroup != null) {
                        parentGroup.addInputGroup(childGroup);
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to convert child input group from DTO: {}", childGroupDto.getName(), e);
                }
            }
        }
    }

    /**
     * Convert speaker setup references from DTO to domain InputGroup
     */
    private void convertSpeakerSetupReferencesToDomain(SpeakerSetupRefsType speakerRefsDto, InputGroup inputGroup, SoundSystem soundSystem) {
        if (speakerRefsDto != null && speakerRefsDto.getSpeakerSetupRef() != null) {
            // Each ID is matched against getId() of the setups currently in the sound system, not
            // through the speakerIdMap built by speakerSetupToDomain.
            for (Long speakerSetupId : speakerRefsDto.getSpeakerSetupRef()) {
                try {
                    // Find the corresponding SpeakerSetup in the SoundSystem
                    SpeakerSetup speakerSetup = findSpeakerSetupById(soundSystem, speakerSetupId);
                    // An unresolved reference is only logged, and the group keeps its other
                    // setups.
                    if (speakerSetup != null) {
                        inputGroup.addSpeakerSetup(speakerSetup);
                        LOGGER.debug("Associated speaker setup {} with input group {}", speakerSetupId, inputGroup.getName());
                    } else {
                        LOGGER.warn("Speaker setup with ID {} not found for input group {}", speakerSetupId, inputGroup.getName());
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to associate speaker setup {} with input group {}", speakerSetupId, inputGroup.getName(), e);
                }
            }
        }
    }

    /**
     * Find speaker setup by ID in the sound system
     */
    private SpeakerSetup findSpeakerSetupById(SoundSystem soundSystem, Long speakerSetupId) {
        // A linear scan that returns the first setup with a matching ID, or null when none
        // matches.
        for (SpeakerSetup speakerSetup : soundSystem.getSpeakerSetups()) {
            if (speakerSetup.getId() == speakerSetupId) {
                return speakerSetup;
            }
        }
        return null;
    }

    /**
     * Convert WeightingEnum to domain Weighting type
     */
    private Weighting convertWeightingToDomain(WeightingEnum weightingEnum) {
        try {
            // A WeightingEnum constant without a domain counterpart falls back to UNWEIGHTED
            // instead of failing the whole input settings.
            return Weighting.valueOf(weightingEnum.name());
        } catch (Exception e) {
            LOGGER.warn("Unknown weighting enum: {}, defaulting to UNWEIGHTED", weightingEnum.name());
            return Weighting.UNWEIGHTED;
        }
    }

    /**
     * Convert domain Weighting type to WeightingEnum for DTO.
     */
    private WeightingEnum convertWeighting(Weighting weighting) {
        try {
            // The mirror of convertWeightingToDomain, with the same UNWEIGHTED fallback.
            return WeightingEnum.valueOf(weighting.name());
        } catch (Exception e) {
            LOGGER.warn("Unknown weighting type: {}, defaulting to UNWEIGHTED", weighting.name());
            return WeightingEnum.UNWEIGHTED;
        }
    }

    /**
     * Convert child input groups to DTO.
     */
    private void convertChildInputGroups(List<InputGroup> childGroups, InputGroupType inputGroupDto) {
        if (!childGroups.isEmpty()) {
            try {
                // Recurses through convertChildInputGroups for each nested level, so the saved
                // tree has the same depth as the domain tree.
                InputGroupsType childGroupsDto = new InputGroupsType();
                for (InputGroup childGroup : childGroups) {
                    try {
                        InputGroupType childGroupDto = new InputGroupType();
                        childGroupDto.setName(childGroup.getName());
                        childGroupDto.setInputGain(childGroup.getInputGain());
                        childGroupDto.setDelay(childGroup.getDelay());
                        // Recursively handle nested groups and speaker references
                        convertChildInputGroups(childGroup.getInputGroups(), childGroupDto);
                        // Speaker references are saved as setup IDs, which the load side resolves
                        // with findSpeakerSetupById.
                        convertSpeakerSetupReferences(childGroup.getSpeakerSetups(), childGroupDto);
                        childGroupsDto.getInputGroup().add(childGroupDto);
                    } catch (Exception e) {
                        LOGGER.error("Failed to convert child input group: {}", childGroup.getName(), e);
                    }
                }
                // If every child failed, no nested groups element is written.
                if (!childGroupsDto.getInputGroup().isEmpty()) {
                    inputGroupDto.setInputGroups(childGroupsDto);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to convert child input groups", e);
            }
        }
    }

    /**
     * Convert speaker setup references to DTO.
     */
    private void convertSpeakerSetupReferences(List<SpeakerSetup> speakerSetups, InputGroupType inputGroupDto) {
        if (!speakerSetups.isEmpty()) {
            try {
                // One ID is added per setup in list order; the load side attaches the setups in
                // the same order.
                SpeakerSetupRefsType speakerRefsDto = new SpeakerSetupRefsType();
                for (SpeakerSetup speakerSetup : speakerSetups) {
                    try {
                        speakerRefsDto.getSpeakerSetupRef().add(speakerSetup.getId());
                    } catch (Exception e) {
                        LOGGER.error("Failed to convert speaker setup reference: {}", speakerSetup.getId(), e);
                    }
                }
                // An empty reference list writes no speakerSetupRefs element.
                if (!speakerRefsDto.getSpeakerSetupRef().isEmpty()) {
                    inputGroupDto.setSpeakerSetupRefs(speakerRefsDto);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to convert speaker setup references", e);
            }
        }
    }
}
