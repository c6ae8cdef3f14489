/*
 * Keeps the application-wide UI state in one injected singleton: JavaFX properties and observable
 * lists for the viewer model, context, selection, open tools and dialogs, status and progress
 * messages, background tasks, slice view, shortcuts, camera presets and scan settings. Most
 * members only store values so that views can bind to them or listen on them. The parts with logic
 * are group visibility, which defaults to visible, the refresh events, which fire by storing a
 * fresh object, and solo handling. Solo handling keeps a list of soloed speaker setups and sets
 * the muted flag of every setup in the current project's sound system through ProjectModelService.
 */
package com.evberen.d3.ui.base.model;

import com.google.inject.Injector;
import com.evberen.common.core.concurency.BkgTask;
import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.d3.model.base.Point3d;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.services.ProjectModelService;
import com.evberen.d3.ui.base.actions.base.UserToolD3Action;
import com.evberen.d3.ui.base.actions.soundpressure.scan.ScanPoint;
import com.evberen.d3.ui.base.components.widgets.base.ToolWidget;
import com.evberen.d3.ui.base.model.scene.base.VenueRenderMode;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.model.slice.Slice;
import com.evberen.d3.ui.base.model.spl.UISplSettings;
import com.evberen.d3.ui.base.model.utils.ObjectsLookupCache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class UIModel {

	private static final Logger LOGGER = LoggerFactory.getLogger( UIModel.class );

	/**
	 * Each pane carries the index that getIndex reports; VIEWS_TABS and FILTER_EQ both report 0,
	 * so the index alone does not tell the panes apart.
	 */
	public enum SplitPanes {
		VIEWS_TABS( 0 ), SLICE_CONTROLS( 1 ), FILTER_EQ( 0 );

		private int index;

		private SplitPanes( int index ) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	/**
	 * Filled by field injection when the instance comes from the injector; muteOtherItems uses it
	 * to fetch ProjectModelService at call time, so solo and unsolo calls need an injector-created
	 * instance.
	 */
	@Inject
	private Injector injector;

	private ObjectProperty<MainViewerModel> mainViewerModelProperty = new SimpleObjectProperty<MainViewerModel>();
	private ObjectProperty<UIContext> context = new SimpleObjectProperty<UIContext>();
	/**
	 * Starts as SURFACE before any view changes it.
	 */
	private ObjectProperty<VenueRenderMode> venueRenderMode = new SimpleObjectProperty<VenueRenderMode>( VenueRenderMode.SURFACE );
	/**
	 * Holds only groups whose visibility was set explicitly; a missing key means visible, as
	 * isGroupVisible shows.
	 */
	private ObservableMap<Object3DGroup, Boolean> userViewMap = FXCollections.observableHashMap();

	private ObjectProperty<Selectable> selection = new SimpleObjectProperty<Selectable>();
	/**
	 * Holds the widget class, not an instance, and is null while no tool widget is open.
	 */
	private ObjectProperty<Class<? extends ToolWidget>> openedToolWidget = new SimpleObjectProperty<Class<? extends ToolWidget>>( null );

	/**
	 * setCacheMap replaces the whole map, so a map obtained earlier from getCacheMap no longer
	 * reflects the model after a replacement.
	 */
	private Map<String, ObjectsLookupCache> cacheMap = new HashMap<>();

	private ObjectProperty<UserToolD3Action> selectedUserTool = new SimpleObjectProperty<UserToolD3Action>( null );
	private ObservableList<Dialog<?>> openedDialogs = FXCollections.observableArrayList();

	private final ObservableList<SplitPanes> visiblePanes = FXCollections.observableArrayList();

	private final ObjectProperty<SpeakerSetup> filterEqTarget = new SimpleObjectProperty<>( null );

	/**
	 * Null when there is no message; progressValue below is likewise null while no value is set.
	 */
	private ObjectProperty<String> progressMessage = new SimpleObjectProperty<String>( null );
	/** True while the status message is a warning. */
	private BooleanProperty progressWarning = new SimpleBooleanProperty();
	private ObjectProperty<Double> progressValue = new SimpleObjectProperty<Double>( null );
	private StringProperty cacheStateMessage = new SimpleStringProperty();
	private ObjectProperty<String> memoryUsageMessage = new SimpleObjectProperty<String>( null );

	private ObservableList<BkgTask<?>> backgroundTasks = FXCollections.observableArrayList();

	/**
	 * Created together with the model, so the singleton gives the application one named group for
	 * its background threads.
	 */
	private ThreadGroup backgroundTasksGroup = new ThreadGroup( "D3 background tasks" );

	private Indicators indicators = new Indicators();
	private UISplSettings splSettings = new UISplSettings();

	private ObjectProperty<ViewMode> viewMode = new SimpleObjectProperty<>( ViewMode.NORMAL );
	private ObjectProperty<Slice> slice = new SimpleObjectProperty<Slice>();
	private ObjectProperty<D4SliceModel> d4SliceModel = new SimpleObjectProperty<D4SliceModel>();

	/**
	 * Plain map, not observable: storing a plane notifies no one, and getSectionPlane returns null
	 * for a setup never stored.
	 */
	private Map<SpeakerSetup, Point3d[]> sectionPlanes = new HashMap<>();

	private ObservableList<Face> hiddenVenueFaces = FXCollections.observableArrayList();

	private ObservableList<Composite<?>> highlightedComposites = FXCollections.observableArrayList();

	private ObservableList<Shortcut> shortcuts = FXCollections.observableArrayList();

	private ObjectProperty<TableColumn.SortType> layersSortType = new SimpleObjectProperty<TableColumn.SortType>( TableColumn.SortType.ASCENDING );

	private ObservableList<CameraPreset> cameraPresets = FXCollections.observableArrayList();

	private ObjectProperty<ScanPoint> selectedRecPoint = new SimpleObjectProperty<ScanPoint>();
	/**
	 * Boxed property that can hold null; isAccumulateScanEnabled treats null as false.
	 */
	private ObjectProperty<Boolean> accumulateScanEnabled = new SimpleObjectProperty<Boolean>( false );

	/**
	 * Setups currently soloed, in the order they were added; soloSetup never adds one that is
	 * already present.
	 */
	private final ObservableList<SpeakerSetup> soloedSetups = FXCollections.observableArrayList();

	private StringProperty warningMessages = new SimpleStringProperty();

	/**
	 * Both carry no data: each generate call stores a new Object, which is never the same
	 * reference as the old one, so every call fires change listeners.
	 */
	private final ObjectProperty<Object> refreshMeters = new SimpleObjectProperty<>();
	private final ObjectProperty<Object> refreshGroupButtons = new SimpleObjectProperty<>();

	public MainViewerModel getMainViewerModel() {
		return mainViewerModelProperty.get();
	}

	public void setMainViewerModel( MainViewerModel mainViewerModel ) {
		mainViewerModelProperty.set( mainViewerModel );
	}

	public ObjectProperty<MainViewerModel> mainViewerModelProperty() {
		return mainViewerModelProperty;
	}

	public ObjectProperty<UIContext> contextProperty() {
		return context;
	}

	public void setContext( UIContext uiContext ) {
		context.set( uiContext );
	}

	public UIContext getContext() {
		return context.getValue();
	}

	public ObjectProperty<VenueRenderMode> venueRenderModeProperty() {
		return venueRenderMode;
	}

	public VenueRenderMode getVenueRenderMode() {
		return venueRenderMode.get();
	}

	public void setVenueRenderMode( VenueRenderMode venueRenderMode ) {
		this.venueRenderMode.set( venueRenderMode );
	}

	/**
	 * Example: with an empty map every group reports true; after setGroupVisible(SPL, false) only
	 * SPL reports false.
	 */
	public boolean isGroupVisible( Object3DGroup group ) {
		if ( userViewMap.containsKey( group ) ) {
			return userViewMap.get( group );
		}
		return true;
	}

	public void setGroupVisible( Object3DGroup group, boolean visible ) {
		userViewMap.put( group, Boolean.valueOf( visible ) );
	}

	public ObservableMap<Object3DGroup, Boolean> getUserViewMap() {
		return userViewMap;
	}

	public UserToolD3Action getSelectedUserTool() {
		return selectedUserTool.get();
	}

	public ObjectProperty<UserToolD3Action> selectedUserToolProperty() {
		return selectedUserTool;
	}

	public void setSelectedUserTool( UserToolD3Action selectedUserTool ) {
		this.selectedUserTool.set( selectedUserTool );
	}

	public Class<? extends ToolWidget> getOpenedToolWidget() {
		return openedToolWidget.get();
	}

	public ObjectProperty<Class<? extends ToolWidget>> openedToolWidgetProperty() {
		return openedToolWidget;
	}

	public void setOpenedToolWidget( Class<? extends ToolWidget> openedToolWidget ) {
		this.openedToolWidget.set( openedToolWidget );
	}

	public ObservableList<Dialog<?>> getOpenedDialogs() {
		return openedDialogs;
	}

	public ObservableList<SplitPanes> getVisiblePanes() {
		return visiblePanes;
	}

	public ObjectProperty<SpeakerSetup> filterEqTargetProperty() {
		return filterEqTarget;
	}

	public String getProgressMessage() {
		return progressMessage.get();
	}

	public ObjectProperty<String> progressMessageProperty() {
		return progressMessage;
	}

	public BooleanProperty progressWarningProperty() {
		return progressWarning;
	}

	public void setProgressMessage( String progressMessage ) {
		this.progressMessage.set( progressMessage );
	}

	public String getCacheStateMessage() {
		return cacheStateMessage.get();
	}

	public StringProperty cacheStateMessageProperty() {
		return cacheStateMessage;
	}

	public void setCacheStateMessage( String cacheStateMessage ) {
		this.cacheStateMessage.set( cacheStateMessage );
	}

	public String getMemoryUsageMessage() {
		return memoryUsageMessage.get();
	}

	public ObjectProperty<String> memoryUsageMessageProperty() {
		return memoryUsageMessage;
	}

	public void setMemoryUsageMessage( String memoryUsageMessage ) {
		this.memoryUsageMessage.set( memoryUsageMessage );
	}

	public Double getProgressValue() {
		return progressValue.get();
	}

	public ObjectProperty<Double> progressValueProperty() {
		return progressValue;
	}

	public void setProgressValue( Double progressValue ) {
		this.progressValue.set( progressValue );
	}

	public ObjectProperty<Selectable> selectionProperty() {
		return selection;
	}

	public Selectable getSelection() {
		return selection.get();
	}

	public void setSelection( Selectable selection ) {
		this.selection.set( selection );
	}

	public Map<String, ObjectsLookupCache> getCacheMap() {
		return cacheMap;
	}

	public void setCacheMap( Map<String, ObjectsLookupCache> cacheMap ) {
		this.cacheMap = cacheMap;
	}

	public ObjectProperty<TableColumn.SortType> layersSortTypeProperty() {
		return layersSortType;
	}

	public TableColumn.SortType getLayersSortType() {
		return layersSortType.get();
	}

	public void setLayersSortType( TableColumn.SortType layersSortType ) {
		this.layersSortType.set( layersSortType );
	}

	public StringProperty warningMessagesProperty() {
		return warningMessages;
	}

	public String getWarningMessages() {
		return warningMessages.get();
	}

	public void setWarningMessages( String warningMessages ) {
		this.warningMessages.set( warningMessages );
	}

	public ObjectProperty<ViewMode> viewModeProperty() {
		return viewMode;
	}

	public ViewMode getViewMode() {
		return viewMode.get();
	}

	public void setViewMode( ViewMode viewMode ) {
		this.viewMode.set( viewMode );
	}

	public ObjectProperty<Slice> sliceProperty() {
		return slice;
	}

	public Slice getSlice() {
		return slice.get();
	}

	public void setSlice( Slice slice ) {
		this.slice.set( slice );
	}

	public ObjectProperty<D4SliceModel> d4SliceModelProperty() {
		return d4SliceModel;
	}

	public D4SliceModel getD4SliceModel() {
		return d4SliceModel.get();
	}

	public void setD4SliceModel( D4SliceModel model ) {
		this.d4SliceModel.set( model );
	}

	public Point3d[] getSectionPlane( SpeakerSetup setup ) {
		return sectionPlanes.get( setup );
	}

	public void setSectionPlane( SpeakerSetup setup, Point3d[] plane ) {
		sectionPlanes.put( setup, plane );
	}

	public Indicators getIndicators() {
		return indicators;
	}

	public UISplSettings getSplSettings() {
		return splSettings;
	}

	public ObservableList<Face> getHiddenVenueFaces() {
		return hiddenVenueFaces;
	}

	public ObservableList<Composite<?>> getHighlightedComposites() {
		return highlightedComposites;
	}

	public ObservableList<Shortcut> getShortcuts() {
		return shortcuts;
	}

	/**
	 * Resets only the hidden venue faces; selection, solos, section planes and the rest of the
	 * state remain.
	 */
	public void clear() {
		hiddenVenueFaces.clear();
	}

	public ObservableList<BkgTask<?>> getBackgroundTasks() {
		return backgroundTasks;
	}

	public ThreadGroup getBackgroundTasksGroup() {
		return backgroundTasksGroup;
	}

	public ObservableList<CameraPreset> getCameraPresets() {
		return cameraPresets;
	}

	public ReadOnlyObjectProperty<Object> getRefreshMeters() {
		return refreshMeters;
	}

	public void generateRefreshMetersEvent() {
		refreshMeters.set( new Object() );
	}

	public ReadOnlyObjectProperty<Object> getRefreshGroupButtons() {
		return refreshGroupButtons;
	}

	public void generateRefreshGroupButtonsEvent() {
		refreshGroupButtons.set( new Object() );
	}

	public ObjectProperty<ScanPoint> selectedRecPointProperty() {
		return selectedRecPoint;
	}

	public ScanPoint getSelectedRecPoint() {
		return selectedRecPoint.get();
	}

	public void setSelectedRecPoint( ScanPoint scanPoint ) {
		this.selectedRecPoint.set( scanPoint );
	}

	public ObjectProperty<Boolean> accumulateScanEnabledProperty() {
		return accumulateScanEnabled;
	}

	public boolean isAccumulateScanEnabled() {
		return Boolean.TRUE.equals( accumulateScanEnabled.get() );
	}

	public void setAccumulateScanEnabled( boolean enabled ) {
		accumulateScanEnabled.set( enabled );
	}

	public ObservableList<SpeakerSetup> getSoloedSetups() {
		return soloedSetups;
	}

	public void clearSoloedSetups() {
		soloedSetups.clear();
	}

	/**
	 * Exclusive mode clears the list directly, with no unsolo callbacks for the setups removed. A
	 * setup not yet listed is added between invokeSoloed(false) and invokeSoloed(true), with
	 * muting applied in between; a setup already listed is left as is. Example with setups A, B,
	 * C: soloSetup(A, false) mutes B and C; soloSetup(B, false) then unmutes B and leaves C muted.
	 * Calling soloSetup(A, true) while A is soloed clears the list, re-adds A and mutes everything
	 * else.
	 */
	public void soloSetup( SpeakerSetup soloSetup, boolean soloExclusively ) {
		if ( soloExclusively ) {
			soloedSetups.clear();
		}
		if ( !soloedSetups.contains( soloSetup ) ) {
			soloSetup.invokeSoloed( false );
			soloedSetups.add( soloSetup );
			muteOtherItems( soloSetup );
			soloSetup.invokeSoloed( true );
		}
	}

	/**
	 * Unsolos with side effects, so muting is updated as well.
	 */
	public void unSoloSetup( SpeakerSetup soloSetup ) {
		unSoloSetup( soloSetup, true );
	}

	/**
	 * Does nothing for a setup that is not soloed. With side effects on, removing the last soloed
	 * setup runs muteOtherItems with solo false, which unmutes every setup; if other setups stay
	 * soloed, only this one is muted. Example: with list [A, B], unsoloing B mutes B, then
	 * unsoloing A empties the list and unmutes A, B and C. With side effects off, only the list
	 * and the callbacks change.
	 */
	public void unSoloSetup( SpeakerSetup soloSetup, boolean processSideEffects ) {
		if ( soloedSetups.contains( soloSetup ) ) {
			soloSetup.invokeUnsoloed( false );
			soloedSetups.remove( soloSetup );
			if ( processSideEffects ) {
				if ( soloedSetups.isEmpty() ) {
					muteOtherItems( soloSetup );
				} else {
					soloSetup.setMuted( true );
				}
			}
			soloSetup.invokeUnsoloed( true );
		}
	}

	public boolean isSoloedSetup( SpeakerSetup soloSetup ) {
		return soloedSetups.contains( soloSetup );
	}

	/**
	 * Looks up the project on every call, so it acts on whichever project is loaded at that moment
	 * and needs that project to have a sound system.
	 */
	private void muteOtherItems( SpeakerSetup setup ) {
		boolean solo = isSoloedSetup( setup );
		LOGGER.trace( String.format( "Soloing single speaker: %s, solo=%s", setup, solo ) );
		ProjectModelService modelContentService = injector.getInstance( ProjectModelService.class );
		Project project = modelContentService.getProject();
		SoundSystem soundSystem = project.getSoundSystem();
		List<SpeakerSetup> speakerSetups = soundSystem.getSpeakerSetups();
		LOGGER.trace( String.format( "Soloing single speaker: %s, total no. speaker in SoundSystem: %s", setup, speakerSetups.size() ) );
		for ( SpeakerSetup otherSetup : speakerSetups ) {
			// A setup is muted only while the given setup is soloed, and only if it is neither
			// that setup nor another soloed one; when solo is false every setup gets false.
			boolean mute = solo && !otherSetup.equals( setup ) && !isSoloedSetup( otherSetup );
			otherSetup.setMuted( mute );
			LOGGER.trace( String.format( "Speaker %s muted? %s", otherSetup, mute ) );
		}
	}
}
