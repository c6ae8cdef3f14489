package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.model.base.listeners.ContentChangeListener;
import com.evberen.common.model.base.notification.Notification;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;

/**
 * Panel showing the Coverage Extent Start, Coverage Extent Stop and Reference Position
 * markers of a D4 slice.
 *
 * <p>The whole panel is hidden when none of its marker rows is visible.
 */
public class D4SliceSectionMarkersPanel extends VBox {

	private final D4SliceModel model;
	private final ListenerHandles listenerHandles;
	private final D4SliceMarkerRow startRow;
	private final D4SliceMarkerRow stopRow;
	private final D4SliceMarkerRow referenceRow;

	/**
	 * @param model the slice-level model
	 * @param cmdService for editing coverage extents and reference position
	 * @param controlsFactory factory for creating UI components
	 */
	public D4SliceSectionMarkersPanel(D4SliceModel model,
			SliceCommandUIService cmdService,
			ControlsFactoryUIService controlsFactory) {
		this.model = model;
		this.listenerHandles = new ListenerHandles();

		setSpacing( 2 );

		var label = new Label( "COVERAGE & REFERENCE" );
		label.setStyle( "-fx-text-fill: #666666; -fx-font-size: 11px; -fx-font-weight: bold;" );

		startRow = new D4SliceMarkerRow( "COVERAGE START", controlsFactory,
			( x, z ) -> cmdService.setCoverageExtentStart( model, x, z ) );

		stopRow = new D4SliceMarkerRow( "COVERAGE STOP", controlsFactory,
			( x, z ) -> cmdService.setCoverageExtentStop( model, x, z ) );

		referenceRow = new D4SliceMarkerRow( "REFERENCE POINT", controlsFactory,
			( x, z ) -> cmdService.setReferencePosition( model, x, z ) );

		getChildren().addAll( label, new Separator(), startRow, stopRow, referenceRow );

		// Listeners are attached before the first refresh, and refresh runs once here, so the rows
		// and panel visibility match the model even if no change notification ever arrives.
		attachModelListeners();
		refresh();
	}

	private void attachModelListeners() {
		ContentChangeListener listener = this::handleModelChange;
		listenerHandles.attachListener( model, listener );
	}

	private void handleModelChange( Notification notification ) {
		// Only the three marker properties trigger a refresh; other model changes leave the rows
		// untouched.
		if( notification.isChangedAny( "startCoverageExtentPosition",
				"stopCoverageExtentPosition", "referencePosition" ) ) {
			refresh();
		}
	}

	private void refresh() {
		startRow.update( model.getStartCoverageExtentPosition() );
		stopRow.update( model.getStopCoverageExtentPosition() );

		var ref = model.getReferencePosition();
		// A missing reference position is passed on as null rather than converted.
		referenceRow.update( ref == null ? null : ref.toPosition2D() );

		// Hide entire panel if all rows are hidden
		boolean any = startRow.isVisible() || stopRow.isVisible() || referenceRow.isVisible();
		// Visibility alone would still leave the empty panel's spacing and label in the parent
		// layout; clearing managed as well removes it from layout so no gap remains.
		setVisible( any );
		setManaged( any );
	}

	public void dispose() {
		// Detaching first stops model notifications from calling refresh on rows that are being
		// disposed.
		listenerHandles.detachAll();
		startRow.dispose();
		stopRow.dispose();
		referenceRow.dispose();
	}

	D4SliceMarkerRow getStartRow() { return startRow; }
	D4SliceMarkerRow getStopRow() { return stopRow; }
	D4SliceMarkerRow getReferenceRow() { return referenceRow; }
}
