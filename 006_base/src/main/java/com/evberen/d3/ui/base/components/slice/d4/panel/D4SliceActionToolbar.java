/*
 * Builds a horizontal toolbar of three labelled groups of slice tools. Every toggle button shares
 * one ToggleGroup, so at most one tool is active at a time, and each toggle carries its
 * SliceToolMode as user data. A listener on the group's selection maps the selected toggle, or no
 * selection, to a mode. It enables the custom-height spinner only for HEIGHT_CUSTOM and forwards
 * the mode to the handler given to setOnToolModeChanged. The All Standing and All Seating buttons
 * act at once through the command service instead of selecting a tool. A model listener disables
 * the groups whenever the model has no user section, and dispose detaches it.
 */
package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.common.core.listeners.ListenerHandles;
import com.evberen.common.model.base.listeners.ChangeListener;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.ui.base.components.InfoIcon;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.services.slice.SliceCommandUIService;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.net.URL;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * Toolbar for D4 slice vertex operations, organized into labeled groups:
 * <ul>
 *   <li><b>VERTEX</b> — Add (+) and Delete (−) vertex toggle buttons</li>
 *   <li><b>COVERAGE</b> — Audience, Avoid, Hard Avoid, Don't Care</li>
 *   <li><b>LISTENING HEIGHT</b> — Standing, Seating, Custom (with spinner),
 *       plus the All Standing and All Seating action buttons, which apply to all audience segments</li>
 * </ul>
 * Double-clicking on a segment also adds a vertex;
 * right-clicking deselects the active tool.
 */
public class D4SliceActionToolbar extends HBox
{
    // SVG paths
    private static final String VERTEX_PATH =
            "M9 6H6.537L2.468 18l-.947-.321L5.48 6H4V1h5v2h9v1H9zM8 5V2H5v3z";
    /**
     * Drawn on top of VERTEX_PATH by createVertexIcon for the Add button's graphic.
     */
    private static final String PLUS_PATH =
            "M18 17h5v1h-5v5h-1v-5h-5v-1h5v-5h1z";
    /**
     * Drawn on top of VERTEX_PATH for the Delete button's graphic.
     */
    private static final String MINUS_PATH =
            "M12 17h11v1H12z";

    // Icon scale
    private static final double ICON_SCALE = 0.6666666666666666;

    // Uniform cell size
    private static final double CELL_WIDTH = 92;
    /**
     * sizeControl sets only the preferred height from this, so unlike the width, a cell's height
     * can still be stretched or shrunk by its grid.
     */
    private static final double CELL_HEIGHT = 26;

    // Accent colors
    private static final String GREEN_BG = "#e8f5e9";
    /**
     * The hover shade is shown while the pointer is over an unselected button and is also kept for
     * as long as the button is selected; see styleAccentToggle.
     */
    private static final String GREEN_HOVER = "#c8e6c9";
    private static final String GREEN_BORDER = "#a5d6a7";

    /**
     * Used for both the Delete vertex toggle and the Avoid coverage toggle.
     */
    private static final String RED_BG = "#ffebee";
    private static final String RED_HOVER = "#ffcdd2";
    private static final String RED_BORDER = "#ef9a9a";

    /**
     * Read for its user section and segments, and observed for userSection changes.
     */
    private final D4SliceModel model;
    private final SliceCommandUIService cmdService;
    /**
     * Every toggle made by createToggle joins this group, which makes tool selection mutually
     * exclusive; an empty selection means mode NONE.
     */
    private final ToggleGroup toolGroup;
    private final ToggleButton addVertexButton;
    private final ToggleButton deleteVertexButton;
    private final ToggleButton audienceButton;
    private final ToggleButton avoidButton;
    private final ToggleButton hardAvoidButton;
    private final ToggleButton dontCareButton;
    private final ToggleButton standingButton;
    private final ToggleButton seatingButton;
    private final ToggleButton customButton;
    /**
     * Its value is read through getCustomHeight; it is enabled only while the Custom tool is
     * selected.
     */
    private final LengthSpinner customHeightSpinner;
    private final Button allStandingButton;
    private final Button allSeatingButton;
    /**
     * The three groups are kept as fields so that updateDisabledState can disable each group with
     * all of its children, including the two action buttons in heightGroup.
     */
    private final VBox vertexGroup;
    private final VBox coverageGroup;
    private final VBox heightGroup;

    // For updateDisabledState
    private final ListenerHandles listenerHandles;

    /**
     * Null until setOnToolModeChanged is called; mode changes made before then are not reported
     * later.
     */
    private Consumer<SliceToolMode> onToolModeChanged;

    public D4SliceActionToolbar(D4SliceModel model, SliceCommandUIService cmdService,
                                ControlsFactoryUIService controlsFactory)
    {
        this.model = model;
        this.cmdService = cmdService;

        setSpacing(4);
        setAlignment(Pos.CENTER);
        setPadding(new Insets(4));

        // Load shared SVG icon CSS classes and color CSS classes
        URL svgIcons = com.evberen.common.javafx.utils.SvgIconUtils.class.getResource(
                "/com/evberen/common/javafx/icons/svg-icons.css");
        URL svgColors = com.evberen.common.javafx.utils.SvgIconUtils.class.getResource(
                "/com/evberen/common/javafx/icons/svg-icon-colors.css");
        // getResource returns null when a stylesheet is not on the classpath; the toolbar is then
        // built without those style classes instead of failing.
        if (svgIcons != null)
        {
            com.evberen.common.javafx.utils.CssFxUtils.loadCssFile(this, svgIcons);
        }
        if (svgColors != null)
        {
            com.evberen.common.javafx.utils.CssFxUtils.loadCssFile(this, svgColors);
        }

        // Must exist before the first createToggle call, because createToggle adds each button to
        // this group.
        toolGroup = new ToggleGroup();

        // ===== VERTEX group =====
        addVertexButton = createToggle("Add", SliceToolMode.ADD_VERTEX,
                "Add a vertex by clicking on a segment");
        addVertexButton.setGraphic(createVertexIcon(PLUS_PATH));
        // Applied after createToggle, so the button is already in the tool group when its
        // selected-state styling is installed.
        styleAccentToggle(addVertexButton, GREEN_BG, GREEN_HOVER, GREEN_BORDER);

        deleteVertexButton = createToggle("Delete", SliceToolMode.DELETE_VERTEX,
                "Delete a vertex by clicking on it");
        deleteVertexButton.setGraphic(createVertexIcon(MINUS_PATH));
        styleAccentToggle(deleteVertexButton, RED_BG, RED_HOVER, RED_BORDER);

        // One column with two rows: Add above Delete.
        GridPane vertexGrid = createSectionGrid();
        vertexGrid.add(sizeControl(addVertexButton), 0, 0);
        vertexGrid.add(sizeControl(deleteVertexButton), 0, 1);
        vertexGroup = createLabelledGroup("VERTEX", vertexGrid);
        getChildren().add(vertexGroup);
        getChildren().add(new Separator(Orientation.VERTICAL));

        // ===== COVERAGE group (2x2) =====
        audienceButton = createCoverageToggle("Audience", SliceToolMode.COVERAGE_AUDIENCE,
                "Set segment coverage to Audience",
                GREEN_BG, GREEN_HOVER, GREEN_BORDER);

        avoidButton = createCoverageToggle("Avoid", SliceToolMode.COVERAGE_AVOID,
                "Set segment coverage to Avoid",
                RED_BG, RED_HOVER, RED_BORDER);

        // Hard Avoid and Don't Care use inline colour literals, not the shared accent constants.
        hardAvoidButton = createCoverageToggle("Hard Avoid", SliceToolMode.COVERAGE_HARD_AVOID,
                "Set segment coverage to Hard Avoid",
                "#e3f2fd", "#bbdefb", "#90caf9");

        dontCareButton = createCoverageToggle("Don't Care", SliceToolMode.COVERAGE_DONT_CARE,
                "Set segment coverage to Don't Care",
                "#f0f0f0", "#d0d0d0", "#c0c0c0");

        // A 2x2 layout: Audience and Avoid in the top row, Hard Avoid and Don't Care in the bottom
        // row.
        GridPane coverageGrid = createSectionGrid();
        coverageGrid.add(sizeControl(audienceButton), 0, 0);
        coverageGrid.add(sizeControl(avoidButton), 1, 0);
        coverageGrid.add(sizeControl(hardAvoidButton), 0, 1);
        coverageGrid.add(sizeControl(dontCareButton), 1, 1);
        coverageGroup = createLabelledGroup("COVERAGE", coverageGrid);
        getChildren().add(coverageGroup);
        getChildren().add(new Separator(Orientation.VERTICAL));

        // ===== LISTENING HEIGHT group =====
        // 4-column grid: [Standing, Seating, | spacer, All Standing]
        //                [Custom,   spinner, | spacer, All Seating]
        // All Standing/All Seating are action buttons (col 3)
        standingButton = createToggle("Standing", SliceToolMode.HEIGHT_STANDING,
                "Set audience segment height to Standing (1.7m)");
        seatingButton = createToggle("Seating", SliceToolMode.HEIGHT_SEATING,
                "Set audience segment height to Seating (1.2m)");
        customButton = createToggle("Custom", SliceToolMode.HEIGHT_CUSTOM,
                "Set audience segment height to custom value");

        customHeightSpinner = controlsFactory.createLengthSpinnerHorizontal();
        // A minimum of zero keeps negative values out of the custom height.
        customHeightSpinner.setMinValue(0);
        // Starts at the standing height, which is also the value getCustomHeight returns when the
        // spinner holds null.
        customHeightSpinner.getValueFactory().setValue(ListeningHeight.STANDING_HEIGHT);
        // Disabled at first because no tool is selected during construction; the selection
        // listener keeps it in step after that.
        customHeightSpinner.setDisable(true); // only active when Custom is selected

        // These are plain Buttons outside toolGroup, so pressing them runs a command and never
        // changes the active tool.
        allStandingButton = controlsFactory.createButton("All Standing");
        allStandingButton.setTooltip(new Tooltip(
                "Set all audience segments to Standing height"));
        allStandingButton.setOnAction(e -> setAllAudienceHeights(ListeningHeight.standing()));

        allSeatingButton = controlsFactory.createButton("All Seating");
        allSeatingButton.setTooltip(new Tooltip(
                "Set all audience segments to Seating height"));
        allSeatingButton.setOnAction(e -> setAllAudienceHeights(ListeningHeight.seating()));

        // A single separator spans both rows of column 2 and divides the tool toggles from the
        // action buttons in column 3.
        Separator hSpacer1 = new Separator(Orientation.VERTICAL);
        GridPane.setRowSpan(hSpacer1, 2);

        GridPane heightGrid = createSectionGrid();
        heightGrid.add(sizeControl(standingButton), 0, 0);
        heightGrid.add(sizeControl(seatingButton), 1, 0);
        heightGrid.add(hSpacer1, 2, 0);
        heightGrid.add(sizeControl(allStandingButton), 3, 0);
        heightGrid.add(sizeControl(customButton), 0, 1);
        heightGrid.add(sizeControl(customHeightSpinner), 1, 1);
        // Row 1 has nothing in column 2 because the spanning separator added in row 0 already
        // fills that cell.
        heightGrid.add(sizeControl(allSeatingButton), 3, 1);

        heightGroup = createLabelledGroup("LISTENING HEIGHT", heightGrid);
        getChildren().add(heightGroup);

        // ===== Tool mode listeners =====
        toolGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) ->
        {
            // A null newToggle means the selection was cleared, for example by deselectTool or by
            // clicking the selected toggle again, and it maps to NONE.
            SliceToolMode mode = SliceToolMode.NONE;
            if (newToggle != null)
            {
                // createToggle sets a SliceToolMode as user data on every toggle in this group, so
                // this cast relies on all toggles being made there.
                mode = (SliceToolMode) newToggle.getUserData();
            }
            // Enable/disable custom height spinner
            customHeightSpinner.setDisable(mode != SliceToolMode.HEIGHT_CUSTOM);

            // Runs after the spinner has been updated, so the handler sees the spinner's enabled
            // state already matching the new mode.
            if (onToolModeChanged != null)
            {
                onToolModeChanged.accept(mode);
            }
        });

        // ===== Disabled state listener =====
        // Disable all groups when userSection == null
        listenerHandles = new ListenerHandles();
        // Only notifications that report userSection as changed refresh the disabled state; other
        // model changes are ignored here.
        ChangeListener modelListener = notification ->
        {
            if (notification.isChanged("userSection"))
            {
                updateDisabledState();
            }
        };
        // Kept in listenerHandles so that dispose can detach it from the model.
        listenerHandles.attachListener(model, modelListener);
        // Sets the disabled state from the model as it is now; the listener covers only later
        // changes.
        updateDisabledState();
    }

    /**
     * Creates an info icon describing interaction hints.
     */
    public static Label createInfoIcon()
    {
        // Static and never added to this toolbar; callers place the returned label wherever they
        // want the hints shown.
        return InfoIcon.create(
                "Double-click a segment to add a vertex",
                "Move mouse over panels to deactivate the current tool",
                "Right-click to deactivate the current tool"
        );
    }

    // ===== Helper methods =====

    private static VBox createLabelledGroup(String labelText, Region content)
    {
        Label label = new Label(labelText);
        label.setStyle("-fx-text-fill: #666666; -fx-font-size: 11px; -fx-font-weight: bold;");

        // The caption sits above the content with a 2px gap.
        VBox group = new VBox(2, label, content);
        group.setAlignment(Pos.CENTER_LEFT);
        return group;
    }

    private static GridPane createSectionGrid()
    {
        GridPane grid = new GridPane();
        grid.setHgap(4);
        grid.setVgap(4);
        grid.setAlignment(Pos.CENTER_LEFT);
        return grid;
    }

    /**
     * Applies a fixed uniform cell size to a control.
     */
    private static <R extends Region> R sizeControl(R control)
    {
        // Min, preferred and max width are all CELL_WIDTH, so every grid cell has the same width
        // whatever its text. The generic return type lets callers nest this call directly inside
        // grid.add.
        control.setMinWidth(CELL_WIDTH);
        control.setPrefWidth(CELL_WIDTH);
        control.setMaxWidth(CELL_WIDTH);
        control.setPrefHeight(CELL_HEIGHT);
        return control;
    }

    /**
     * Puts the shared vertex path and the given sign path in one Group with the same fill, then
     * scales the group equally on both axes so the icon keeps its proportions.
     */
    private static Group createVertexIcon(String signPath)
    {
        SVGPath vertex = new SVGPath();
        vertex.setContent(VERTEX_PATH);
        vertex.setFill(Color.web("#333333"));

        SVGPath sign = new SVGPath();
        sign.setContent(signPath);
        sign.setFill(Color.web("#333333"));

        Group icon = new Group(vertex, sign);
        icon.setScaleX(ICON_SCALE);
        icon.setScaleY(ICON_SCALE);
        return icon;
    }

    /**
     * Each toggle built here joins toolGroup and carries its mode as user data; the selection
     * listener depends on both to work out the active mode.
     */
    private ToggleButton createToggle(String text, SliceToolMode mode, String tooltipText)
    {
        ToggleButton btn = new ToggleButton(text);
        btn.setToggleGroup(toolGroup);
        btn.setUserData(mode);
        btn.setTooltip(new Tooltip(tooltipText));
        return btn;
    }

    private ToggleButton createCoverageToggle(String text, SliceToolMode mode,
                                              String tooltipText,
                                              String bgColor, String hoverColor, String borderColor)
    {
        ToggleButton btn = createToggle(text, mode, tooltipText);
        styleAccentToggle(btn, bgColor, hoverColor, borderColor);
        return btn;
    }

    /**
     * A selected button shows the hover shade. The mouse enter and exit handlers leave a selected
     * button alone, so moving the pointer off it keeps the selected look.
     */
    private static void styleAccentToggle(ToggleButton btn,
                                          String bgColor, String hoverColor, String borderColor)
    {
        // The two styles differ only in background colour; border colour and width are the same in
        // both.
        String baseStyle = "-fx-background-color: " + bgColor + "; -fx-border-color: " + borderColor + "; -fx-border-width: 1;";
        String hoverStyle = "-fx-background-color: " + hoverColor + "; -fx-border-color: " + borderColor + "; -fx-border-width: 1;";

        btn.setStyle(baseStyle);
        btn.setOnMouseEntered(e ->
        {
            if (!btn.isSelected())
            {
                btn.setStyle(hoverStyle);
            }
        });
        btn.setOnMouseExited(e ->
        {
            if (!btn.isSelected())
            {
                btn.setStyle(baseStyle);
            }
        });
        // Trace: entering an unselected button gives hoverStyle; a click selects it, and this
        // listener sets hoverStyle again; exiting leaves it unchanged because it is selected;
        // deselecting it restores baseStyle.
        btn.selectedProperty().addListener((obs, was, selected) ->
                btn.setStyle(selected ? hoverStyle : baseStyle));
    }

    /**
     * Applies the given listening height to all currently AUDIENCE segments.
     */
    private void setAllAudienceHeights(ListeningHeight height)
    {
        UserSection section = model.getUserSection();
        // With no user section there are no segments to change, so no command is issued.
        if (section == null)
        {
            return;
        }
        // Issues one command per matching segment, addressed by index, and other coverages keep
        // their heights. For example, coverages AUDIENCE, AVOID, AUDIENCE send commands for
        // indexes 0 and 2 only.
        for (int i = 0; i < section.getSegmentCount(); i++)
        {
            if (section.getSegment(i).getBaseCoverage() == CoverageType.AUDIENCE)
            {
                cmdService.setSegmentListeningHeight(model, i, height);
            }
        }
    }

    private void updateDisabledState()
    {
        // One flag drives all three groups, so they are always enabled or disabled together.
        boolean noSection = (model.getUserSection() == null);
        vertexGroup.setDisable(noSection);
        coverageGroup.setDisable(noSection);
        heightGroup.setDisable(noSection);
    }

    // ===== Public API =====

    public void setOnToolModeChanged(Consumer<SliceToolMode> handler)
    {
        // Replaces any earlier handler; passing null stops notifications.
        this.onToolModeChanged = handler;
    }

    /**
     * Returns the custom height spinner value in meters.
     */
    public double getCustomHeight()
    {
        // The spinner can hold null, and the standing height is returned in that case.
        Double value = customHeightSpinner.getValue();
        return value != null ? value : ListeningHeight.STANDING_HEIGHT;
    }

    /**
     * Deselects the current tool.
     */
    public void deselectTool()
    {
        // If a tool was selected, clearing the selection fires the group listener with null; that
        // disables the spinner and reports NONE.
        toolGroup.selectToggle(null);
    }

    // ===== Package-private accessors =====

    ToggleGroup getToolGroup() { return toolGroup; }
    ToggleButton getAddVertexButton() { return addVertexButton; }
    ToggleButton getDeleteVertexButton() { return deleteVertexButton; }
    ToggleButton getAudienceButton() { return audienceButton; }
    ToggleButton getAvoidButton() { return avoidButton; }
    ToggleButton getHardAvoidButton() { return hardAvoidButton; }
    ToggleButton getDontCareButton() { return dontCareButton; }
    ToggleButton getStandingButton() { return standingButton; }
    ToggleButton getSeatingButton() { return seatingButton; }
    ToggleButton getCustomButton() { return customButton; }
    LengthSpinner getCustomHeightSpinner() { return customHeightSpinner; }
    Button getAllStandingButton() { return allStandingButton; }
    Button getAllSeatingButton() { return allSeatingButton; }

    /**
     * Call once the toolbar is no longer used; this detaches the model listener and disposes the
     * spinner.
     */
    public void dispose()
    {
        listenerHandles.detachAll();
        customHeightSpinner.dispose();
    }
}
