/*
 * Widget that accepts a selected entity, lists the entity classes it handles, and reports or
 * clears its selection.
 */
package com.evberen.d3.ui.base.components.widgets.base;

import com.evberen.d3.model.base.AbstractEntity;

public interface SelectionWidget<T extends AbstractEntity> extends Widget {

	public Class<? extends T>[] getSelectionClasses();

	public void setSelection(T selected);

	public boolean containsSelection();

	public void clearSelection();
}
