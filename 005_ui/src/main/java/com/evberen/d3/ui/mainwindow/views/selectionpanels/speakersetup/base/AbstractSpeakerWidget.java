/*
 * Base for speaker-setup widgets: it builds a vertically stacked root layout inside the widget,
 * holds the injected device and library services, and tracks the currently selected setup.
 * Selecting a new setup first clears the previous one, which detaches this widget's entity and
 * structure listeners from it. Setting a selection does not attach listeners; a subclass must call
 * registerSetupListeners once setup is non-null.
 */
package com.evberen.d3.ui.mainwindow.views.selectionpanels.speakersetup.base;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.speakerlibrary.DeviceLibraryService;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;
import com.evberen.d3.ui.base.services.DeviceDataUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;
import com.evberen.d3.ui.mainwindow.views.widgets.utils.WidgetLayoutFactory;

import javafx.scene.layout.VBox;

import javax.inject.Inject;

public abstract class AbstractSpeakerWidget extends AbstractWidget implements PropertyChangedListener, TreeStructureChangedListener, SelectionWidget<SpeakerSetup> {

	@Inject
	protected DeviceDataUIService dataService;
	@Inject
	protected ControlsFactoryUIService controlsFactory;
	
	@Inject
	protected DeviceLibraryService libraryService;
	@Inject
	protected ISpeakerLibrary speakerLibrary;
	
	protected WidgetLayoutFactory layoutFactory = new WidgetLayoutFactory();
	
	protected SpeakerSetup setup;
	protected VBox rootLayout;
	
	public AbstractSpeakerWidget( WidgetDisplayStyle... displayStyle ) {
		super( displayStyle );
		
		// Children added by subclasses are stacked with 11 pixels of spacing.
		rootLayout = new VBox( 11.0 );
		
		setWidgetContent( rootLayout );
		// The widget starts hidden.
		setVisible( false );
		
		getStyleClass().add( "configuration-widget" );
		setTitle( getBundle().getString( "widget.configuration.title" ) );
	}
	
	public AbstractSpeakerWidget() {
		this( WidgetDisplayStyle.DEFAULT );
	}
	
	/**
	 * A null argument leaves the widget with no selection after any previous setup has been
	 * cleared.
	 */
	@Override
	public void setSelection(SpeakerSetup setup) {
		if( this.setup != null ) {
			clearSelection();
		}
		this.setup = setup;
	}

	@Override
	public boolean containsSelection() {
		return setup != null;
	}

	@Override
	public void clearSelection() {
		unregisterSetupListeners();
		
		setup = null;
	}
	
	/**
	 * Requires a non-null setup. Calling it twice on the same setup would register this widget
	 * twice unless the setup ignores duplicates.
	 */
	protected void registerSetupListeners() {
		setup.addEntityChangedListener( this );
		setup.addStructureListener( this );
	}

	protected void unregisterSetupListeners() {
		// The null guard lets clearSelection run safely when nothing is selected.
		if( setup != null ) {
			setup.removeEntityChangedListener( this );
			setup.removeStructureListener( this );
		}
	}
}
