package com.evberen.d3.model.specific;

import com.evberen.common.speaker.library.xsd.speaker.AccConnectorType;
import com.evberen.common.speaker.library.xsd.speaker.PivotAngleType;
import com.evberen.common.utils.CollectionUtils;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.mechanics.MultiFrame;
import com.evberen.d3.model.project.soundsystem.mechanics.SingleFrame;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.model.utils.GeoMath;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.math3.linear.RealMatrix;

/**
 * Arranges the parts of the torus hoist frame relative to the cabinets they are attached to.
 */
public class TorusHrigFrame implements FrameUsageBehaviour {

    @Inject
    private DeviceLibraryService deviceLibraryService;

    @Override
    public Integer evaluateFrameParts(final MultiFrame multiFrame, final Integer connectedCabinetsCount) {
        // A null count is handled like a small array, so a single frame part is used.
        if ((connectedCabinetsCount != null) && (connectedCabinetsCount > 3)) {
            // More than 3 cabinets: 2 frame parts
            return 2;
        } else {
            // 1 frame must get by
            return 1;
        }
    }

    /**
     * Places the frame parts correctly for the cabinets of this setup.
     */
    @Override
    public void arrangeFrame(final MultiFrame multiFrame, final SpeakerSetup setup) {
        final SpeakerSetupWrapper setupWrapper = new SpeakerSetupWrapper(setup);

        // Evaluate how many cabinets belong to each frame part
        final double myCabinetCount = (double) setupWrapper.getSpeakerFlatList().size() / multiFrame.getSubParts().size();

        int cabinetIndex;
        int pivotIndex;

        // Three cabinets per part (including split counts such as 2.5) attach to the middle
        // cabinet; any other count attaches to the first one.
        if (Math.ceil(myCabinetCount) == 3) {
            // This is the center cabinet
            cabinetIndex = 1;
        } else {
            // Arrangement with 2 cabinets per frame
            cabinetIndex = 0;
        }
        // Exactly 2 cabinets per frame part use the second pivot
        if (myCabinetCount == 2) {
            pivotIndex = 2;
        } else {
            pivotIndex = 1;
        }

        // Prepare for the transformation to absolute coordinates
        final RealMatrix setupMatrix = GeoMath.createSpeakerSetupMatrix(setup).multiply(GeoMath.createInitialMatrix());

        // Process:
        // - take the initial matrix of the model
        // - rotate it into cabinet/pivot position based on pivot index
        // - rotate some more if a spread angle is provided
        // - move the cabinet to the pivot position

        // Get all frame parts
        final List<SingleFrame> subParts = multiFrame.getSubParts();
        // Part i attaches to cabinet cabinetIndex + floor(count) * i; for example 6 cabinets over
        // 2 parts attach to cabinets 1 and 4.
        for (int i = 0; i < subParts.size(); i++) {
            final SingleFrame frame = subParts.get(i);

            // Index of the cabinet this frame part is attached to
            final int indexInArray = cabinetIndex + (int) Math.floor(myCabinetCount) * i;

            // The index must stay below the flat-list size, otherwise get throws.
            final Connectable target = setupWrapper.getSpeakerFlatList().get(indexInArray);

            // Get the pivot position from the library
            final Point pivot = deviceLibraryService.getAccPivot(setup.getLibraryId(), target.getLibraryId(), pivotIndex);

            RealMatrix frameMatrix = null;

            // This matrix will translate the frame part into the right (rotated) position:
            // - rotate it (-90.0, 0.0, 0.0)
            // - move it to the pivot position
            // - offset it by the position of the target cabinet

            if (pivotIndex == 1) {
                // No spread angle
                // Order (from back to front): Rotate, translate and translate
                frameMatrix = GeoMath.createRotation(-90.0, 0.0, 0.0)
                        .multiply(GeoMath.createTranslate(pivot.getX(), pivot.getY(), pivot.getZ()))
                        .multiply(target.getRelativePositionMatrix());
            } else {
                // Add spread angle to the frame
                final AccConnectorType accConnector = deviceLibraryService.findAccConnector(setup.getLibraryId(), multiFrame.getLibraryId(), target.getLibraryId());
                // The spread angle is taken from the first pivot-angle entry (its last real
                // value). Without connector data the frame falls back to the plain -90 rotation.
                if ((accConnector != null) && (accConnector.getPivotAngles() != null) && (!accConnector.getPivotAngles().getPivotAngle().isEmpty())) {
                    final PivotAngleType pivotAngleType = CollectionUtils.getFirstItem(accConnector.getPivotAngles().getPivotAngle());
                    // Only rotate if there is some value provided
                    final double spreadAngle =  CollectionUtils.getLastItem(pivotAngleType.getReal());
                    frameMatrix = GeoMath.createRotation(-90.0, spreadAngle, 0.0)
                            .multiply(GeoMath.createTranslate(pivot.getX(), pivot.getY(), pivot.getZ()))
                            .multiply(target.getRelativePositionMatrix());
                } else {
                    // No angle
                    frameMatrix = GeoMath.createRotation(-90.0, 0.0, 0.0)
                            .multiply(GeoMath.createTranslate(pivot.getX(), pivot.getY(), pivot.getZ()))
                            .multiply(target.getRelativePositionMatrix());
                }
            }

            // Move to its position in the soundsystem
            final RealMatrix absolutePosition = frameMatrix.multiply(setupMatrix);

            frame.setAbsolutePositionMatrix(absolutePosition);
            frame.setRelativePositionMatrix(frameMatrix);
        }
    }
}
