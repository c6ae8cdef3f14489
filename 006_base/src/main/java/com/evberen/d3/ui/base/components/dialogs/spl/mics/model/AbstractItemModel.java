/*
 * Base model for the group and microphone items of the SPL dialog. It holds an on/off flag, style
 * attributes, a name and a total SPL, each as a JavaFX property that views can bind to. The total
 * SPL is kept in two forms: the float totalSpl and the text totalSplText. A listener registered in
 * the constructor rewrites the text whenever the float changes. Subclasses reuse the per-thread
 * formatter so that their own numbers render the same way.
 */
package com.evberen.d3.ui.base.components.dialogs.spl.mics.model;

import java.text.NumberFormat;
import java.util.Locale;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class AbstractItemModel {

	/**
	 * NumberFormat is not thread-safe, so each thread lazily gets its own instance, built from the
	 * default locale in effect at that thread's first get().
	 */
	protected static final ThreadLocal<NumberFormat> decimalFormatter = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return NumberFormat.getNumberInstance(Locale.getDefault());
		}
	};

	private final BooleanProperty on = new SimpleBooleanProperty();
	private final ObjectProperty<ItemStyleAttributes> itemStyleAttributes = new SimpleObjectProperty<>();

	private final FloatProperty totalSpl = new SimpleFloatProperty();
	/**
	 * totalSpl is declared above, so it already exists and holds 0 here; the text therefore starts
	 * as the formatted zero, such as "0 dB" in an English locale.
	 */
	private final StringProperty totalSplText = new SimpleStringProperty(getTotalSplString());

	private final StringProperty name = new SimpleStringProperty();

	protected AbstractItemModel() {
		// A change listener fires only when the value differs, so setting the same SPL again
		// leaves the text as it is.
		totalSpl.addListener((observable, oldSpl, spl) -> totalSplText.set(getTotalSplString()));
	}

	public ObjectProperty<ItemStyleAttributes> itemStyleAttributesProperty() {
		return itemStyleAttributes;
	}

	public ItemStyleAttributes getItemStyleAttributes() {
		return itemStyleAttributes.get();
	}

	public void setItemStyleAttributes(ItemStyleAttributes itemStyleAttributes) {
		this.itemStyleAttributes.set(itemStyleAttributes);
	}

	public BooleanProperty onProperty() {
		return on;
	}

	public Boolean isOn() {
		return on.get();
	}

	/**
	 * The argument is unboxed, so null throws NullPointerException.
	 */
	public void setOn(Boolean on) {
		this.on.set(on);
	}

	/**
	 * The text of totalSpl; it follows later changes to totalSpl.
	 */
	public StringProperty totalSplTextProperty() {
		return totalSplText;
	}

	/**
	 * The float is widened to double and formatted with at most three fraction digits by default;
	 * for example, 94.5 gives "94.5 dB" and 1234.0 gives "1,234 dB" in a US locale.
	 */
	public String getTotalSplString() {
		return decimalFormatter.get().format(totalSpl.doubleValue()) + " dB";
	}

	public FloatProperty totalSplProperty() {
		return totalSpl;
	}

	public Float getTotalSpl() {
		return totalSpl.get();
	}

	public void setTotalSpl(Float totalSpl) {
		this.totalSpl.set(totalSpl);
	}

	public StringProperty nameProperty() {
		return name;
	}

	public String getName() {
		return name.get();
	}

	public void setName(String name) {
		this.name.set(name);
	}

}
