/*
 * Builds one row of the array setup panel for a single cabinet: its position number, a "V" label
 * and a combo box of allowed tilt angles. When the user picks an angle, the array service changes
 * the cabinet's box angle. When the model's tiltAngle changes, the new value is selected in the
 * combo. The value listener is detached during every programmatic update, so only user picks reach
 * the service. Callers must call init once before showing the row and dispose when removing it.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.array;

import com.evberen.common.speaker.library.xsd.speaker.AnglesType.Angle;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.model.project.utils.wrappers.SpeakerSetupWrapper;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import javax.inject.Inject;

public class CabinetConfigControl extends HBox implements PropertyChangedListener
{
	@Inject
	protected ArraySetupService arrayService;
	
	@Inject
	protected ControlsFactoryUIService controlsFactory;

	protected SpeakerSetup setup;
	
	protected Cabinet cabinet;

	private List<Angle> angles;
	
	private ComboBox<AngleComboItem> angleCombo;

	/**
	 * Null values from a cleared selection are ignored, and so is a reselection of the same item
	 * object.
	 */
	private final ChangeListener<AngleComboItem> angleComboValueListener = (ov, oldValue, newValue) -> 
	{
		if (newValue != null)
		{
			if (newValue != oldValue)
			{
				arrayService.changeBoxAngle(setup, cabinet, newValue.getValue());
			}
		}
	};
	
	public CabinetConfigControl()
	{
		super();
	}
	
	/**
	 * The order matters: createContent creates angleCombo, which both refresh steps use. The
	 * cabinet listener is attached only after the combo exists.
	 */
	public void init(SpeakerSetup setup, Cabinet cabinet, List<Angle> angles)
	{
		this.setup = setup;

		this.cabinet = cabinet;
		this.angles = angles;

		createContent();
		refreshItems();
		refreshSelection();
		
		cabinet.addEntityChangedListener(this);
	}
	
	public void dispose()
	{
		cabinet.removeEntityChangedListener(this);
		removeListeners();
	}

	protected void createContent()
	{
		setSpacing(3);
		setAlignment(Pos.CENTER_LEFT);
		
		var setupWrapper = new SpeakerSetupWrapper(setup);
		// Gives the 1-based position of the cabinet across the setup's flat speaker list. A
		// cabinet not in that list gets index -1 and shows as 0.
		int cabinetNo = setupWrapper.getSpeakerFlatList().indexOf(cabinet) + 1;

		Label noLabel = controlsFactory.createLabel(cabinetNo + "");
		noLabel.setStyle("-fx-min-width: 1.1em; -fx-max-width: 1.1em; -fx-padding : 0;");
		
		var verLabel = controlsFactory.createPropertyLabel("V");

		angleCombo = controlsFactory.createComboBox();
		angleCombo.setStyle("-fx-min-width: 4em; -fx-max-width: 4em;");
		angleCombo.setId("angleCombo");

		getChildren().addAll
		(
			noLabel,
			verLabel,
			angleCombo
		);
	}
	
	@Override
	public void handleEntityChangedEvent(PropertyChangedArgs args)
	{
		if (args.getPropertyName().equals("tiltAngle"))
		{
			// The refresh is deferred to the JavaFX application thread, because the combo must
			// only be touched there.
			Platform.runLater(() -> refreshAngleComboSelection());
		}
	}
	
	private void removeListeners()
	{
		angleCombo.valueProperty().removeListener(angleComboValueListener);
	}
	
	private void registerListeners()
	{
		angleCombo.valueProperty().addListener(angleComboValueListener);
	}
	
	protected void refreshItems()
	{
		refreshAngleComboItems();
	}
	
	protected void refreshSelection()
	{
		refreshAngleComboSelection();
	}
	
	private void refreshAngleComboItems()
	{
		// Detaching first keeps any value change caused by replacing the items from being sent to
		// the service.
		removeListeners();
		
		var items = angles
				.stream()
				.map(it -> new AngleComboItem(it))
				.collect(Collectors.toCollection(FXCollections::observableArrayList));
		
		angleCombo.setItems(items);
		
		registerListeners();
	}
	
	private void refreshAngleComboSelection()
	{
		// Listener is detached so the programmatic selection is not written back to the model
		removeListeners();
		
		AngleComboItem item = angleCombo.getItems()
			.stream()
			.filter(it -> it.getValue() == cabinet.getTiltAngle())
			.findFirst()
			.orElse(null);
		
		angleCombo.getSelectionModel().select(item);
		
		registerListeners();
	}
	
	public Cabinet getCabinet()
	{
		return cabinet;
	}
	
    protected String formatAngle(double angle)
    {
    	// Whole numbers drop the decimals: 5.0 gives "5°", while 2.5 gives "2.5°" with the default
    	// locale's decimal separator.
    	if (angle == (int)angle)
    	{
    		return String.valueOf((int)angle) + "°";
    	}
    	else
    	{
    		return String.format("%.1f", angle) + "°";
    	}
    }
    
	/**
	 * Wraps a library Angle for the combo. Its text is the library's display string when that
	 * string is not blank, and the formatted real value otherwise.
	 */
	private class AngleComboItem
	{
		private Angle angle;

		public AngleComboItem(Angle angle)
		{
			this.angle = angle;
		}

		public double getValue()
		{
			return angle.getReal().doubleValue();
		}

		@Override
		public String toString()
		{
			var display = angle.getDisplay();
			
			if (display != null && !display.isBlank())
			{
				return display; 
			}
			else
			{
				return formatAngle(getValue());
			}
		}
	}
}
