/*
 * Draws the line from one ShellPart to the next and styles it by the start vertex's marker. A
 * selection property keeps the CSS "selected" pseudo-class in step with its value, and it is bound
 * both ways to the start vertex's selected flag. A listener on the start vertex's marker swaps the
 * marker style class whenever the marker changes. The end vertex is only stored and returned.
 */
package com.evberen.d3.ui.base.components.d2.d2slicepane.view;

import com.evberen.d3.ui.base.components.d2.d2slicepane.model.ShellPart;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.css.PseudoClass;
import javafx.scene.shape.Line;

public class SliceEdge extends Line
{
	private final PseudoClass SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("selected");

	private ShellPart startVertex;
	private ShellPart endVertex;
	/**
	 * invalidated runs on every change, so the pseudo-class follows the value whether it was set
	 * here or through the bound vertex.
	 */
	private BooleanProperty selected = new BooleanPropertyBase()
	{
		@Override
		protected void invalidated()
		{
			pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, get());
		}

		@Override
		public Object getBean()
		{
			return SliceEdge.class;
		}

		@Override
		public String getName()
		{
			return "selected";
		}
	};

	public SliceEdge(ShellPart startVertex, ShellPart endVertex)
	{
		this.startVertex = startVertex;
		this.endVertex = endVertex;

		getStyleClass().add("slice-line");
		refreshMarkerStyles();

		// After this binding, selecting the start vertex also marks the edge selected, and the
		// reverse.
		startVertex.selectedProperty().bindBidirectional(selected);
		startVertex.markerProperty().addListener((observable, oldValue, newValue) -> refreshMarkerStyles());
	}

	public ShellPart getStartVertex()
	{
		return startVertex;
	}

	public ShellPart getEndVertex()
	{
		return endVertex;
	}

	public boolean isSelected()
	{
		return selected.get();
	}

	private void refreshMarkerStyles()
	{
		if (startVertex == null)
		{
			return;
		}

		// All four marker classes are removed first, so the line never carries more than one of
		// them.
		getStyleClass().removeAll("audience", "avoid", "hard-avoid", "stage");

		switch (startVertex.getMarker())
		{
			case AUDIENCE:
				getStyleClass().add("audience");
				break;
			case AVOID:
				getStyleClass().add("avoid");
				break;
			case HARD_AVOID:
				getStyleClass().add("hard-avoid");
				break;
			case STAGE:
				getStyleClass().add("stage");
				break;
		}
	}
}
