package com.evberen.d3.ui.base.components.slice.d4.panel;

import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.ui.base.components.lengthspinner.LengthSpinner;
import com.evberen.d3.ui.base.services.utils.ControlsFactoryUIService;

import java.util.function.BiConsumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * A reusable row component for editing the position of a marker.
 * <p>
 * Layout: [Label] [LengthSpinnerH (x, meters)] [LengthSpinnerH (z, meters)]
 * <p>
 * User edits of either spinner are reported through the commit callback;
 * programmatic updates via {@link #update(Position2D)} are not.
 */
public class D4SliceMarkerRow extends HBox
{
    private static final double LABEL_PREF_WIDTH = 110;

    private final LengthSpinner xSpinner;
    private final LengthSpinner zSpinner;
    private final BiConsumer<Double, Double> onCommit;
    /**
     * The updating flag is true only while update() writes the spinners; the value listeners check
     * it so that model-driven updates do not echo back through onCommit.
     */
    private boolean updating;

    /**
     * @param labelText text of the row label
     * @param factory   control factory for creating LengthSpinnerH instances
     * @param onCommit  callback receiving (x, z) coordinates when user commits a value
     */
    public D4SliceMarkerRow(String labelText,
                            ControlsFactoryUIService factory,
                            BiConsumer<Double, Double> onCommit)
    {
        this.onCommit = onCommit;

        setSpacing(15);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(5));

        // Use fixed-width label for alignment between rows
        Label label = new Label(labelText);
        label.setMinWidth(LABEL_PREF_WIDTH);
        label.setMaxWidth(LABEL_PREF_WIDTH);
        label.setStyle("-fx-font-size: 11px; -fx-font-weight: bold;");

        xSpinner = factory.createLengthSpinnerHorizontal();
        xSpinner.setStyle("-fx-padding: 0em;");
        xSpinner.setPrefWidth(100);

        zSpinner = factory.createLengthSpinnerHorizontal();
        zSpinner.setStyle("-fx-padding: 0em;");
        zSpinner.setPrefWidth(100);

        getChildren().addAll(label, xSpinner, zSpinner);

        // Listen for value changes on either spinner and commit
        xSpinner.getValueFactory().valueProperty().addListener((obs, oldVal, newVal) ->
        {
            // A null new value is not reported. The other coordinate is read as it currently
            // stands, so a commit always carries a full (x, z) pair.
            if (!updating && newVal != null)
            {
                onCommit.accept(newVal, zSpinner.getValue());
            }
        });
        zSpinner.getValueFactory().valueProperty().addListener((obs, oldVal, newVal) ->
        {
            if (!updating && newVal != null)
            {
                onCommit.accept(xSpinner.getValue(), newVal);
            }
        });

        // Hidden by default
        setVisible(false);
        // Setting managed to false as well as invisible means the hidden row takes no layout
        // space.
        setManaged(false);
    }

    /**
     * Updates the displayed coordinates (triggered by model changes).
     * Shows the row if position is non-null, hides it otherwise.
     * The commit callback is suppressed while the values are set.
     *
     * @param position the position to display, or null to hide the row
     */
    public void update(Position2D position)
    {
        if (position == null)
        {
            // The spinner values are left untouched when the row is hidden.
            setVisible(false);
            setManaged(false);
            return;
        }
        setVisible(true);
        setManaged(true);
        updating = true;
        // The finally block resets the flag even if setting a value throws; otherwise every later
        // user edit would be silently dropped.
        try
        {
            xSpinner.getValueFactory().setValue(position.getX());
            // Each setValue that changes a value fires its listener, and both listeners are muted
            // by the flag.
            zSpinner.getValueFactory().setValue(position.getZ());
        }
        finally
        {
            updating = false;
        }
    }

    public void dispose()
    {
        xSpinner.dispose();
        zSpinner.dispose();
    }

    // Package-private accessors
    LengthSpinner getXSpinner() { return xSpinner; }
    LengthSpinner getZSpinner() { return zSpinner; }
}
