/*
 * Shows one horizontal meter per channel of the selected speaker setup, filled from headroom
 * values supplied by LimiterService, above a fixed dBu scale. The widget starts collapsed, and the
 * UI is refreshed only while expanded: on selection changes, on expansion and on entity events.
 * With no setup selected, the widget hides itself entirely. The widget listens for entity-change
 * events on the current setup, moves that listener whenever the selection changes, and handles
 * "name" and "headroom" events. Meter rows are reused, and rows are only added or removed to match
 * the channel count.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.spl.channellimit;

import com.evberen.d3.core.services.LimiterService;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.soundsystem.SpeakerSetup;
import com.evberen.d3.model.project.soundsystem.devices.Source;
import com.evberen.d3.ui.base.components.meter.GainLimitMeterSkin;
import com.evberen.d3.ui.base.components.scale.LinearScaleControl;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.base.components.widgets.base.SelectionWidget;

import eu.hansolo.medusa.Gauge;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableNumberValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.inject.Inject;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.apache.logging.log4j.util.Strings;
import org.tbee.javafx.scene.layout.MigPane;

public class ChannelLimitWidget extends AbstractWidget
  implements SelectionWidget<SpeakerSetup>, PropertyChangedListener
{
  @Inject
  private LimiterService limiterService;

  /**
   * Current selection, or null when nothing is selected; this widget is registered as its change
   * listener.
   */
  private SpeakerSetup speakerSetup;

  private Label nameLabel;

  /**
   * Holds one HBox per channel with a Label at child 0 and a Gauge at child 1; updateMeters casts
   * on exactly this shape.
   */
  private VBox metersLayout;

  private MigPane rootLayout;

  public ChannelLimitWidget()
  {
    setTitle(getBundle().getString("widget.channellimit.title"));
    setExpanded(false);
    initControls();

    // Horizontal scrolling is off and content is stretched to the viewport width, so the width
    // bindings on rootLayout follow the visible width.
    ScrollPane scrollPane = (ScrollPane) getContent();
    scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    scrollPane.setFitToWidth(true);

    // Collapsed widgets skip all updates, so expanding refreshes once to catch up on any selection
    // or headroom change missed meanwhile.
    expandedProperty().addListener((obs, oldVal, expanded) -> {
      if (expanded)
        refreshUI();
    });
  }

  protected void initControls()
  {
    // Single column (wrap after one cell) that fills and grows, with zero insets and a 1 px
    // vertical gap.
    rootLayout = new MigPane(new LC().insets("0").gridGapY("1")
                                     .wrapAfter(1),
                             new AC().fill().grow(),
                             new AC());
    setWidgetContent(rootLayout);

    nameLabel = new Label();
    nameLabel.setAlignment(Pos.CENTER);
    rootLayout.add(nameLabel, "wrap 10");

    metersLayout = new VBox(2.);
    rootLayout.add(metersLayout, "wrap 5");

    LinearScaleControl scale = new LinearScaleControl(-30, 13, false);
    scale.setMarks(-25, -20, -15, -10, -5, 0, 5, 10);
    scale.setLabels(-20, -10, 0, 10);
    scale.setText("Limiter Levels / dBu");

    scale.widthProperty().bind(
      (ObservableNumberValue) Bindings.subtract(rootLayout.widthProperty(),
                                                20));
    rootLayout.add(scale);
  }

  @Override
  public Class<SpeakerSetup>[] getSelectionClasses()
  {
    return new Class[]{SpeakerSetup.class};
  }

  @Override
  public void setSelection(SpeakerSetup speakerSetup)
  {
    // The listener moves from the old setup to the new one, so events from a deselected setup no
    // longer reach this widget.
    if (this.speakerSetup != null)
      this.speakerSetup.removeEntityChangedListener(this);

    this.speakerSetup = speakerSetup;
    if (isExpanded())
      refreshUI();

    if (speakerSetup != null)
      speakerSetup.addEntityChangedListener(this);
  }

  @Override
  public boolean containsSelection()
  {
    return speakerSetup != null;
  }

  @Override
  public void clearSelection()
  {
    setSelection(null);
  }

  private void refreshUI()
  {
    updateName();
    // A null selection hides the widget and drops it from layout so it takes no space.
    if (speakerSetup != null) {
      updateMeters();
      setVisible(true);
      setManaged(true);
    } else {
      setVisible(false);
      setManaged(false);
    }
  }

  /**
   * Gauge from -30 to 15 with threshold 0, gray bar, no value text, no animation and no mouse
   * input. Min and max width are both bound to root width minus 90, so a 300 px root gives a fixed
   * 210 px meter.
   */
  private Gauge createMeter()
  {
    Gauge levelMeter = new Gauge();

    levelMeter.setThreshold(0.);
    levelMeter.setMinValue(-30.);
    levelMeter.setMaxValue(15.);
    levelMeter.setMinHeight(10.);
    levelMeter.setPrefHeight(10.);
    levelMeter.minWidthProperty()
              .bind(
                (ObservableNumberValue) Bindings.subtract(rootLayout.widthProperty(),
                                                          90));
    levelMeter.maxWidthProperty()
              .bind(
                (ObservableNumberValue) Bindings.subtract(rootLayout.widthProperty(),
                                                          90));

    levelMeter.setValueVisible(false);
    levelMeter.setDecimals(0);
    levelMeter.setAnimated(false);
    levelMeter.setBarBackgroundColor(Color.TRANSPARENT);
    levelMeter.setTickMarkColor(Color.TRANSPARENT);
    levelMeter.setBarColor(Color.rgb(153, 153, 153));
    levelMeter.setMouseTransparent(true);

    GainLimitMeterSkin skin = new GainLimitMeterSkin(levelMeter);
    skin.setThresholdMarkWidth(0);
    levelMeter.setSkin(skin);

    return levelMeter;
  }

  private void updateName()
  {
    if (speakerSetup != null && Strings.isNotBlank(speakerSetup.getName()))
      nameLabel.setText(speakerSetup.getName() + " Channels");
    else
      nameLabel.setText("");
  }

  private void updateMeters()
  {
    // An empty result leaves the existing rows and values untouched.
    Optional<double[]> result = limiterService.getChannelsHeadroom(speakerSetup);
    if (result.isPresent()) {
      // Example: 4 headroom values and 6 existing rows give diff -2, so the first two rows are
      // removed; every remaining row is relabeled below, so which rows go does not matter.
      int diff = result.get().length - metersLayout.getChildren().size();
      if (diff > 0) {
        for (int i = 0; i < diff; i++)
          metersLayout.getChildren().add(createMeterRow());
      } else if (diff < 0) {
        for (int i = 0; i < -diff; i++) {
          metersLayout.getChildren().remove(0);
        }
      }

      for (int i = 0; i < metersLayout.getChildren().size(); i++) {
        HBox row = (HBox) metersLayout.getChildren().get(i);
        Label label = (Label) row.getChildren().get(0);
        Gauge meter = (Gauge) row.getChildren().get(1);
        double headroom = result.get()[i];
        // Each call rebuilds the full label list from limiterService before picking index i.
        ChannelLabel channelLabel = getChannelLabel(i);

        label.setText(channelLabel.text());
        label.setTooltip(channelLabel.tooltip() != null
                         ? new Tooltip(channelLabel.tooltip())
                         : null);
        // The meter shows negated headroom: headroom 6 gives -6, below the 0 threshold; headroom
        // -3 gives 3.
        meter.setValue(-headroom);
        meter.setDisable(false);
      }
    }
  }

  private HBox createMeterRow()
  {
    Label label = new Label();
    label.setMinWidth(76.);
    label.setPrefWidth(76.);
    label.setMaxWidth(76.);

    Gauge meter = createMeter();
    HBox.setHgrow(meter, Priority.ALWAYS);

    HBox row = new HBox(6., label, meter);
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  /**
   * Indexes outside the source list fall back to a 1-based name without tooltip, e.g. index 2
   * becomes "Ch 3".
   */
  private ChannelLabel getChannelLabel(int channelIndex)
  {
    List<ChannelLabel> labels = getChannelLabels();
    if (channelIndex >= 0 && channelIndex < labels.size())
      return labels.get(channelIndex);
    return new ChannelLabel("Ch " + (channelIndex + 1), null);
  }

  private List<ChannelLabel> getChannelLabels()
  {
    List<ChannelLabel> labels = new ArrayList<>();
    if (speakerSetup == null)
      return labels;

    for (LimiterService.ChannelSource source : limiterService.getChannelSources(speakerSetup)) {
      Source d3Source = source.source();
      // Box index is shown 1-based and the channel index as returned, so boxIndex 0 and
      // channelIndex 2 give "B1-CH2".
      String label = "B" + (source.boxIndex() + 1) + "-CH" + source.channelIndex();
      String tooltip = "Box " + (source.boxIndex() + 1)
                       + "\nChannel " + source.channelIndex()
                       + "\nSource: " + d3Source.getLibraryId()
                       + "\nDefinition: " + d3Source.getDefinitionId()
                       + "\nFilter: " + d3Source.getFilterSet().getName();
      labels.add(new ChannelLabel(label, tooltip));
    }
    return labels;
  }

  @Override
  public void handleEntityChangedEvent(PropertyChangedArgs args)
  {
    // Events while collapsed are dropped; the expansion listener refreshes everything later.
    if (!isExpanded())
      return;

    // Property names other than these two are ignored.
    switch (args.getPropertyName()) {
      case "name":
        updateName();
        break;
      case "headroom":
        updateMeters();
    }
  }

  /**
   * Row caption plus optional tooltip text; a null tooltip removes the label's tooltip.
   */
  private record ChannelLabel(String text, String tooltip)
  {
  }
}
