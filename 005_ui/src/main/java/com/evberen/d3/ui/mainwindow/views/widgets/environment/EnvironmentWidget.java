/*
 * Two spinners edit the air temperature and humidity of the attached project's venue and follow
 * changes made to the venue elsewhere. attach fills the spinners from the venue and then listens
 * to it. handleEntityChangedEvent copies changed venue values back into the spinners, and detach
 * stops listening and drops the project. The spinners write to the venue only while a project is
 * attached.
 */
package com.evberen.d3.ui.mainwindow.views.widgets.environment;

import com.evberen.common.javafx.components.unitsspinner.UnitsSpinner;
import com.evberen.d3.model.base.events.PropertyChangedArgs;
import com.evberen.d3.model.base.events.PropertyChangedListener;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.venue.Venue;
import com.evberen.d3.ui.base.components.widgets.base.AbstractWidget;
import com.evberen.d3.ui.mainwindow.views.widgets.base.AbstractMigPaneWidget;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;

import org.tbee.javafx.scene.layout.MigPane;

public class EnvironmentWidget extends AbstractMigPaneWidget implements PropertyChangedListener {

	private Project											project;

	private UnitsSpinner									temperatureSpinner;
	private UnitsSpinner									humiditySpinner;




	public EnvironmentWidget() {
		super(AbstractWidget.WidgetDisplayStyle.ALWAYS_EXPANDED);
		setTitle(getBundle().getString("widget.environment.title"));
	}






	@Override
	protected MigPane createPaneLayout() {
		// Two columns with no insets: labels take the growing first column and spinners a fixed
		// 130-pixel second column, wrapping after each pair.
		return new MigPane(new LC().insets("0").wrapAfter(2),
				new AC().grow().fill().gap().size("130:130:130").fill(), new AC());
	}



	@Override
	protected void initControls() {
		temperatureSpinner = controlsFactory.createDoubleSpinner("°C", -30, 60);
		temperatureSpinner.setAmountToStepBy(0.5);
		temperatureSpinner.getValueFactory().valueProperty().addListener((obs, oldValue, newTemperature) -> {
            // Writing only when the value differs stops a venue value pushed into the spinner from
            // being written straight back to the venue.
            if (project != null && project.getVenue().getAirTemperature() != newTemperature.doubleValue()) {
                project.getVenue().setAirTemperature(newTemperature);
            }
        });
		getRootLayout().add(controlsFactory.createLabel("Temperature"));
		getRootLayout().add(temperatureSpinner);

		humiditySpinner = controlsFactory.createDoubleSpinner("%", 0, 100);
		humiditySpinner.setAmountToStepBy(1.0);
		humiditySpinner.getValueFactory().valueProperty().addListener((obs, oldValue, newHumidity) -> {
            if (project != null && project.getVenue().getAirHumidity() != newHumidity.doubleValue()) {
                project.getVenue().setAirHumidity(newHumidity);
            }
        });
		getRootLayout().add(controlsFactory.createLabel("Humidity"));
		getRootLayout().add(humiditySpinner);
	}




	@Override
	public void attach(Project project) {
		super.attach(project);
		// The project is set before the spinners are filled, but the filled values equal the
		// venue's, so filling them writes nothing back.
		this.project = project;
		Venue venue = project.getVenue();
		updateTemperatureSpinner(venue);
		updateHumiditySpinner(venue);
		project.getVenue().addEntityChangedListener(this);
	}

	@Override
	public void detach(Project project) {
		super.detach(project);
		project.getVenue().removeEntityChangedListener(this);
		this.project = null;
	}




	private void updateTemperatureSpinner(Venue venue) {
		double temperature = venue.getAirTemperature();
		temperatureSpinner.getValueFactory().setValue(temperature);
	}


	private void updateHumiditySpinner(Venue venue) {
		double humidity = venue.getAirHumidity();
		humiditySpinner.getValueFactory().setValue(humidity);
	}




	@Override
	public void handleEntityChangedEvent(PropertyChangedArgs args) {
		if (args.getSource() instanceof Venue) {
			Venue venue = (Venue) args.getSource();
			// Only these two property names update a spinner; other venue properties are ignored.
			switch (args.getPropertyName()) {
			case "airHumidity":
				updateHumiditySpinner(venue);
				break;
			case "airTemperature":
				updateTemperatureSpinner(venue);
				break;
			}
		}
	}



}
