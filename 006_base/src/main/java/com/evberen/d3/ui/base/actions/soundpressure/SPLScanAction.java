/*
 * A scanning tool that follows the mouse over SPL faces and stores the point under the pointer as
 * the selected rec point. It fires on mouse movement rather than on clicks, so performAction runs
 * on each move over an SPLFace. Each time, it reads the intersected 3D point from the event's pick
 * result and wraps it with the face in a ScanPoint, which is stored on uiModel.
 */
package com.evberen.d3.ui.base.actions.soundpressure;

import com.evberen.common.javafx.components.fxviewer.handler.EventType;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.ui.base.actions.base.AbstractUserToolAction;
import com.evberen.d3.ui.base.actions.soundpressure.scan.ScanPoint;

import javafx.geometry.Point3D;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.image.Image;
import javafx.scene.input.PickResult;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

public class SPLScanAction extends AbstractUserToolAction<SPLFace> {

	private static final String OS = "os.name";
	private static final String MACOSX = "Mac OS X";
	private static final String ARCH = "arch";
	private static final String ARM64 = "arm64";
	
	// only the OS name is checked, the architecture is not
	private boolean isArm64MacOS() {
		boolean isArm64MacOS = false;
		String os = System.getProperty(OS);
		isArm64MacOS = MACOSX.equalsIgnoreCase(os);
		return isArm64MacOS;
	}
	
	public SPLScanAction() {
		super("SPLScanAction");
		
		setFontAwesomeIcon(new Glyph("FontAwesome", FontAwesome.Glyph.MICROPHONE), Color.valueOf("#333333"));
		
		// On Mac OS X a plain hand cursor is used. Elsewhere the cursor is the microphone image,
		// loaded from a resource beside this class.
		if (isArm64MacOS()) {
			setActionCursor(Cursor.HAND);
		} else {
			Image microphoneImage = new Image(this.getClass().getResource("microphone_32x32.png").toExternalForm());
			setActionCursor(new ImageCursor(microphoneImage));
		}
		
		setActionTriggerEvent(EventType.MOUSE_MOVED);
		setTargetType(SPLFace.class);
	}
	
	@Override
	public void performAction() {
		PickResult pick = getEvent().getPickResult();
		if (pick != null) {
			SPLFace splFace = getTargetEntity();
			Point3D pickPt = pick.getIntersectedPoint();
			// If the face or the intersected point is missing, nothing is set, so the previously
			// stored point stays.
			if (splFace != null && pickPt != null) {
				uiModel.setSelectedRecPoint(new ScanPoint(splFace, pickPt));
			}
		}
	}

}
