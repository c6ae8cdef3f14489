/*
 * Loads a user-chosen D2 file and applies its single slice's array settings to the selected
 * speaker setup. performAction checks the selection, the file choice and the slice count, showing
 * a dialog and stopping on each problem. importD2Slice then maps the first box type to a library
 * device and, when that device differs, replaces the setup while keeping its name, position, turn
 * and symmetry plane. After that it sets tilt, box count and per-box angles. Any transfer-function
 * matrix is copied to every speaker in the setup's symmetry group, and the setup ends up selected.
 */
package com.evberen.d3.ui.base.actions.d2;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.D2SliceFileUnreadableException;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Array;
import com.evberen.d3.core.optcore.resultstores.d2slice.D2Slice;
import com.evberen.d3.core.services.model.soundsystem.SoundSystemService;
import com.evberen.d3.core.services.model.soundsystem.SymmetryService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Array;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryGroup;
import com.evberen.d3.model.project.soundsystem.symmetry.SymmetryPlane;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.actions.base.AbstractD3Action;
import com.evberen.d3.ui.base.services.SelectionUIService;
import com.evberen.d3.ui.base.services.StatusBarUIService;
import com.evberen.d3.ui.base.services.speakersetup.ArraySetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.base.SpeakerSetupUIService;
import com.evberen.d3.ui.base.services.speakersetup.utils.SpeakerUIServiceFactory;
import com.evberen.d3.ui.base.services.utils.DialogFactoryService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Import D2 array settings into the selected array.
 */
public class D2ArrayImportAction extends AbstractD3Action {

  private static final Logger LOGGER = LoggerFactory.getLogger(D2ArrayImportAction.class);

  @Inject
  private SelectionUIService selectionService;

  @Inject
  private DialogFactoryService dialogService;

  @Inject
  private OptCoreService optCoreService;

  @Inject
  private DeviceLibraryService deviceLibraryService;

  @Inject
  private SymmetryService symmetryService;

  @Inject
  private SoundSystemService soundSystemService;

  @Inject
  private SpeakerUIServiceFactory speakerServiceFactory;

  @Inject
  private ArraySetupUIService arraySetupService;

  @Inject
  private StatusBarUIService statusBarUIService;

  public D2ArrayImportAction() {
    super("ImportD2ArraySettings");
  }

  @Override
  public void configure() {
    super.configure();
    setSplInvalidAction(true);
  }

  @Override
  public void performAction() {
    // A selection that is not a SpeakerSetup is treated as no selection.
    Object selected = selectionService.getSelectedModelObject();
    SpeakerSetup setup = selected instanceof SpeakerSetup ? (SpeakerSetup) selected : null;

    if (setup == null) {
      dialogService.showInfoDialog("D2 Import", "Please select an array.");
      return;
    }

    // The suggested name is the setup name plus the D2 extension, so a setup named "Main" is
    // offered as "Main." followed by that extension.
    String fileName = String.format("%s.%s", setup.getName(), PersistenceFormat.D2.getFileExtension());
    File file = dialogFactoryService.showLoadFileChooseDialog(PersistenceFormat.D2, fileName);

    // A null file ends the action without any message.
    if (file == null) {
      return;
    }

    statusBarUIService.publishMessage("Importing D2 file...");

    // Assigned only inside the try block; every path that would leave it null returns before the
    // import step.
    D2Slice slice = null;

    try {
      List<D2Slice> slices = optCoreService.loadD2Slices(file.getAbsolutePath());

      // Exactly one slice is accepted; zero slices or several slices each give a warning and leave
      // the model unchanged.
      if (slices.isEmpty()) {
        dialogFactoryService.showWarningDialog("D2 file: no slice found.");
        return;
      }

      if (slices.size() != 1) {
        dialogFactoryService.showWarningDialog("D2 file: more than 1 slice found.");
        return;
      }

      slice = slices.get(0);
    } catch (D2SliceFileUnreadableException e) {
      dialogFactoryService.showErrorDialog("D2 Import", "Error reading D2 file.\n\n" + e.getMessage());
      LOGGER.warn(e.getMessage());
      return;
    } catch (OptCoreException e) {
      dialogFactoryService.showErrorDialog("D2 Import", "Error reading D2 file.");
      LOGGER.warn(e.getMessage(), e);
      return;
    }

    // Any Throwable from the import is logged, reported in the status bar and shown in an
    // exception dialog; model changes made before the failure are not undone here.
    try {
      importD2Slice(setup, slice);
      statusBarUIService.publishMessageWithTimeout("D2 Import Successful.");
    } catch (Throwable t) {
      LOGGER.error("D2 Import Failed.", t);
      statusBarUIService.publishMessageWithTimeout("D2 Import Failed.");
      dialogFactoryService.showExceptionDialog(t);
    }
  }

  private void importD2Slice(SpeakerSetup setup, D2Slice slice) {
    D2Array array = slice.getD2Array();

    // A slice with no array data ends the import silently, and performAction then still publishes
    // the success message.
    if (array == null) {
      return;
    }

    // get cabinet types
    int[] boxTypes = array.getBoxTypeId();
    // Only the first entry picks the device; the array's length later becomes the box count, so a
    // four-entry array gives four boxes of that device.
    int d2BoxTypeId = boxTypes[0];

    // make sure D2 id is valid
    String importedSpeakerId = deviceLibraryService.findD2LibraryIdMap(d2BoxTypeId);

    // An unmapped D2 id, or a mapped device that is not an array type, stops the import with a
    // warning before the model is changed.
    if (importedSpeakerId == null) {
      dialogFactoryService.showWarningDialog("Invalid D2 id '" + d2BoxTypeId + "'");
      return;
    }

    if (!deviceLibraryService.isArrayType(importedSpeakerId)) {
      dialogFactoryService.showWarningDialog("Invalid D2 id '" + importedSpeakerId + "'");
      return;
    }

    // if speaker is different from existing one:
    // 1. remove existing one
    // 2. add new cabinet
    // 3. relocate cabinet
    // 4. turn cabinet
    // 5. assign new cabinet to existing symmetry
    String speakerName = setup.getName();

    // When the library id already matches, replacement is skipped and the existing setup is
    // updated in place.
    if (!setup.getLibraryId().equals(importedSpeakerId)) {
      // Position, turn and symmetry plane are read before the old setup is removed, because
      // afterwards only the new setup can be queried.
      Point position = setup.getPosition();
      double turn = setup.getTurn();
      SymmetryGroup symmetryGroup = symmetryService.findSymmetryBySpeaker(setup);
      SymmetryPlane symmetryPlane = null;

      if (symmetryGroup != null) {
        symmetryPlane = symmetryGroup.getSymmetryPlane();
      }

      SpeakerSetupUIService setupUIService = speakerServiceFactory.create(setup.getType());
      setupUIService.removeWithLinked(setup);

      // From here the local setup refers to the new device, so tilt, boxes, matrix and the final
      // selection all apply to it.
      setup = soundSystemService.addSpeakerSetup(importedSpeakerId);
      setup.setName(speakerName);
      arraySetupService.relocate(setup, position);
      arraySetupService.turn(setup, turn);

      if (symmetryPlane != null) {
        symmetryService.assignSpeaker(symmetryPlane, setup);
      }
    }

    // set array tilt
    arraySetupService.tilt(setup, array.getAngleY());

    // set cabinets count
    int boxCount = boxTypes.length;
    // The new count is the number of box-type entries, all created under the setup's library id.
    arraySetupService.changeBoxesCount(setup, setup.getLibraryId(), boxCount);

    // set cabinets angle
    SpeakerSetupWrapper wrapper = new SpeakerSetupWrapper(setup);
    // The composite is looked up after the count change, and pin position i is applied to speaker
    // i of its list.
    Array arrayByBoxType = (Array) wrapper.findCompositeByBoxType(setup.getLibraryId());

    for (int i = 0; i < array.getPinPositions().length; i++) {
      int pinPosition = array.getPinPositions()[i];
      Cabinet cabinet = arrayByBoxType.getSpeakers().get(i);
      arraySetupService.changeBoxAngle(setup, cabinet, pinPosition);
    }

    // copy TF to linked speakers
    SymmetryGroup symmetryGroup = symmetryService.findSymmetryBySpeaker(setup);
    // The group is looked up again because the setup may have been recreated and reassigned above;
    // a setup with no group gets the matrix alone.
    List<SpeakerSetup> setups = new ArrayList<>();

    if (symmetryGroup != null) {
      setups.addAll(symmetryGroup.getRelatedSpeakerList());
    } else {
      setups.add(setup);
    }

    // The matrix is applied only when both the real and imaginary parts exist; one ComplexMatrix
    // instance is shared by all the setups, and each is also marked TF-ready and initialised.
    if (array.getTfMatrixReal() != null && array.getTfMatrixImag() != null) {
      ComplexMatrix tfMatrix = new ComplexMatrix(array.getTfMatrixReal(), array.getTfMatrixImag());

      for (SpeakerSetup s : setups) {
        s.setTfMatrix(tfMatrix);
        s.setTFReady(true);
        s.setInitialised(true);
      }
    }

    // Selecting last makes the selection point at the replacement setup when one was created.
    selectionUIService.select(setup);
  }

}
