/*
 * Vertical panel that stacks major buttons in a centered column and puts minor buttons in a tile
 * row below it. The tile row is attached only when the first minor button is added, so a panel
 * with only major buttons holds a single child.
 */
package com.evberen.d3.ui.base.components;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

public class ButtonPanel extends VBox{

	private VBox majorLayout;
	private TilePane minorLayout;
	
	public ButtonPanel(){
		getStyleClass().add("button-panel");
		setAlignment(Pos.CENTER);		

		majorLayout = new VBox();
		majorLayout.getStyleClass().add("major-layout");		
		majorLayout.setAlignment(Pos.CENTER);
		
		minorLayout = new TilePane();
		minorLayout.getStyleClass().add("minor-layout");
		
		getChildren().add(majorLayout);
	}
	
	public void addMajorButton(ButtonBase btn){
		btn.getStyleClass().add("major-button");
		majorLayout.getChildren().add(btn);
	}
	
	public void addMinorButton(ButtonBase btn){
		btn.getStyleClass().add("minor-button");
		btn.setMaxWidth(Double.MAX_VALUE);
		
		if(!getChildren().contains(minorLayout)){
			getChildren().add(minorLayout);
		}
		
		minorLayout.getChildren().add(btn);
		// A lone minor button sits at the right edge; from the second one on, the row is centered.
		if(minorLayout.getChildren().size()>1){
			minorLayout.setAlignment(Pos.CENTER);
		}
		else{
			minorLayout.setAlignment(Pos.CENTER_RIGHT);
		}
	}
}
