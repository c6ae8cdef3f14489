/*
 * Shows a modal dialog for managing the camera presets held in the UI model: a list of presets, an
 * Add/Remove/Edit button bar and a properties panel with a projection selector. Selecting a preset
 * pushes it to the main viewer and the panel. A single invalidation listener on the main viewer
 * model's rotation, translation, rotation centre and projection either copies the live view into
 * the selected preset (Edit on) or drops the selection (Edit off). The disableUiListeners flag
 * stops the dialog's own viewer updates from feeding back into that listener. The listener is
 * registered in the constructor and removed when the dialog hides.
 */
package com.evberen.d3.ui.base.components.dialogs.camera;

import com.google.inject.Injector;
import com.evberen.common.javafx.components.HeaderPane;
import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.d3.ui.base.components.dialogs.base.AbstractD3Dialog;
import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.CameraPresetService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import javax.inject.Inject;
import javax.inject.Named;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

public class CameraToolDialog extends AbstractD3Dialog<Void> {

	private UIModel uiModel;
	private ControlsFactoryUIService controlsFactory;
	private CameraPresetService cameraPresetService;
	private ListView<CameraPreset> cameraListView;
	private ComboBox<ViewerModel.Projection> projectionCombo;
	/**
	 * Set only while a selection change is being applied, so the viewer changes it causes are
	 * ignored by mainViewerModelListener instead of overwriting the preset or clearing the
	 * selection.
	 */
	private boolean disableUiListeners;

	/**
	 * Created in createButtonBar and read by the projection combo binding and by the viewer
	 * listener, so it must exist before createPropertiesPanel runs.
	 */
	private ToggleButton editButton;

	@Inject
	public CameraToolDialog(@Named("primaryStage") Stage stage, Injector injector, UIModel uiModel) throws Exception {
		super(stage, "com/martinaudio/d3/ui/base/components/dialogs/camera/CameraToolDialog",
				"com/evberen/d3/ui/base/components/dialogs/camera/CameraToolDialog.css");
		this.uiModel = uiModel;
		this.controlsFactory = injector.getInstance(ControlsFactoryUIService.class);
		this.cameraPresetService = injector.getInstance(CameraPresetService.class);
		setTitle(getBundle().getString("CameraToolDialog.title.text"));
		initStyle(StageStyle.DECORATED);
		initModality(Modality.APPLICATION_MODAL);
		setResizable(true);

	     // register the buttons on the dialog pane
		getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

		// add the content to the dialog panes
		Pane content = createContent();
		getDialogPane().setContent(content);
		getDialogPane().setPadding(new Insets(0));

		// register change listener on the main viewer model
		uiModel.getMainViewerModel().getHorViewingRotate().angleProperty().addListener(mainViewerModelListener);
		uiModel.getMainViewerModel().getVerViewingRotate().angleProperty().addListener(mainViewerModelListener);
		uiModel.getMainViewerModel().getViewingTranslate().xProperty().addListener(mainViewerModelListener);
		uiModel.getMainViewerModel().getViewingTranslate().yProperty().addListener(mainViewerModelListener);
		uiModel.getMainViewerModel().getViewingTranslate().zProperty().addListener(mainViewerModelListener);
		uiModel.getMainViewerModel().rotationCenterProperty().addListener(mainViewerModelListener);
		uiModel.getMainViewerModel().projectionProperty().addListener(mainViewerModelListener);

		// Hiding detaches the listener, so later viewer changes no longer touch this dialog or its
		// selected preset.
		setOnHiding(de -> dispose());
	}

	private void dispose() {
		uiModel.getMainViewerModel().getHorViewingRotate().angleProperty().removeListener(mainViewerModelListener);
		uiModel.getMainViewerModel().getVerViewingRotate().angleProperty().removeListener(mainViewerModelListener);
		uiModel.getMainViewerModel().getViewingTranslate().xProperty().removeListener(mainViewerModelListener);
		uiModel.getMainViewerModel().getViewingTranslate().yProperty().removeListener(mainViewerModelListener);
		uiModel.getMainViewerModel().getViewingTranslate().zProperty().removeListener(mainViewerModelListener);
		uiModel.getMainViewerModel().rotationCenterProperty().removeListener(mainViewerModelListener);
		uiModel.getMainViewerModel().projectionProperty().removeListener(mainViewerModelListener);
	}

	@Override
	protected DialogPane createDialogPane() {
		// Returning null from createButtonBar leaves the pane with no visible button row; the
		// Add/Remove/Edit bar is built by hand instead.
		DialogPane dialogPane = new DialogPane() {
			@Override
			protected Node createButtonBar() {
				return null;
			}
		};
		return dialogPane;
	}

	private Pane createContent() {
		// Two columns wrapping after the second cell: the list sits top left, the properties panel
		// spans two rows on the right, and the button bar wraps under the list.
		MigPane layout = new MigPane(new LC().wrapAfter(2),
				new AC().align("center", 0).fill().grow(),
				new AC());

		// Order matters: the properties panel binds to cameraListView and editButton, so both the
		// list and the button bar must be built first or those bindings would hit null fields.
		ListView<CameraPreset> listView = createCameraListView();
		MigPane buttonBar = createButtonBar();
		HeaderPane propertiesPane = createPropertiesPanel();

		layout.add(listView)
			.add(propertiesPane, "spany 2, growy")
			.add(buttonBar);

		return layout;
	}

	private ListView<CameraPreset> createCameraListView() {
		// The list view works directly on the model's preset list, so adds and removes through
		// uiModel show up here without extra wiring.
		cameraListView = new ListView<CameraPreset>(uiModel.getCameraPresets());

		cameraListView.setEditable(true);

		// define the cell factory
		cameraListView.setCellFactory(listView -> {
            TextFieldListCell<CameraPreset> cell = new TextFieldListCell<>();

            cell.setConverter(new StringConverter<CameraPreset>() {

                @Override
                public String toString(CameraPreset camera) {
                	if(camera != null) {
                		return camera.getName();
                	}
					return "";
                }

                @Override
                public CameraPreset fromString(String string) {
    				// Editing renames the existing preset in place (trimmed) and returns the same
    				// object, so no new preset is created; with no item in the cell nothing is
    				// changed and null comes back.
    				CameraPreset camera = cell.getItem();
                	if(camera != null) {
                		camera.setName(string.trim());
                	}
                	return camera;
                }
            });

            return cell;
        });

		// register listener
		cameraListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newSel) -> {
			// A null selection (after clearSelection or removing the selected preset) is ignored,
			// leaving the viewer where it is.
			if (newSel != null) {
				try {
					disableUiListeners = true;
					updatePropertyPanelToCamera(newSel);
					updateMainViewerToCamera(newSel);
				} finally {
					disableUiListeners = false;
				}

			}
		});

		return cameraListView;
	}

	private HeaderPane createPropertiesPanel() {
		HeaderPane pane = new HeaderPane("Camera Properties");
		pane.getStyleClass().add("properties");

		MigPane layout = new MigPane(new LC().insets("10").gridGapY(String.valueOf(11.0d)).wrapAfter(2));
		layout.setRowConstraints(new AC().align("center"));
		pane.setContent(layout);

		// The properties are hidden whenever nothing is selected, so the combo is never shown for
		// an absent preset.
		layout.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> cameraListView.getSelectionModel().getSelectedItem() != null,
				cameraListView.getSelectionModel().selectedItemProperty()));

		// projection
	    projectionCombo = new ComboBox<>(FXCollections.observableArrayList(ViewerModel.Projection.values()));
	    // The projection can only be changed while Edit is toggled on.
	    projectionCombo.disableProperty().bind(Bindings.not(editButton.selectedProperty()));
	    projectionCombo.setOnAction(ae -> {
	    	CameraPreset selCamera = cameraListView.getSelectionModel().getSelectedItem();
			if (selCamera != null) {
				selCamera.setProjection(projectionCombo.getValue());
				updateMainViewerToCamera(selCamera);
			}
	    });
	    layout
	    .add(controlsFactory.createLabel("Projection"))
	    .add(projectionCombo);

	    return pane;
	}

	private MigPane createButtonBar() {
		MigPane layout = new MigPane(new LC().insets("0").wrapAfter(3),
				new AC().align("center", 0).size("10:60:80").fill().grow(),
				new AC());

		Button addButton = new Button("Add");
		addButton.setOnAction(ae -> addCamera());
		layout.add(addButton);

		Button removeButton = new Button("Remove");
		removeButton.setOnAction(ae -> removeCamera());
		layout.add(removeButton);

		editButton = new ToggleButton("Edit");
		layout.add(editButton);

		return layout;
	}


	private void addCamera() {
		MainViewerModel viewerModel = uiModel.getMainViewerModel();
		String newName = findUnusedCameraName();
		// The new preset is built from the current main viewer state; selecting it afterwards runs
		// the selection listener, which applies it to the viewer and the panel.
		CameraPreset preset = cameraPresetService.createCameraPreset(viewerModel, newName);
		uiModel.getCameraPresets().add(preset);
		cameraListView.getSelectionModel().select(preset);
	}

	private void removeCamera() {
		CameraPreset camera = cameraListView.getSelectionModel().getSelectedItem();
		// With nothing selected, Remove does nothing.
		if (camera != null) {
			uiModel.getCameraPresets().remove(camera);
		}
	}

	InvalidationListener mainViewerModelListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			if (!disableUiListeners) {
				// With Edit on, moving the view rewrites the selected preset's position, angles,
				// rotation centre and projection; with Edit off, any view change deselects the
				// preset, because the view no longer matches it.
				if (editButton.isSelected()) {
					CameraPreset selCamera = cameraListView.getSelectionModel().getSelectedItem();
					if (selCamera != null) {
						MainViewerModel viewerModel = uiModel.getMainViewerModel();
						// Without a rotation centre point there is no complete state to copy, so
						// the preset is left unchanged.
						if (viewerModel.getRotationCenter() != null && viewerModel.getRotationCenter().getPoint() != null) {
							selCamera.setXPos(viewerModel.getViewingTranslate().getX());
							selCamera.setYPos(viewerModel.getViewingTranslate().getY());
							selCamera.setZPos(viewerModel.getViewingTranslate().getZ());
							selCamera.setHorAngle(viewerModel.getHorViewingRotate().getAngle());
							selCamera.setVerAngle(viewerModel.getVerViewingRotate().getAngle());
							Point3D rotCenter = viewerModel.getRotationCenter().getPoint();
							selCamera.setxRotCenter(rotCenter.getX());
							selCamera.setyRotCenter(rotCenter.getY());
							selCamera.setzRotCenter(rotCenter.getZ());
							selCamera.setProjection(viewerModel.getProjection());
							updatePropertyPanelToCamera(selCamera);
						}
					}
				} else {
					cameraListView.getSelectionModel().clearSelection();
				}
			}
		}
	};

	private void updatePropertyPanelToCamera(CameraPreset camera) {
		if (camera != null) {
			// Only the projection is reflected in the panel; the other preset values are not
			// displayed here.
			projectionCombo.setValue(camera.getProjection());
		}
	}

	private void updateMainViewerToCamera(CameraPreset camPreset) {
		if (camPreset != null) {
			MainViewerModel viewerModel = uiModel.getMainViewerModel();
			// The viewer model takes the preset as a whole; while the selection listener runs, the
			// resulting property changes are ignored by mainViewerModelListener.
			viewerModel.setCameraPreset(camPreset);
		}
	}

	public String findUnusedCameraName() {
		List<String> usedNames = uiModel
				.getCameraPresets()
				.stream()
				.map(item -> item.getName())
				.collect(Collectors.toList());
		String name;
		int i = 1;
		// Tries "Camera 1", "Camera 2" and so on until a name is unused, e.g. with "Camera 1" and
		// "Camera 2" taken it returns "Camera 3". The i < 1000 bound stops the loop after "Camera
		// 999", which is then returned as the last name tried.
		do {
			name = "Camera " + i++;
		} while(usedNames.contains(name) && i < 1000);
		return name;
	}
}
