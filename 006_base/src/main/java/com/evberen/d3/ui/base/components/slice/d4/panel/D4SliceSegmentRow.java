package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Table-row component displaying the vertex badge, coordinate editors (x, z),
 * coverage type dropdown, and listening height type dropdown + custom height spinner.
 *
 * <p>This component is a pure view - it receives data via update() and delegates
 * all mutations to SliceCommandUIService.
 */
public class D4SliceSegmentRow extends HBox {

	static final double SPINNER_PREF_WIDTH = 100.0;
	static final double COVERAGE_PREF_WIDTH = 120.0;

	/**
	 * Index of this segment's start vertex; it is fixed for the row's lifetime and used as the
	 * target of every command.
	 */
	private final int segmentIndex;
	private final D4SliceModel model;
	private final SliceCommandUIService cmdService;

	private StackPane vertexBadge;
	private Text badgeNumberText;
	private LengthSpinner xSpinner;
	private LengthSpinner zSpinner;
	private ComboBox<CoverageType> coverageCombo;
	private ComboBox<ListeningHeight.Type> heightTypeCombo;
	private LengthSpinner customHeightSpinner;

	private boolean updating;  // guard to suppress commit handlers during programmatic updates
	private boolean selected;
	private boolean highlighted;
	private CoverageType currentCoverage;

	/**
	 * @param segmentIndex index of the start vertex of this segment
	 * @param model the slice-level model
	 * @param cmdService for executing commands
	 * @param controlsFactory factory for creating UI components
	 */
	public D4SliceSegmentRow( int segmentIndex, D4SliceModel model,
			SliceCommandUIService cmdService, ControlsFactoryUIService controlsFactory ) {
		this.segmentIndex = segmentIndex;
		this.model = model;
		this.cmdService = cmdService;

		setSpacing( 15 );
		setAlignment( Pos.CENTER_LEFT );
		setPadding( new Insets( 5 ) );

		createControls( controlsFactory );
		wireListeners();
	}

	private void createControls( ControlsFactoryUIService factory ) {
		// Vertex badge (number in circle)
		var circle = new Circle( 12 );
		circle.setFill( Color.WHITE );
		circle.setStroke( Color.BLACK );
		circle.setStrokeWidth( 2 );

		badgeNumberText = new Text();
		badgeNumberText.setFont( Font.font( "System", FontWeight.BOLD, 12 ) );
		badgeNumberText.setFill( Color.BLACK );

		vertexBadge = new StackPane( circle, badgeNumberText );
		vertexBadge.setMinSize( 26, 26 );
		vertexBadge.setMaxSize( 26, 26 );

		// X spinner with fixed width
		xSpinner = factory.createLengthSpinnerHorizontal();
		xSpinner.setStyle( "-fx-padding: 0em;" );
		xSpinner.setPrefWidth( SPINNER_PREF_WIDTH );

		// Z spinner with fixed width
		zSpinner = factory.createLengthSpinnerHorizontal();
		zSpinner.setStyle( "-fx-padding: 0em;" );
		zSpinner.setPrefWidth( SPINNER_PREF_WIDTH );

		// Custom height spinner (for CUSTOM mode) with fixed width
		customHeightSpinner = factory.createLengthSpinnerHorizontal();
		customHeightSpinner.setPrefWidth( COVERAGE_PREF_WIDTH );
		customHeightSpinner.setMaxWidth( COVERAGE_PREF_WIDTH );
		// Negative custom listening heights cannot be entered.
		customHeightSpinner.setMinValue( 0.0 );

		// Coverage type dropdown with fixed width
		coverageCombo = new ComboBox<>( FXCollections.observableArrayList( CoverageType.values() ) );
		coverageCombo.setPrefWidth( COVERAGE_PREF_WIDTH );
		coverageCombo.setMaxWidth( COVERAGE_PREF_WIDTH );

		// Listening height type dropdown with fixed width
		heightTypeCombo = new ComboBox<>( FXCollections.observableArrayList( ListeningHeight.Type.values() ) );
		heightTypeCombo.setPrefWidth( COVERAGE_PREF_WIDTH );
		heightTypeCombo.setMaxWidth( COVERAGE_PREF_WIDTH );

		// Container for coverage dropdown and height controls
		var zoneLayout = new VBox( 5 );
		zoneLayout.setMaxWidth( COVERAGE_PREF_WIDTH );
		zoneLayout.getChildren().addAll(
			coverageCombo,
			heightTypeCombo,
			customHeightSpinner  // always present, visibility controlled by update()
		);

		getChildren().addAll( vertexBadge, xSpinner, zSpinner, zoneLayout );
	}

	private void wireListeners() {
		// X coordinate commit
		xSpinner.getValueFactory().valueProperty().addListener( ( obs, oldVal, newVal ) -> {
			if( !updating && newVal != null ) {
				// Moving a vertex needs both coordinates, so the other spinner's current value is
				// sent along with the new one. Null values are skipped because a command cannot be
				// built from them.
				cmdService.moveVertex( model, segmentIndex, newVal, zSpinner.getValue() );
			}
		} );

		// Z coordinate commit
		zSpinner.getValueFactory().valueProperty().addListener( ( obs, oldVal, newVal ) -> {
			if( !updating && newVal != null ) {
				cmdService.moveVertex( model, segmentIndex, xSpinner.getValue(), newVal );
			}
		} );

		// Coverage type change
		coverageCombo.valueProperty().addListener( ( obs, oldVal, newVal ) -> {
			if( !updating && newVal != null ) {
				cmdService.setSegmentCoverage( model, segmentIndex, newVal );
			}
		} );

		// Listening height type change
		heightTypeCombo.valueProperty().addListener( ( obs, oldVal, newVal ) -> {
			if( !updating && newVal != null ) {
				// Switching to CUSTOM uses whatever the custom spinner already holds; for STANDING
				// and SEATING that value is ignored.
				var height = toListeningHeight( newVal, customHeightSpinner.getValue() );
					cmdService.setSegmentListeningHeight( model, segmentIndex, height );
			}
		} );

		// Custom height value change (only relevant for CUSTOM mode)
		customHeightSpinner.getValueFactory().valueProperty().addListener( ( obs, oldVal, newVal ) -> {
			// Custom height edits only reach the model while the type combo shows CUSTOM, so the
			// spinner can hold a value without changing a standing or seating height.
			if( !updating && newVal != null && heightTypeCombo.getValue() == ListeningHeight.Type.CUSTOM ) {
					cmdService.setSegmentListeningHeight( model, segmentIndex, ListeningHeight.custom( newVal ) );
			}
		} );
	}

	/**
	 * Updates the row to display the given vertex and segment data.
	 * Guards against triggering commit handlers during the update.
	 *
	 * @param vertex the start vertex of this segment (for badge number and coordinates)
	 * @param segment the segment (for coverage and listening height)
	 */
	public void update( UserSectionVertex vertex, UserSectionSegment segment ) {
		// Every programmatic set below fires the value listeners; this flag makes them skip their
		// commands, so showing model data never issues an edit back to the model. The finally
		// block clears it even if a getter throws, otherwise the row would stop committing user
		// edits.
		updating = true;
		try {
			// Update vertex badge number
			badgeNumberText.setText( String.valueOf( vertex.getNumber() ) );

			// Update coordinate spinners
			xSpinner.getValueFactory().setValue( vertex.getX() );
			zSpinner.getValueFactory().setValue( vertex.getZ() );

			// Update coverage combo (locked when driven by a coverage extent)
			coverageCombo.setValue( segment.getBaseCoverage() );

			// The combo still shows the base coverage, but it is locked while a coverage extent
			// drives the segment, so the user cannot change it.
			coverageCombo.setDisable( segment.isDrivenByCoverageExtent() );

			// Update listening height combo and spinner
			heightTypeCombo.setValue( segment.getListeningHeight().getType() );
			// The custom spinner is filled even for non-custom heights, so switching to CUSTOM
			// later starts from the segment's current height value.
			customHeightSpinner.getValueFactory().setValue( segment.getListeningHeight().getValue() );

			// Show listening height controls only for audience zones
			boolean isAudience = segment.getBaseCoverage() == CoverageType.AUDIENCE;
			heightTypeCombo.setVisible( isAudience );
			heightTypeCombo.setManaged( isAudience );

			// Show custom height spinner only in audience+custom mode
			boolean isCustom = segment.getListeningHeight().getType() == ListeningHeight.Type.CUSTOM;
			// The spinner needs both conditions: a CUSTOM height on a non-audience segment stays
			// hidden along with the type combo.
			customHeightSpinner.setVisible( isAudience && isCustom );
			customHeightSpinner.setManaged( isAudience && isCustom );

			// Store current coverage and update background color
			currentCoverage = segment.getBaseCoverage();
			updateSelection();
		} finally {
			updating = false;
		}
	}

	/**
	 * Sets the selected state of this segment.
	 * When selected, applies a selection style.
	 * Selected takes precedence over highlighted.
	 *
	 * @param selected whether this segment is selected
	 */
	public void setSelected( boolean selected ) {
		this.selected = selected;
		updateSelection();
	}

	/**
	 * Returns whether this segment is currently selected.
	 *
	 * @return true if selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Sets the highlighted state of this segment.
	 * When highlighted (but not selected), applies a highlight style.
	 *
	 * @param highlighted whether this segment is highlighted
	 */
	public void setHighlighted( boolean highlighted ) {
		this.highlighted = highlighted;
		updateSelection();
	}

	/**
	 * Returns whether this segment is currently highlighted.
	 *
	 * @return true if highlighted
	 */
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Returns the segment index.
	 *
	 * @return the segment/vertex index
	 */
	public int getSegmentIndex() {
		return segmentIndex;
	}

	/**
	 * Updates the row's background and border style based on selection state and current coverage type.
	 * Selection takes precedence over highlight state.
	 */
	void updateSelection() {
		// Selected wins over highlighted: a row that is both gets the 2-pixel selection border,
		// and highlight only shows on unselected rows.
		if( selected ) {
			var bgColor = getCoverageBackgroundColor( currentCoverage );
			setStyle( "-fx-background-color: " + bgColor + "; " +
					  "-fx-border-color: -ma-selection-dark; " +
					  "-fx-border-width: 2; " +
					  "-fx-border-style: solid;" );
		}
		else if( highlighted ) {
			var highlightBg = getCoverageHighlightBackgroundColor( currentCoverage );
			var highlightBorder = getCoverageHighlightBorderColor( currentCoverage );
			setStyle( "-fx-background-color: " + highlightBg + "; " +
					  "-fx-border-color: " + highlightBorder + "; " +
					  "-fx-border-width: 1; " +
					  "-fx-border-style: solid;" );
		}
		else {
			// Use coverage-specific background and border colors
			var bgColor = getCoverageBackgroundColor( currentCoverage );
			var borderColor = getCoverageBorderColor( currentCoverage );
			setStyle( "-fx-background-color: " + bgColor + "; " +
					  "-fx-border-color: " + borderColor + "; " +
					  "-fx-border-width: 1; " +
					  "-fx-border-style: solid;" );
		}
	}

	/**
	 * Returns the background color for the given coverage type.
	 * Subtle pastel colors suitable for table rows.
	 *
	 * @param coverage the coverage type
	 * @return hex color string for JavaFX CSS
	 */
	private static String getCoverageBackgroundColor(CoverageType coverage) {
		// Before the first update currentCoverage is null, so each colour lookup needs a null
		// fallback; these gray fallbacks match the DONT_CARE colours.
		if( coverage == null ) {
			return "#f0f0f0";  // Light gray
		}

		return switch( coverage ) {
			case AUDIENCE -> "#e8f5e9";      // Light green
			case AVOID -> "#ffebee";         // Light red
			case HARD_AVOID -> "#e3f2fd";    // Light blue
			case DONT_CARE -> "#f0f0f0";     // Light gray
		};
	}

	/**
	 * Returns the highlight background color for the given coverage type.
	 * Slightly darker than base color for visual feedback when highlighted.
	 *
	 * @param coverage the coverage type
	 * @return hex color string for JavaFX CSS
	 */
	private static String getCoverageHighlightBackgroundColor(CoverageType coverage) {
		if( coverage == null ) {
			return "#d0d0d0";  // Darker gray
		}

		return switch( coverage ) {
			case AUDIENCE -> "#c8e6c9";      // Darker green
			case AVOID -> "#ffcdd2";         // Darker red
			case HARD_AVOID -> "#bbdefb";    // Darker blue
			case DONT_CARE -> "#d0d0d0";     // Darker gray
		};
	}

	/**
	 * Returns the border color for the given coverage type.
	 * Medium shade for border emphasis.
	 *
	 * @param coverage the coverage type
	 * @return hex color string for JavaFX CSS
	 */
	private static String getCoverageBorderColor(CoverageType coverage) {
		if( coverage == null ) {
			return "#c0c0c0";  // Medium gray
		}

		return switch( coverage ) {
			case AUDIENCE -> "#a5d6a7";      // Medium green
			case AVOID -> "#ef9a9a";         // Medium red
			case HARD_AVOID -> "#90caf9";    // Medium blue
			case DONT_CARE -> "#c0c0c0";     // Medium gray
		};
	}

	/**
	 * Returns the highlight border color for the given coverage type.
	 * Darker shade for stronger border emphasis when highlighted.
	 *
	 * @param coverage the coverage type
	 * @return hex color string for JavaFX CSS
	 */
	private static String getCoverageHighlightBorderColor(CoverageType coverage) {
		if( coverage == null ) {
			return "#909090";  // Darker gray
		}

		return switch( coverage ) {
			case AUDIENCE -> "#66bb6a";      // Darker green
			case AVOID -> "#e57373";         // Darker red
			case HARD_AVOID -> "#42a5f5";    // Darker blue
			case DONT_CARE -> "#909090";     // Darker gray
		};
	}

	/**
	 * Converts a listening height type + custom value to a ListeningHeight instance.
	 *
	 * @param type the listening height type
	 * @param customValue custom height value (only used for CUSTOM type)
	 * @return the corresponding ListeningHeight instance
	 */
	private static ListeningHeight toListeningHeight( ListeningHeight.Type type, double customValue ) {
		// The switch has no default branch, so a new ListeningHeight.Type constant has to be added
		// here too or this will not compile.
		return switch( type ) {
			case STANDING -> ListeningHeight.standing();
			case SEATING -> ListeningHeight.seating();
			case CUSTOM -> ListeningHeight.custom( customValue );
		};
	}

	/**
	 * Cleans up resources.
	 */
	public void dispose() {
		// Dispose length spinners
		xSpinner.dispose();
		zSpinner.dispose();
		customHeightSpinner.dispose();
	}

	StackPane getVertexBadge() { return vertexBadge; }
	Text getBadgeNumberText() { return badgeNumberText; }
	LengthSpinner getXSpinner() { return xSpinner; }
	LengthSpinner getZSpinner() { return zSpinner; }
	ComboBox<CoverageType> getCoverageCombo() { return coverageCombo; }
	ComboBox<ListeningHeight.Type> getHeightTypeCombo() { return heightTypeCombo; }
	LengthSpinner getCustomHeightSpinner() { return customHeightSpinner; }
}
