package com.evberen.d3.core;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.evberen.common.config.AppConfig;
import com.evberen.common.config.UserConfig;
import com.evberen.common.model.factory.CommonModelFactory;
import com.evberen.common.model.factory.linea.LineaModelFactory;
import com.evberen.common.model.services.CommonFilterService;
import com.evberen.common.model.services.LineaFilterService;
import com.evberen.common.speaker.library.services.filter.FilterService;
import com.evberen.d3.core.config.D3AppConfig;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.persistence.formats.csv.CsvPersistenceService;
import com.evberen.d3.core.persistence.formats.xml.XmlPersistenceService;
import com.evberen.d3.core.persistence.formats.yaml.YamlPersistenceService;
import com.evberen.d3.model.persistence.base.PersistenceFormat;
import com.evberen.d3.model.persistence.base.PersistenceService;
import com.evberen.d3.model.services.filter.D3FilterService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;

import org.aeonbits.owner.ConfigFactory;

/**
 * Guice module of the core services: the configuration (one instance each for the whole
 * application, so run-time changes such as command-line switches are seen everywhere), the
 * project persistence services looked up by format name, and the filter services.
 */
public class D3CoreModule extends AbstractModule {

	@Override
	protected void configure() {
		// The persistence services are looked up by PersistenceFormat.getServiceNameKey().
		bind(PersistenceService.class).annotatedWith(Names.named(PersistenceFormat.XML.getServiceNameKey()))
				.to(XmlPersistenceService.class);
		bind(PersistenceService.class).annotatedWith(Names.named(PersistenceFormat.YAML.getServiceNameKey()))
				.to(YamlPersistenceService.class);
		bind(PersistenceService.class).annotatedWith(Names.named(PersistenceFormat.CSV.getServiceNameKey()))
				.to(CsvPersistenceService.class);

		bind(FilterService.class).to(D3FilterService.class);
		bind(CommonFilterService.class).to(LineaFilterService.class);
		// The filter services cast the filters they create to the LINEA types.
		bind(CommonModelFactory.class).to(LineaModelFactory.class);
	}

	@Provides
	@Singleton
	public D3AppConfig provideD3AppConfig() {
		// One OWNER instance for the injector, so run-time switches such as -debug set on it are
		// seen at every injection point.
		return ConfigFactory.create(D3AppConfig.class);
	}

	@Provides
	public AppConfig provideAppConfig(D3AppConfig appConfig) {
		// Returns the D3AppConfig singleton, so both types see the same values.
		return appConfig;
	}

	@Provides
	@Singleton
	public D3UserConfig provideD3UserConfig() {
		// The OWNER instance that holds the values; the proxy below delegates every non-default
		// method to it.
		D3UserConfig config = ConfigFactory.create(D3UserConfig.class);
		// The OWNER proxy answers default methods as property keys (null); those run on the interface.
		return (D3UserConfig) Proxy.newProxyInstance(D3UserConfig.class.getClassLoader(), new Class<?>[] { D3UserConfig.class },
				(proxy, method, args) -> {
					if (method.isDefault()) {
						// Invoked on the proxy, not on config, so the calls a default method makes
						// to the abstract getters come back through this handler and reach config.
						return InvocationHandler.invokeDefault(proxy, method, args);
					}
					try {
						// A reflective call, so a failure arrives wrapped in
						// InvocationTargetException.
						return method.invoke(config, args);
					} catch (InvocationTargetException e) {
						// Rethrows the getter's own exception, so callers see it as if they had
						// called config directly.
						throw e.getCause();
					}
				});
	}

	@Provides
	public UserConfig provideUserConfig(D3UserConfig userConfig) {
		// The same singleton as D3UserConfig, so values set through ConfigWriterService are seen
		// through either type.
		return userConfig;
	}

	/**
	 * The program's folder in the user's home directory (configuration, logs, cache).
	 */
	@Provides
	@Named("d3-home-path")
	public String provideD3HomePath() {
		// For example, <home>/display3. It is also the parent of the conf folder that
		// ConfigWriterService writes to.
		return Paths.get(System.getProperty("user.home"), "display3").toString();
	}
}
