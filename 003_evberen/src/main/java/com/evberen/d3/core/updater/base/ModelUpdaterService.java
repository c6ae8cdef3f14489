/*
 * Routes project lifecycle events and model change notifications to every registered ModelUpdater
 * as typed handler calls. The constructor subscribes to project events through the EventsService.
 * When a project is created, the service attaches itself and three lambda listeners to the venue,
 * its layers, the face tree, the sound system, the input settings and the coverage; when a project
 * is closing, it detaches them before telling the updaters. Every notification is fanned out
 * through forEachUpdater in registration order. Attach and detach calls must stay paired, because
 * the only record of what was attached is held by the model objects themselves.
 */
package com.evberen.d3.core.updater.base;

import com.google.inject.Injector;
import com.evberen.common.core.services.model.project.events.ProjectClosedListener;
import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.core.services.model.project.events.ProjectCreatedListener;
import com.evberen.common.core.services.model.project.events.ProjectLoadedListener;
import com.evberen.common.core.services.model.project.events.ProjectLoadingListener;
import com.evberen.common.core.services.model.project.events.ProjectSavedListener;
import com.evberen.common.utils.events.EventsService;
import com.evberen.d3.model.base.AbstractEntity;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.coverage.Coverage;
import com.evberen.d3.model.project.coverage.events.CoverageChangedListener;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.base.AbstractSpeaker;
import com.evberen.d3.model.project.soundsystem.input.InputGroup;
import com.evberen.d3.model.project.soundsystem.input.InputSettings;
import com.evberen.d3.model.project.soundsystem.mechanics.base.AbstractMechanicalPart;
import com.evberen.d3.model.project.venue.Venue;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.Composite;
import com.evberen.d3.model.project.venue.shell.events.SubtreeChangedListener;
import com.evberen.d3.model.services.ProjectModelService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * As a singleton, one instance per injector receives all model notifications and keeps the one
 * shared list of updaters.
 */
@Singleton
public class ModelUpdaterService implements
    PropertyChangedListener, TreeStructureChangedListener,
    CoverageChangedListener {

  /*
   * Fields
   */

  private final List<ModelUpdater> modelUpdaterList;

  /**
   * A JavaFX change can hold several sub-changes, so every one is walked with next(). A
   * replacement reports both added and removed, so the removed branch runs and then the added one.
   */
  private ListChangeListener<Layer> layersChangedListener = c -> {
    while (c.next()) {
      // Listeners on removed layers are dropped before the updaters are told, so the updaters' own
      // edits to a removed layer are no longer reported.
      if (c.wasRemoved()) {
        for (Layer layer : c.getRemoved()) {
          discardLayerListeners(layer);
        }
        // Only the layers removed in this sub-change are passed on, not every layer removed in the
        // whole change.
        forEachUpdater(updater -> updater.handleLayersRemovedEvent(c.getRemoved()));
      }
      if (c.wasAdded()) {
        // Listeners on added layers are attached before the updaters are notified, so changes made
        // by an updater while handling the event are already reported.
        for (Layer layer : c.getAddedSubList()) {
          registerLayerListeners(layer);
        }
        forEachUpdater(updater -> updater.handleLayersAddedEvent(c.getAddedSubList()));
      }
    }
  };

  /**
   * A single shared instance is added to each layer's name, color and visible properties and its
   * composites list, so removeListener can find and drop the same object.
   */
  private InvalidationListener layerChangedListener = obs -> {
    // A property change yields the owning layer through getBean and the property's name; the
    // composites list is not a ReadOnlyProperty, so its changes reach updaters with a null layer
    // and a null name.
    if (obs instanceof ReadOnlyProperty<?>) {
      ReadOnlyProperty<?> property = ((ReadOnlyProperty<?>) obs);
      forEachUpdater(updater -> updater.handleLayerChangedEvent(((Layer) property.getBean()), property.getName()));
    } else {
      // TODO: special case for Composite list change
      forEachUpdater(updater -> updater.handleLayerChangedEvent(null, null));
    }
  };

  /**
   * Attached to the venue shell's root group, this keeps face listeners in step with the tree
   * after the initial walk in registerVenueShellListeners.
   */
  private SubtreeChangedListener venueShellChangedListener = args -> {
    AbstractVenueEntity element = args.getElement();
    // Groups and any other non-face elements are ignored here.
    if (element instanceof Face == false) return;
    Face face = (Face) element;
    // Change types other than ADDED and REMOVED fall to the default branch and do nothing.
    switch (args.getChangeType()) {
      case ADDED:
        registerFaceListeners(face);
        forEachUpdater(updater -> updater.handleFaceAddedEvent(face));
        break;
      case REMOVED:
        discardFaceListeners(face);
        forEachUpdater(updater -> updater.handleFaceRemovedEvent(face));
        break;
      default:
    }
  };

  /*
   * Constructor
   */

  @Inject
  public ModelUpdaterService(Injector injector) {
    // The list starts empty, so events that arrive before registerModelUpdater is called reach no
    // updater.
    this.modelUpdaterList = new ArrayList<>();

    // The handlers below capture projectModelService and read the current project each time an
    // event fires, not when the service is constructed.
    EventsService eventsService = injector.getInstance(EventsService.class);
    ProjectModelService projectModelService = injector.getInstance(ProjectModelService.class);

    // Only creation attaches the model listeners; the loading, loaded and saved handlers below
    // only forward the event.
    eventsService.registerEventHandler(new ProjectCreatedListener() {
      @Override
      public void handleProjectCreatedEvent() {
        Project project = projectModelService.getProject();
        registerProjectListeners(project);
        forEachUpdater(updater -> updater.handleProjectCreatedEvent(project));
      }
    });

    eventsService.registerEventHandler(new ProjectLoadingListener() {
      @Override
      public void handleProjectLoadingEvent() {
        Project project = projectModelService.getProject();
        forEachUpdater(updater -> updater.handleProjectLoadingEvent(project));
      }
    });

    eventsService.registerEventHandler(new ProjectLoadedListener() {
      @Override
      public void handleProjectLoadedEvent() {
        Project project = projectModelService.getProject();
        forEachUpdater(updater -> updater.handleProjectLoadedEvent(project));
      }
    });

    eventsService.registerEventHandler(new ProjectSavedListener() {
      @Override
      public void handleProjectSavedEvent() {
        Project project = projectModelService.getProject();
        forEachUpdater(updater -> updater.handleProjectSavedEvent(project));
      }
    });

    // Listeners are detached while the model service still returns the closing project, and before
    // the updaters hear of it.
    eventsService.registerEventHandler(new ProjectClosingListener() {
      @Override
      public void handleProjectClosingEvent() {
        Project project = projectModelService.getProject();
        discardProjectListeners(project);
        forEachUpdater(updater -> updater.handleProjectClosingEvent(project));
      }
    });

    eventsService.registerEventHandler(new ProjectClosedListener() {
      @Override
      public void handleProjectClosedEvent() {
        // No project is passed here, since closing has already been handled.
        forEachUpdater(updater -> updater.handleProjectClosedEvent());
      }
    });
  }

  /*
   * Public Methods
   */

  public void registerModelUpdater(ModelUpdater... modelUpdater) {
    // An explicit null array is ignored, and a call with no arguments adds nothing.
    if(modelUpdater != null) {
      for (ModelUpdater updater : modelUpdater) {
        // Duplicates are not checked, so an updater registered twice receives every event twice
        // and is initialised twice.
        modelUpdaterList.add(updater);
        updater.initialise();
      }
    }
  }

  /*
   * Private Methods
   */

  private void forEachUpdater(Consumer<ModelUpdater> consumer) {
    // Updaters are called in registration order; an exception thrown by one handler leaves this
    // loop, so later updaters miss that event.
    for (ModelUpdater updater : modelUpdaterList) {
      consumer.accept(updater);
    }
  }

  /*
   * Project Listeners
   * ==================================================
   */

  public void registerProjectListeners(Project project) {
    // Venue property changes reach handleEntityChangedEvent through this registration.
    project.getVenue().addEntityChangedListener(this);

    // Layer change notifications
    ObservableList<Layer> layers = project.getVenue().getShell().getLayers();
    // Layers that already exist get listeners first; the list listener then covers layers added
    // later.
    for (Layer layer : layers) {
      registerLayerListeners(layer);
    }
    layers.addListener(layersChangedListener);

    SoundSystem soundSystem = project.getVenue().getSoundSystem();

    // Speaker setups and speakers
    soundSystem.addStructureListener(this);

    // InputSettings
    InputSettings inputSettings = soundSystem.getInputSettings();
    // InputSettings reports child input groups structurally and its own properties as entity
    // changes, so it is registered for both.
    inputSettings.addStructureListener(this);
    inputSettings.addEntityChangedListener(this);
    // Existing groups and their nested groups are walked recursively through addInputGroup.
    inputSettings.getInputGroups().forEach(inputGroup -> addInputGroup(inputGroup));

    // Coverage
    project.getVenue().getCoverage().addListener(this);

    // Venue Geometry changes
    registerVenueShellListeners(project);
  }

  /**
   * Must undo exactly what registerProjectListeners attached, or the service keeps receiving
   * events from a closed project.
   */
  public void discardProjectListeners(Project project) {
    project.getVenue().removeEntityChangedListener(this);

    // Venue Geometry changes
    discardVenueShellListeners(project);

    // Layer change notifications
    ObservableList<Layer> layers = project.getVenue().getShell().getLayers();
    for (Layer layer : layers) {
      discardLayerListeners(layer);
    }
    layers.removeListener(layersChangedListener);

    SoundSystem soundSystem = project.getVenue().getSoundSystem();

    // Speaker setups and speakers
    soundSystem.removeStructureListener(this);

    // InputSettings
    InputSettings inputSettings = soundSystem.getInputSettings();
    inputSettings.removeStructureListener(this);
    inputSettings.removeEntityChangedListener(this);
    // Recursion mirrors addInputGroup, so nested groups lose their listeners as well.
    inputSettings.getInputGroups().forEach(inputGroup -> removeInputGroup(inputGroup));

    // Coverage
    project.getVenue().getCoverage().removeListener(this);
  }

  /*
   * Venue Shell Listeners
   * ==================================================
   */

  private void registerVenueShellListeners(Project project) {
    Group root = project.getVenueShell().getRoot();
    root.addSubtreeChangedListener(venueShellChangedListener);
    // Existing faces are walked once here; faces added or removed later are handled by
    // venueShellChangedListener.
    forEachFace(root, this::registerFaceListeners);
  }

  private void discardVenueShellListeners(Project project) {
    Group root = project.getVenueShell().getRoot();
    root.removeSubtreeChangedListener(venueShellChangedListener);
    forEachFace(root, this::discardFaceListeners);
  }

  private void registerFaceListeners(Face face) {
    // Only a QuadFace gets an entity listener, so other face types are reported when added or
    // removed, but their property changes are not heard.
    if (face instanceof QuadFace) face.addEntityChangedListener(this);
  }

  private void discardFaceListeners(Face face) {
    if (face instanceof QuadFace) face.removeEntityChangedListener(this);
  }

  /**
   * Depth-first walk; for example, children [G, F3] with G holding [F1, F2] visit F1, F2, then F3,
   * and children that are neither Face nor Composite are skipped.
   */
  private void forEachFace(Composite<?> composite, Consumer<Face> action) {
    for (AbstractVenueEntity child : composite.getChildren()) {
      if (child instanceof Face) {
        action.accept(((Face) child));
      } else if (child instanceof Composite) {
        forEachFace(((Composite<?>) child), action);
      }
    }
  }

  /*
   ============================================================
   Entity Listener Registration
   ==================================================
   */

  /*
   * Layers
   * ==================================================
   */

  public void registerLayerListeners(Layer layer) {
    // The same instance is used four times, so layerChangedListener must be used for these
    // observables in discardLayerListeners too.
    layer.nameProperty().addListener(layerChangedListener);
    layer.colorProperty().addListener(layerChangedListener);
    layer.visibleProperty().addListener(layerChangedListener);
    layer.getComposites().addListener(layerChangedListener);
  }

  public void discardLayerListeners(Layer layer) {
    layer.nameProperty().removeListener(layerChangedListener);
    layer.colorProperty().removeListener(layerChangedListener);
    layer.visibleProperty().removeListener(layerChangedListener);
    layer.getComposites().removeListener(layerChangedListener);
  }

  /*
   * Sound System
   * ==================================================
   */

  @Override
  public void handleChildAddedEvent(StructureChangedArgs<?> args) {
    // Structure events from both the sound system and the input settings arrive here; the first
    // matching type wins, and entities of other types are ignored.
    if (args.getEntity() instanceof SpeakerSetup) {
      SpeakerSetup setup = (SpeakerSetup) args.getEntity();
      setup.addEntityChangedListener(this);
      forEachUpdater(updater -> updater.handleSpeakerSetupAddedEvent(setup));
    } else if (args.getEntity() instanceof AbstractSpeaker) {
      AbstractSpeaker speaker = (AbstractSpeaker) args.getEntity();
      speaker.addEntityChangedListener(this);
      forEachUpdater(updater -> updater.handleSpeakerAddedEvent(speaker));
    } else if (args.getEntity() instanceof AbstractMechanicalPart) {
      AbstractMechanicalPart part = (AbstractMechanicalPart) args.getEntity();
      part.addEntityChangedListener(this);
      forEachUpdater(updater -> updater.handleMechanicalPartAddedEvent(part));
    } else if (args.getEntity() instanceof InputGroup) {
      InputGroup inputGroup = (InputGroup) args.getEntity();
      // Nested groups carried by the new group are covered by the recursion, but updaters get a
      // single added event for the top group only.
      addInputGroup(inputGroup);
      forEachUpdater(updater -> updater.handleInputGroupAddedEvent(inputGroup));
    }
  }

  private void addInputGroup(InputGroup inputGroup) {
    inputGroup.addEntityChangedListener(this);
    inputGroup.getInputGroups().forEach(childGroup -> addInputGroup(childGroup));
  }

  @Override
  public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
    // Mirrors handleChildAddedEvent, so each entity type registered there is unregistered here.
    if (args.getEntity() instanceof SpeakerSetup) {
      SpeakerSetup setup = (SpeakerSetup) args.getEntity();
      setup.removeEntityChangedListener(this);
      forEachUpdater(updater -> updater.handleSpeakerSetupRemovedEvent(setup));
    } else if (args.getEntity() instanceof AbstractSpeaker) {
      AbstractSpeaker speaker = (AbstractSpeaker) args.getEntity();
      speaker.removeEntityChangedListener(this);
      forEachUpdater(updater -> updater.handleSpeakerRemovedEvent(speaker));
    } else if (args.getEntity() instanceof AbstractMechanicalPart) {
      AbstractMechanicalPart part = (AbstractMechanicalPart) args.getEntity();
      part.removeEntityChangedListener(this);
      forEachUpdater(updater -> updater.handleMechanicalPartRemovedEvent(part));
    } else if (args.getEntity() instanceof InputGroup) {
      InputGroup inputGroup = (InputGroup) args.getEntity();
      removeInputGroup(inputGroup);
      forEachUpdater(updater -> updater.handleInputGroupRemovedEvent(inputGroup));
    }
  }

  private void removeInputGroup(InputGroup inputGroup) {
    inputGroup.removeEntityChangedListener(this);
    inputGroup.getInputGroups().forEach(childGroup -> removeInputGroup(childGroup));
  }

  /*
   * Entity Changes
   * ==================================================
   */

  @Override
  public void handleEntityChangedEvent(PropertyChangedArgs args) {
    // The first matching source type decides the handler; sources of other types are dropped
    // without notice.
    if(args.getSource() instanceof Venue) {
      Venue venue = ((Venue) args.getSource());
      forEachUpdater(updater -> updater.handleVenueChangedEvent(venue, args.getPropertyName()));
    } else if(args.getSource() instanceof SoundSystem) {
      SoundSystem soundSystem = ((SoundSystem) args.getSource());
      forEachUpdater(updater -> updater.handleSoundSystemChangedEvent(soundSystem, args.getPropertyName()));
    } else if(args.getSource() instanceof SpeakerSetup) {
      SpeakerSetup speakerSetup = ((SpeakerSetup) args.getSource());
      // Speaker setup changes also pass the full args object to updaters, unlike the other
      // branches.
      forEachUpdater(updater -> updater.handleSpeakerSetupChangedEvent(speakerSetup, args.getPropertyName(), args));
    } else if(args.getSource() instanceof AbstractSpeaker) {
      AbstractSpeaker speaker = ((AbstractSpeaker) args.getSource());
      forEachUpdater(updater -> updater.handleSpeakerChangedEvent(speaker, args.getPropertyName()));
    } else if(args.getSource() instanceof AbstractMechanicalPart) {
      AbstractMechanicalPart part = ((AbstractMechanicalPart) args.getSource());
      forEachUpdater(updater -> updater.handleMechanicalPartChangedEvent(part, args.getPropertyName()));
    } else if(args.getSource() instanceof InputSettings) {
      InputSettings inputSettings = ((InputSettings) args.getSource());
      forEachUpdater(updater -> updater.handleInputSettingsChangedEvent(inputSettings, args.getPropertyName()));
    } else if(args.getSource() instanceof InputGroup) {
      InputGroup inputGroup = ((InputGroup) args.getSource());
      forEachUpdater(updater -> updater.handleInputGroupChangedEvent(inputGroup, args.getPropertyName()));
    } else if(args.getSource() instanceof Face) {
      Face face = ((Face) args.getSource());
      forEachUpdater(updater -> updater.handleFaceChangedEvent(face, args.getPropertyName()));
    }
  }

  /*
   * Coverage Listener
   * ==================================================
   */

  @Override
  public void handleCoverageExtended(Coverage.Zone zone, AbstractEntity entity) {
    // Coverage events are forwarded unchanged, zone and entity included.
    forEachUpdater(updater -> updater.handleCoverageExtended(zone, entity));
  }

  @Override
  public void handleCoverageShrunk(Coverage.Zone zone, AbstractEntity entity) {
    forEachUpdater(updater -> updater.handleCoverageShrunk(zone, entity));
  }

  @Override
  public void handleAudienceHeightChanged(Composite<?> composite,
      double oldHeight, double newHeight) {
    // Both the old and new heights are forwarded, so updaters can work out the difference
    // themselves.
    forEachUpdater(updater -> updater.handleAudienceHeightChanged(composite, oldHeight, newHeight));
  }

}
