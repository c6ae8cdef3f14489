/*
 * Adds MLA2 horizontal-angle selectors to the cabinet configuration control: one combo for
 * symmetric input configurations and a left/right pair for asymmetric ones. The categorised
 * configurations for the setup are loaded in init and feed both the item lists and the lookup that
 * turns a chosen angle pair back into a configuration. A user pick is written to the model through
 * arrayService.changeInputConfig. A model change of inputRoutingId re-reads the cabinet's
 * configuration and reselects and shows the matching combos. Value listeners are detached while
 * items or selections are set from code, so those updates are not written back as user changes.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.array;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.common.speaker.library.xsd.speaker.AnglesType.Angle;
import com.evberen.common.speaker.library.xsd.speaker.InputConfigurationsType.InputConfiguration;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Cabinet;
import com.evberen.d3.ui.base.services.MLA2DataUIService;
import com.evberen.d3.ui.base.services.MLA2DataUIService.MLA2InputConfigurationCategory;
import com.evberen.d3.ui.base.services.MLA2DataUIService.MLA2InputConfigurationType;

import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import javax.inject.Inject;

import org.apache.logging.log4j.util.Strings;

public class MLA2CabinetConfigControl extends CabinetConfigControl {

	@Inject
	private ISpeakerLibrary speakerLibrary;
	@Inject
	private MLA2DataUIService mla2DataUIService;
	
	private ComboBox<InputConfigComboItem> symAngleCombo;
	private ComboBox<AngleComboItem> asymLeftAngleCombo;
	private ComboBox<AngleComboItem> asymRightAngleCombo;
	/**
	 * Filled in init and read by refreshComboItems and the asymmetric listener, so it must be
	 * loaded before either runs.
	 */
	private List<MLA2InputConfigurationCategory> mla2InputConfigCategories;
	
	/**
	 * Each symmetric item carries its own configuration, so a pick maps straight to that
	 * configuration's internal name.
	 */
	private final ChangeListener<InputConfigComboItem> symAngleComboValueListener = (observable, oldValue, newValue) -> {
		if( newValue != null && newValue != oldValue ) {
			arrayService.changeInputConfig( setup, cabinet, newValue.getInputConfig().getInternalName() );
		}
	};
	
	/**
	 * A change in either side's combo rebuilds the full pair from both current selections and
	 * looks for an asymmetric category with exactly those angles. For example, left 10 and right
	 * 20 selects the category whose angles are [10, 20]. If no category has that pair, the model
	 * is left unchanged.
	 */
	private final ChangeListener<AngleComboItem> asymAngleComboValueListener = (observable, oldValue, newValue) -> {
		if( newValue != null && newValue != oldValue ) {
			double leftAngle = asymLeftAngleCombo.getSelectionModel().getSelectedItem().getAngle();
			double rightAngle = asymRightAngleCombo.getSelectionModel().getSelectedItem().getAngle();
			
			mla2InputConfigCategories.stream()
				.filter( cat -> cat.getType() == MLA2InputConfigurationType.ASYMMETRIC )
				.filter( cat -> cat.getAngles()[0] == leftAngle && cat.getAngles()[1] == rightAngle )
				.findFirst()
				.ifPresent( c -> arrayService.changeInputConfig( setup, cabinet, c.getConfiguration().getInternalName() ) );
		}
	};
	
	@Override
	public void init(SpeakerSetup setup, Cabinet cabinet, List<Angle> angles) {
		// Loaded before delegating, so any refresh reached from the base init already finds the
		// category list.
		mla2InputConfigCategories = mla2DataUIService.getCategorisedMLA2InputConfigurations( setup );
		
		super.init( setup, cabinet, angles );
	}
	
	@Override
	public void dispose() {	
		super.dispose();
	}

	@Override
	protected void createContent() {
		super.createContent();
		
		Label angleLabel = controlsFactory.createPropertyLabel( "H" );
		symAngleCombo = controlsFactory.createComboBox();
		symAngleCombo.setStyle( "-fx-min-width: 4em; -fx-max-width: 4em;" );

		// Tying managed to visible makes a hidden combo take no layout space, and the label
		// follows the combo.
		symAngleCombo.managedProperty().bind( symAngleCombo.visibleProperty() );
		angleLabel.visibleProperty().bind( symAngleCombo.visibleProperty() );
		angleLabel.managedProperty().bind( symAngleCombo.visibleProperty() );
		
		getChildren().addAll( angleLabel, symAngleCombo );
			
		Label anglesLabel = controlsFactory.createPropertyLabel( "H" );
		asymLeftAngleCombo = controlsFactory.createComboBox();
		asymLeftAngleCombo.setStyle( "-fx-min-width: 3em; -fx-max-width: 3.5em;" );
		asymRightAngleCombo = controlsFactory.createComboBox();
		asymRightAngleCombo.setStyle( "-fx-min-width: 3em; -fx-max-width: 3.5em;" );
	
		asymLeftAngleCombo.managedProperty().bind( asymLeftAngleCombo.visibleProperty() );
		asymRightAngleCombo.managedProperty().bind( asymRightAngleCombo.visibleProperty() );
		// The single label for the pair follows only the left combo, which works because
		// refreshComboSelection always shows or hides both combos together.
		anglesLabel.visibleProperty().bind( asymLeftAngleCombo.visibleProperty() );
		anglesLabel.managedProperty().bind( asymLeftAngleCombo.visibleProperty() );
		
		getChildren().addAll( anglesLabel, asymLeftAngleCombo, asymRightAngleCombo );
	}

	@Override
	public void handleEntityChangedEvent(PropertyChangedArgs args) {
		super.handleEntityChangedEvent( args );
		
		// Only a routing change can switch the configuration. runLater runs the refresh on the FX
		// thread after the current event has been handled.
		if( args.getPropertyName().equals( "inputRoutingId" ) ) {
			Platform.runLater( () -> refreshComboSelection() );
		}
	}

	/**
	 * Removing before adding keeps exactly one registration, since JavaFX would call a listener
	 * added twice twice.
	 */
	private void removeListeners() {
		symAngleCombo.valueProperty().removeListener( symAngleComboValueListener );
		asymLeftAngleCombo.valueProperty().removeListener( asymAngleComboValueListener );
		asymRightAngleCombo.valueProperty().removeListener( asymAngleComboValueListener );
	}
	
	private void registerListeners() {
		symAngleCombo.valueProperty().addListener( symAngleComboValueListener );
		asymLeftAngleCombo.valueProperty().addListener( asymAngleComboValueListener );
		asymRightAngleCombo.valueProperty().addListener( asymAngleComboValueListener );
	}
	
	@Override
	protected void refreshItems() {
		super.refreshItems();
		
		refreshComboItems();
	}
	
	@Override
	protected void refreshSelection() {
		super.refreshSelection();
		
		refreshComboSelection();
	}

	private void refreshComboItems() {
		removeListeners();
		
		// Each symmetric entry is labelled with its first angle.
		ObservableList<InputConfigComboItem> symItems = mla2InputConfigCategories.stream()
			.filter( c -> c.getType() == MLA2InputConfigurationType.SYMMETRIC )
			.map( c -> new InputConfigComboItem( c.getConfiguration(), formatAngle( c.getAngles()[0] ) ) )
			.collect( Collectors.toCollection( FXCollections::observableArrayList ) );
		symAngleCombo.setItems( symItems );
		
		// Left and right lists are built independently from distinct angle values. For example,
		// categories [10,20], [10,30] and [20,20] give left 10, 20 and right 20, 30, so some pairs
		// the user can pick match no category.
		ObservableList<AngleComboItem> asymLeftAngles = mla2InputConfigCategories.stream()
				.filter( c -> c.getType() == MLA2InputConfigurationType.ASYMMETRIC )
				.map( c -> c.getAngles()[0] )
				.distinct()
				.map( angle -> new AngleComboItem( angle ) )
				.distinct()
				.collect( Collectors.toCollection( FXCollections::observableArrayList ) );
		asymLeftAngleCombo.setItems( asymLeftAngles );

		ObservableList<AngleComboItem> asymRightAngles = mla2InputConfigCategories.stream()
				.filter( c -> c.getType() == MLA2InputConfigurationType.ASYMMETRIC )
				.map( c -> c.getAngles()[1] )
				.distinct()
				.map( angle -> new AngleComboItem( angle ) )
				.collect( Collectors.toCollection( FXCollections::observableArrayList ) );
		asymRightAngleCombo.setItems( asymRightAngles );
		
		registerListeners();
	}
	
	private void refreshComboSelection() {
		removeListeners();
		
		// Null when the cabinet has no input configuration id.
		InputConfiguration inputConfig = getInputConfiguration();
		MLA2InputConfigurationCategory category = mla2DataUIService.categoriseInputConfig( inputConfig );
		
		// A special configuration cannot be shown in these combos. It is replaced in the model by
		// the setup's default selectable one. If the setup has none, the special category is kept
		// and its own configuration is written back.
		if( category.getType() == MLA2InputConfigurationType.SPECIAL ) {
			// remap special-type configuration to the default selectable one
			category = mla2DataUIService.getDefaultSelectableInputConfiguration( setup ).orElse( category );
			inputConfig = category.getConfiguration();
			
			arrayService.changeInputConfig( setup, cabinet, inputConfig.getInternalName() );
		}
		
		// Effectively final copies so the lambdas below can capture them.
		final InputConfiguration effectiveInputConfig = inputConfig;
		final MLA2InputConfigurationCategory effectiveCategory = category;
		
		switch( effectiveCategory.getType() ) {
		case SYMMETRIC:
			symAngleCombo.getItems().stream()
				.filter( i -> i.getInputConfig().equals( effectiveInputConfig ) )
				.findFirst()
				.ifPresent( i -> symAngleCombo.getSelectionModel().select( i ) ); 
			break;
		case ASYMMETRIC:
			// Angles are matched with exact double equality against the values the item lists were
			// built from.
			asymLeftAngleCombo.getItems().stream()
				.filter( i -> i.getAngle() == effectiveCategory.getAngles()[0] )
				.findFirst()
				.ifPresent( i -> asymLeftAngleCombo.getSelectionModel().select( i ) ); 
			asymRightAngleCombo.getItems().stream()
				.filter( i -> i.getAngle() == effectiveCategory.getAngles()[1] )
				.findFirst()
				.ifPresent( i -> asymRightAngleCombo.getSelectionModel().select( i ) ); 
			break;
		default:
			break;
		}
		
		// For any type other than symmetric or asymmetric, all three combos and their labels are
		// hidden.
		symAngleCombo.setVisible( effectiveCategory.getType() == MLA2InputConfigurationType.SYMMETRIC );
		asymLeftAngleCombo.setVisible( effectiveCategory.getType() == MLA2InputConfigurationType.ASYMMETRIC );
		asymRightAngleCombo.setVisible( effectiveCategory.getType() == MLA2InputConfigurationType.ASYMMETRIC );		
		
		registerListeners();
	}
	
	private InputConfiguration getInputConfiguration() {
		String boxTypeId = cabinet.getLibraryId();
		String inputConfigId = cabinet.getInputConfigId();
		
		if( !Strings.isBlank( inputConfigId ) ) {
			return speakerLibrary.getInputConfiguration( setup.getLibraryId(), boxTypeId, inputConfigId );
		}
		else {
			return null;
		}
	}

	/**
	 * Shows the given label while keeping the configuration to write back on selection.
	 */
	private class InputConfigComboItem {
		private InputConfiguration inputConfig;
		private String label;
		
		public InputConfigComboItem( InputConfiguration inputConfig, String label ) {
			this.inputConfig = inputConfig;
			this.label = label;
		}
		
		public InputConfiguration getInputConfig() {
			return inputConfig;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Has no equals override, so two items with the same angle are different objects.
	 */
	private class AngleComboItem {
		private double angle;
		
		public AngleComboItem( double angle ) {
			this.angle = angle;
		}
		
		public double getAngle() {
			return angle;
		}
		
		@Override
		public String toString() {
			return formatAngle( this.angle );
		}
	}
}
