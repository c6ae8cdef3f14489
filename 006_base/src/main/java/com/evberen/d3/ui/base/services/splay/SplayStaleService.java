/*
 * Notifies ArraySetupService that a speaker setup's splay solve is stale whenever that setup's
 * position, tilt or turn changes. The constructor builds one property listener and registers the
 * project load and close handlers. On load, the shared listener is attached to the current setups,
 * and a structure listener goes on the sound system so that later additions and removals attach or
 * detach it. On close, both are undone.
 */
package com.evberen.d3.ui.base.services.splay;

import com.evberen.common.core.services.model.project.events.ProjectClosingListener;
import com.evberen.common.core.services.model.project.events.ProjectLoadedListener;
import com.evberen.common.utils.events.EventsService;
import com.evberen.d3.core.services.model.soundsystem.speakersetup.ArraySetupService;
import com.evberen.d3.model.base.MutableEntity;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.base.events.StructureChangedArgs;
import com.evberen.d3.model.base.events.TreeStructureChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.soundsystem.SoundSystem;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.services.ProjectModelService;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks speaker setups as having a stale splay solution whenever a setup's
 * <b>position</b>, <b>tilt</b> or <b>turn</b> property changes.
 * <p>
 * Life-cycle hooks on {@link EventsService}:
 * <ul>
 *   <li><b>ProjectLoadedListener</b> — attaches a {@code PropertyChangedListener}
 *       to every SpeakerSetup of the project's SoundSystem.</li>
 *   <li><b>ProjectClosingListener</b> — detaches those listeners again.</li>
 * </ul>
 * SpeakerSetups added to or removed from the SoundSystem while the project is
 * open are tracked via a {@link TreeStructureChangedListener} on the SoundSystem.
 */
@Singleton
public class SplayStaleService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SplayStaleService.class);

    private final ProjectModelService projectModelService;
    private final ArraySetupService arraySetupService;

    /**
     * A single instance is added to every tracked setup, so each remove call passes the very
     * object that was added earlier.
     */
    private final PropertyChangedListener setupPropertyListener;

    /**
     * Only SpeakerSetup children gain or lose the property listener; any other child added to or
     * removed from the sound system passes through untouched.
     */
    private final TreeStructureChangedListener soundSystemStructureListener = new TreeStructureChangedListener() {
        @Override
        public void handleChildAddedEvent(StructureChangedArgs<?> args) {
            Object child = args.getEntity();
            if (child instanceof SpeakerSetup) {
                attachSetupListener((SpeakerSetup) child);
            }
        }

        @Override
        public void handleChildRemovedEvent(StructureChangedArgs<?> args) {
            Object child = args.getEntity();
            if (child instanceof SpeakerSetup) {
                detachSetupListener((SpeakerSetup) child);
            }
        }
    };

    @Inject
    public SplayStaleService(EventsService eventsService,
                   ProjectModelService projectModelService,
                   ArraySetupService arraySetupService) {
        this.projectModelService = projectModelService;
        this.arraySetupService = arraySetupService;

        this.setupPropertyListener = args -> {
            String prop = args.getPropertyName();
            // Any other property returns early. A change to "name" leaves the flag alone, while a
            // "tilt" change reaches the marking call below.
            if (!"position".equals(prop) && !"tilt".equals(prop) && !"turn".equals(prop)) {
                return;
            }
            MutableEntity src = args.getSource();
            // The source is checked rather than assumed, since the event only exposes a
            // MutableEntity. The flag is only ever set to true here, never cleared.
            if (src instanceof SpeakerSetup) {
                arraySetupService.markSplaySolveStale((SpeakerSetup) src, true);
            }
        };

        // The casts give each method reference its target type, making one a ProjectLoadedListener
        // and the other a ProjectClosingListener.
        eventsService.registerEventHandler((ProjectLoadedListener) this::onProjectLoaded);
        eventsService.registerEventHandler((ProjectClosingListener) this::onProjectClosing);
    }

    private void onProjectLoaded() {
        Project project = projectModelService.getProject();
        if (project == null) return;
        SoundSystem soundSystem = project.getSoundSystem();
        if (soundSystem == null) return;

        // The structure listener is added before the loop, so setups that arrive later get the
        // property listener through handleChildAddedEvent.
        soundSystem.addStructureListener(soundSystemStructureListener);
        for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
            attachSetupListener(setup);
        }
    }

    private void onProjectClosing() {
        // The project is looked up again instead of being kept from loading, so detaching reaches
        // the setups that getProject() returns at closing time.
        Project project = projectModelService.getProject();
        if (project == null) return;
        SoundSystem soundSystem = project.getSoundSystem();
        if (soundSystem == null) return;

        // The structure listener is removed first, so no further add or remove events reattach
        // listeners once closing has begun.
        soundSystem.removeStructureListener(soundSystemStructureListener);
        for (SpeakerSetup setup : soundSystem.getSpeakerSetups()) {
            detachSetupListener(setup);
        }
    }

    private void attachSetupListener(SpeakerSetup setup) {
        setup.addEntityChangedListener(setupPropertyListener);
        LOGGER.debug("SplayStaleService: attached listener on setup {} ({})", setup.getId(), setup.getName());
    }

    private void detachSetupListener(SpeakerSetup setup) {
        setup.removeEntityChangedListener(setupPropertyListener);
        LOGGER.debug("SplayStaleService: detached listener on setup {} ({})", setup.getId(), setup.getName());
    }
}
