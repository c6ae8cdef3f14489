/*
 * Two round trips are checked here. The first builds a viewer model with known angles, position
 * and parallel projection and captures it as a camera preset through CameraPresetService. It saves
 * the project into an in-memory XML stream with the preset list as extra data, opens a fresh
 * project, loads the bytes back and checks the preset's fields. The second changes distance units,
 * standing height and a shortcut in the injected user config, writes the config to user.properties
 * and rereads it through ConfigFactory. A finally block puts the three properties back.
 */
package com.evberen.d3.jobs;

import static com.evberen.d3.jobs.D3TestContext.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberen.common.javafx.components.fxviewer.CameraPreset;
import com.evberen.common.javafx.components.fxviewer.ViewerModel;
import com.evberen.common.utils.Pair;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.d3.core.config.ConfigWriterService;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.services.model.project.ProjectService;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.persistence.base.PersistenceParams;
import com.evberen.d3.ui.base.model.MainViewerModel;
import com.evberen.d3.ui.base.model.Shortcut;
import com.evberen.d3.ui.base.model.UIModel;
import com.evberen.d3.ui.base.services.CameraPresetService;
import com.evberen.d3.ui.base.services.ShortcutService;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aeonbits.owner.ConfigFactory;
import org.junit.jupiter.api.Test;

/** Camera presets; settings and shortcuts written to the user config and read back. */
class ViewSettingsJobsTest {

    /**
     * Resolved against the real home directory, so the settings test writes the running user's
     * config file; the test checks only that the file exists after persisting.
     */
    private static Path userProperties() {
        return Paths.get(System.getProperty("user.home"), "display3", "conf", "user.properties");
    }

    @Test
    void cameraPresetIsCapturedAndKeptInTheProjectFile() throws Exception {
        Injector in = D3TestContext.newProject();
        UIModel ui = in.getInstance(UIModel.class);
        ProjectService projects = in.getInstance(ProjectService.class);
        MainViewerModel viewer = new MainViewerModel();
        viewer.getHorViewingRotate().setAngle(35);
        viewer.getVerViewingRotate().setAngle(-20);
        // Only the z value, -60, is asserted after loading; x and y are not read back.
        viewer.setViewingPosition(4, 5, -60);
        viewer.setProjection(ViewerModel.Projection.PARALLEL);
        CameraPreset preset = in.getInstance(CameraPresetService.class).createCameraPreset(viewer, "Camera 1");
        // setAll replaces any existing presets with this one, which is why exactly one preset is
        // expected back.
        ui.getCameraPresets().setAll(preset);

        // saved as the project save does it, with the presets as extra data
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        Map<String, Object> extra = new HashMap<>();
        extra.put("camera-presets", ui.getCameraPresets());
        // The "camera-presets" key is the one the loaded map is read with below; the two must
        // match.
        projects.saveProject(file, PersistenceFormat.XML, extra, new PersistenceParams(), D3TestContext.taskContext());
        // A new project is opened between save and load, so the values checked come from the saved
        // bytes and not from the project still open.
        D3TestContext.newProject();
        Map<String, Object> loaded = projects.loadProject(new ByteArrayInputStream(file.toByteArray()), PersistenceFormat.XML,
                new PersistenceParams(), D3TestContext.taskContext());

        // loadProject returns a Map of Object values, so the list cast cannot be checked by the
        // compiler.
        @SuppressWarnings("unchecked")
        List<CameraPreset> back = (List<CameraPreset>) loaded.get("camera-presets");
        assertEquals(1, back.size());
        CameraPreset camera = back.get(0);
        assertEquals("Camera 1", camera.getName());
        // The tolerance of 1e-9 allows for the doubles passing through XML text.
        assertEquals(35, camera.getHorAngle(), 1e-9);
        assertEquals(-20, camera.getVerAngle(), 1e-9);
        assertEquals(-60, camera.getZPos(), 1e-9);
        assertEquals(ViewerModel.Projection.PARALLEL, camera.getProjection());
    }

    @Test
    void settingsAndShortcutsAreWrittenToTheUserConfig() throws Exception {
        Injector in = D3TestContext.injector();
        D3UserConfig config = in.getInstance(D3UserConfig.class);
        ShortcutService shortcuts = in.getInstance(ShortcutService.class);
        // The original values are read before any change so the finally block can restore them for
        // the tests that share this injector.
        String units = config.getProperty("units.distance");
        String standing = config.getProperty("audience.height.standing");
        String splKey = config.getProperty("executesplcalculationaction.shortcut");
        try {
            // the settings dialog saves in one batch; the config file is written on exit
            config.setProperties(List.of(new Pair<>("units.distance", "IMPERIAL"), new Pair<>("audience.height.standing", "1.7")));
            // The enum is derived from the "units.distance" string just set, so the batch update
            // is visible at once.
            assertEquals(DistanceUnits.IMPERIAL, config.distanceUnits());

            // an edited shortcut is validated and normalised before it is set
            onFx(() -> {
                shortcuts.initShortcuts();
                return null;
            });
            Shortcut calculate = shortcuts.getShortcut("executesplcalculationaction.shortcut");
            assertNotNull(calculate);
            assertTrue(shortcuts.getUserShortcutsSorted().contains(calculate));
            // A modifier-only combination is rejected, while a modifier plus a key passes even
            // with spaces and lower case.
            assertFalse(shortcuts.validateShortcut("ctrl+shift"));
            assertTrue(shortcuts.validateShortcut("shift + f6"));
            // Normalising turns "shift + f6" into "SHIFT + F6", and setting the key writes it
            // through to the config property, as the next line checks.
            calculate.setKey(shortcuts.normalizeShortcut("shift + f6"));
            assertEquals("SHIFT + F6", config.getProperty("executesplcalculationaction.shortcut"));

            in.getInstance(ConfigWriterService.class).persistUserConfig();
            assertTrue(Files.exists(userProperties()));
            // A new instance from ConfigFactory, unlike the injected one, must get its values from
            // its sources, so matching values show the persisted file holds them.
            D3UserConfig reread = ConfigFactory.create(D3UserConfig.class);
            assertEquals(DistanceUnits.IMPERIAL, reread.distanceUnits());
            assertEquals(1.7, reread.audienceHeightStanding(), 1e-9);
            assertEquals("SHIFT + F6", reread.getProperty("executesplcalculationaction.shortcut"));
        } finally {
            // Runs even when an assertion fails, so later tests see the original settings.
            config.setProperty("units.distance", units);
            config.setProperty("audience.height.standing", standing);
            config.setProperty("executesplcalculationaction.shortcut", splKey);
        }
    }
}
