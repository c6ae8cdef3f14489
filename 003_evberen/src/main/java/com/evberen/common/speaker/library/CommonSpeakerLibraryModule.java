package com.evberen.common.speaker.library;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.evberen.common.config.AppConfig;
import com.evberen.common.config.UserConfig;
import com.evberen.common.speaker.library.legacy.LegacyDeviceLibraryService;
import com.evberen.common.speaker.library.legacy.LegacySpeakerLibrary;
import com.evberen.common.speaker.library.legacy.LegacySpeakerLibraryConverter;
import com.evberen.common.speaker.library.services.filter.FilterConversionService;
import com.evberen.d3.speakerlibrary.api.SpeakerAPI;

import java.nio.file.Path;

import org.slf4j.LoggerFactory;

/**
 * Guice module for the speaker library subsystem.
 *
 * <p>Binds the {@code @Named("repo")} library, the {@code @Named("legacy")} library,
 * the unannotated {@code ISpeakerLibrary} composite delegator, and all supporting services.
 */
public class CommonSpeakerLibraryModule extends AbstractModule {

    @Override
    protected void configure() {
        // The "repo" and "legacy" bindings stay distinct so the composite can inject each by name
        // alongside the unnamed binding.
        bind(ISpeakerLibrary.class).annotatedWith(Names.named("repo")).to(RepoSpeakerLibrary.class).in(Singleton.class);
        bind(ISpeakerLibrary.class).annotatedWith(Names.named("legacy")).to(LegacySpeakerLibrary.class).in(Singleton.class);
        // The unannotated binding is what plain ISpeakerLibrary injections receive.
        bind(ISpeakerLibrary.class).to(CompositeSpeakerLibrary.class).in(Singleton.class);

        // Supporting services.
        bind(LegacyDeviceLibraryService.class).in(Singleton.class);
        bind(LegacySpeakerLibraryConverter.class).in(Singleton.class);
        bind(FilterConversionService.class).in(Singleton.class);
    }

    /**
     * Provides the speaker data source based on the {@code speakerlibrary.source}
     * system property (or the configured default from {@link AppConfig}).
     *
     * <p>Recognised values:
     * <ul>
     *   <li>{@code archive} - backed by read-only {@code .dat} archives</li>
     *   <li>anything else - backed by the on-disk speaker repo</li>
     * </ul>
     */
    @Singleton
    @Provides
    public SpeakerDataSource provideSpeakerDataSource(AppConfig appConfig,
                                                       FilesystemSpeakerDataSource filesystem,
                                                       ArchiveSpeakerDataSource archive) {
        // A system property overrides the configured source; the config value is only the
        // fallback.
        String source = System.getProperty("speakerlibrary.source", appConfig.speakerLibrarySource());
        // Matching ignores case, and any value other than "archive", including an empty one,
        // selects the filesystem source.
        boolean useArchive = "archive".equalsIgnoreCase(source);
        LoggerFactory.getLogger(CommonSpeakerLibraryModule.class)
                .info("Speaker data source: {}", useArchive ? "archive" : "filesystem");
        // Both sources are constructed for injection, but only the returned one serves as the
        // singleton data source.
        return useArchive ? archive : filesystem;
    }

    /**
     * Provides the {@link SpeakerAPI} pointed at the legacy speaker library directory
     * ({@code D3/Outputs/Speaker-Data/legacy/}) inside the repository.
     */
    @Singleton
    @Provides
    public SpeakerAPI provideSpeakerApi(AppConfig appConfig, UserConfig userConfig) {
        final String repoPath;
        // Root selection mirrors ArchiveSpeakerDataSource.init, so both read from the same repo
        // root in each mode.
        if (appConfig.isProduction()) {
            repoPath = appConfig.speakerLibraryProdPath();
        } else {
            repoPath = userConfig.speakerLibraryDevPath();
        }
        // Absolute and normalised so SpeakerAPI receives a stable path whatever the working
        // directory.
        final String repoLegacyPath = Path.of(repoPath, "D3", "Outputs", "Speaker-Data", "legacy")
                .toAbsolutePath()
                .normalize()
                .toString();
        return new SpeakerAPI(repoLegacyPath);
    }
}
