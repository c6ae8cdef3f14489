/*
 * Abstract renderer base that adds an injected model factory service for subclasses and passes the
 * renderer id straight to AbstractRenderer.
 */
package com.evberen.d3.ui.base.rendering.renderers.base;

import com.evberen.d3.ui.base.services.utils.ModelFactoryUIService;

import javax.inject.Inject;

public abstract class AbstractModelRenderer extends AbstractRenderer {

	@Inject
	protected ModelFactoryUIService modelFactoryService;

	public AbstractModelRenderer(String rendererId) {
		super(rendererId);
	}

}
