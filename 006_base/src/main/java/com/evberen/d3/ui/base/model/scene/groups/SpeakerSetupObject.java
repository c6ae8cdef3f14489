/*
 * Shows a speaker setup as a group in the 3D scene, placing each child mesh from its model's
 * absolute position matrix and keeping an info pane of labels in step with the model and the user
 * settings. A model change that reports "rearranged" requests a new layout, and layoutChildren
 * then moves the position marker and every child. Highlighting rebuilds the pane with coordinates,
 * and removing the highlight rebuilds it without them. The constructor registers listeners on the
 * setup and the user config, and disconnectModelObject unregisters them through dispose.
 */
package com.evberen.d3.ui.base.model.scene.groups;

import com.evberen.common.javafx.utils.Fx3DUtils;
import com.evberen.common.utils.units.DistanceUnits;
import com.evberen.common.utils.units.UnitsUtils;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.base.Connectable;
import com.evberen.d3.model.project.soundsystem.base.SpeakerFlag;
import com.evberen.d3.ui.base.model.scene.base.RenderMode;
import com.evberen.d3.ui.base.model.scene.physical.AbstractPhysicalObject;
import com.evberen.d3.ui.base.model.selection.Selectable;
import com.evberen.d3.ui.base.utils.Fx2ModelUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Locale;

import javafx.geometry.Point3D;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.scene.transform.Transform;

import javax.measure.Unit;
import javax.measure.quantity.Length;

import org.apache.commons.math3.linear.RealMatrix;

import systems.uom.common.USCustomary;

import tech.units.indriya.unit.Units;

public class SpeakerSetupObject extends AbstractGroupObject<SpeakerSetup> implements Selectable, PropertyChangedListener
{
  /**
   * Created once in the constructor; render mode changes and dispose dereference it.
   */
  private InfoPane infoPane;

  public SpeakerSetupObject(SpeakerSetup setup, D3UserConfig userConfig)
  {
    super(setup);
    // Registers this group so handleEntityChangedEvent receives the setup's changes until dispose
    // removes it.
    getModelObject().addEntityChangedListener(this);
    createInfoPane(setup, userConfig);
  }

  /**
   * Removes this group's listener and the pane's two listeners; it is called only from
   * disconnectModelObject.
   */
  private void dispose()
  {
    getModelObject().removeEntityChangedListener(this);
    infoPane.dispose();
  }

  private void createInfoPane(SpeakerSetup setup, D3UserConfig userConfig)
  {
    infoPane = new InfoPane(setup, userConfig);
  }

  public Pane getInfoPane()
  {
    return infoPane.getPane();
  }

  @Override
  public void addRenderMode(RenderMode renderMode)
  {
    super.addRenderMode(renderMode);
    // Only the highlighted mode affects the pane; any other mode is passed straight to the
    // superclass.
    if (renderMode == RenderMode.HIGHLIGHTED)
    {
      infoPane.update(InfoPane.Config.WITH_COORDINATES);
    }
  }

  @Override
  public void removeRenderMode(RenderMode renderMode)
  {
    super.removeRenderMode(renderMode);
    if (renderMode == RenderMode.HIGHLIGHTED)
    {
      // Rebuilds the pane in its default form, which drops the coordinate line.
      infoPane.update();
    }
  }

  /**
   * Left empty because the constructor already attaches the listeners.
   */
  @Override
  public void connectModelObject()
  {
  }

  @Override
  public void disconnectModelObject()
  {
    clearPositionMarker();
    dispose();
  }

  @Override
  protected void layoutChildren()
  {
    super.layoutChildren();
    // The position marker is placed at the setup's own position, converted from the model point to
    // a JavaFX point.
    Point3D position = Fx2ModelUtils.toPoint3D(getModelObject().getPosition());
    layoutPositionMarker(position);

    for (AbstractPhysicalObject<?> physicalObject : getChildrenObjects())
    {
      // Assumes every child's model object is a Connectable; a child with another model type makes
      // this cast throw a ClassCastException during layout.
      Connectable connectable = (Connectable) physicalObject.getModelObject();
      RealMatrix positionMatrix = connectable.getAbsolutePositionMatrix();
      Transform transform = Fx3DUtils.toFxMatrix(positionMatrix);
      // setTransformMatrix replaces the child's transforms, so repeated layouts set the transform
      // again rather than stacking it.
      physicalObject.setTransformMatrix(transform);
    }
  }

  @Override
  public void handleEntityChangedEvent(PropertyChangedArgs args)
  {
    // Other property names are ignored here; name and snapshot changes reach the info pane through
    // its own listener.
    if (args.isChangedAny("rearranged"))
    {
      requestLayout();
    }
  }

  /**
   * Builds a right-aligned vertical stack of labels for the setup and rebuilds it whenever the
   * setup or the display settings change.
   */
  private class InfoPane implements PropertyChangeListener
  {
    /**
     * NumberFormat is not thread safe, so each thread gets its own instance, always with exactly
     * two fraction digits in the default locale; for example, 2 becomes "2.00" and 3.14159 becomes
     * "3.14" in an English locale.
     */
    private static final ThreadLocal<NumberFormat> decimalFormatter = new ThreadLocal<NumberFormat>()
    {
      @Override
      protected NumberFormat initialValue()
      {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        return numberFormat;
      }
    };
    private static final String boldStyle = "-fx-font-weight: bold;";
    private static final String italicStyle = "-fx-font-style: italic;";
    private static final String smallStyle = "-fx-font-size: 8pt;";
    private SpeakerSetup setup;
    private D3UserConfig userConfig;
    private VBox pane;
    private Label speakerTypeLabel;
    private Label speakerNameLabel;
    private Label activeSnapshotLabel;
    /**
     * Used both to decide on the feet conversion and as the text after each coordinate; only
     * METRIC and IMPERIAL set it.
     */
    private Unit<Length> units;

    private enum Config
    {
      NO_COORDINATES,
      WITH_COORDINATES,
    }

    private PropertyChangedListener speakerPropertiesListener = (PropertyChangedArgs args) ->
    {
      switch (args.getPropertyName())
      {
        case "name":
        case "activeSnapshotName":
          update();
          break;
      }
    };

    private void setUnit(Unit<Length> units)
    {
      this.units = units;
    }

    /**
     * Only stores the new unit; the displayed text picks it up the next time update runs.
     */
    private void updateUnits()
    {
      DistanceUnits units = userConfig.distanceUnits();
      switch (units)
      {
        case METRIC:
          setUnit(Units.METRE);
          break;
        case IMPERIAL:
          setUnit(USCustomary.FOOT);
          break;
      }
    }

    public InfoPane(SpeakerSetup setup, D3UserConfig userConfig)
    {
      this.setup = setup;
      this.userConfig = userConfig;
      pane = new VBox();
      pane.setAlignment(Pos.TOP_RIGHT);

      speakerTypeLabel = new Label();
      speakerTypeLabel.setStyle(boldStyle);
      speakerNameLabel = new Label();
      speakerNameLabel.setStyle(boldStyle);
      activeSnapshotLabel = new Label();
      activeSnapshotLabel.setStyle(smallStyle + italicStyle);

      // Registered before the first update, so the pane follows changes from the start.
      setup.addEntityChangedListener(speakerPropertiesListener);
      userConfig.addPropertyChangeListener(this);
      // Sets the unit before any coordinate formatting, because formatCoordinate dereferences
      // units.
      updateUnits();
      update();
    }

    public Pane getPane()
    {
      return pane;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      switch (evt.getPropertyName())
      {
        case "units.distance":
          updateUnits();
          break;

        case "show.speaker.names":
        case "show.speaker.types":
          update();
          break;
      }
    }

    public void dispose()
    {
      setup.removeEntityChangedListener(speakerPropertiesListener);
      userConfig.removePropertyChangeListener(this);
    }

    /**
     * Coordinates arrive in metres and are converted only in feet mode, then formatted and
     * followed by a space and the unit's string form.
     */
    private String formatCoordinate(double coordinate)
    {
      // This reference check works because updateUnits stores the USCustomary.FOOT constant
      // itself.
      if (units == USCustomary.FOOT)
      {
        coordinate = UnitsUtils.metersToFeet(coordinate);
      }

      String formattedValue = decimalFormatter.get().format(coordinate);
      formattedValue = formattedValue + " " + units.toString();
      return formattedValue;
    }


    /**
     * Clears the pane and adds rows in a fixed order: type, name, snapshot, imported marker,
     * coordinates. The three labels are reused, while the imported label and the coordinate texts
     * are created anew on each call.
     */
    public void update(Config config)
    {
      pane.getChildren().clear();

      if (userConfig.showSpeakerTypes())
      {
        speakerTypeLabel.setText(setup.getLibraryId());
        pane.getChildren().add(speakerTypeLabel);
      }
      if (userConfig.showSpeakerNames())
      {
        speakerNameLabel.setText(setup.getName());
        pane.getChildren().add(speakerNameLabel);
        // The snapshot shows only alongside the name, and only when it is set and non-empty; for
        // example, "Main" appears as "(Main)".
        if (setup.getActiveSnapshotName() != null && !setup.getActiveSnapshotName().isEmpty())
        {
          StringBuilder snapshotNameString = new StringBuilder();
          snapshotNameString.append("(").append(setup.getActiveSnapshotName()).append(")");
          activeSnapshotLabel.setText(snapshotNameString.toString());
          pane.getChildren().add(activeSnapshotLabel);
        }
      }

      if (setup.hasSpeakerFlag(SpeakerFlag.IMPORTED_FROM_D2))
      {
        Label importedLabel = new Label("Imported");
        pane.getChildren().add(importedLabel);
      }

      // Adds a line in the form "(x, y, z)", with each axis in its own colour: red, green and
      // blue.
      if (config.equals(Config.WITH_COORDINATES))
      {
        TextFlow coordinatesText = new TextFlow();

        Text xLabel = new Text(formatCoordinate(setup.getPosition().getX()));
        xLabel.setStyle(smallStyle + " -fx-fill: red; -fx-stroke: black; -fx-stroke-width: 0.2");

        Text yLabel = new Text(formatCoordinate(setup.getPosition().getY()));
        yLabel.setStyle(smallStyle + " -fx-fill: limegreen; -fx-stroke: black; -fx-stroke-width: 0.2");

        Text zLabel = new Text(formatCoordinate(setup.getPosition().getZ()));
        zLabel.setStyle(smallStyle + " -fx-fill: dodgerblue; -fx-stroke: black; -fx-stroke-width: 0.2");

        // separators and brackets
        Text openBracketLabel = new Text("(");
        openBracketLabel.setStyle(smallStyle + " -fx-fill: -fx-text-inner-color");

        Text separatorLabel1 = new Text(", ");
        separatorLabel1.setStyle(smallStyle + " -fx-fill: -fx-text-inner-color");

        Text separatorLabel2 = new Text(", ");
        separatorLabel2.setStyle(smallStyle + " -fx-fill: -fx-text-inner-color");

        Text closedBracketLabel = new Text(")");
        closedBracketLabel.setStyle(smallStyle + " -fx-fill: -fx-text-inner-color");

        coordinatesText.getChildren().addAll(openBracketLabel, xLabel, separatorLabel1, yLabel, separatorLabel2, zLabel, closedBracketLabel);
        coordinatesText.setTextAlignment(TextAlignment.CENTER);
        pane.getChildren().add(coordinatesText);
      }
      // Makes the pane and its children ignore mouse events, so they never catch clicks meant for
      // the scene behind them.
      pane.setMouseTransparent(true);
    }

    /**
     * This default form is used by the property listeners and when the highlight is removed.
     */
    public void update()
    {
      update(Config.NO_COORDINATES);
    }

  }
}
