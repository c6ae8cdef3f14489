package com.evberen.d3.ui.base.components.wizards.imports.base;

import com.google.inject.Injector;
import com.evberen.d3.ui.base.components.wizards.base.AbstractD3Wizard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * D3 Wizard skeleton class that has the sole purpose of grouping all the
 * Wizards that are specifically responsible for import capabilities in D3.
 *
 * Delegates any operation down to more generic wizards.
 *
 */
public abstract class AbstractImportWizard extends AbstractD3Wizard {

	/**
	 * Only adds a common supertype for import wizards; all behaviour is inherited.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(AbstractImportWizard.class);

	public AbstractImportWizard(final Injector injector, final String bundlePath, final String stylesheet)
			throws Exception {
		// Passes the arguments through; the wizard's panes are built inside this call.
		super(injector, bundlePath, stylesheet);
	}

}
