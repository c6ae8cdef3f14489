/*
 * Shows JavaFX Dialog objects as overlays inside the owner stage's scene instead of in separate
 * windows. showDialogWithOptionalWait rebuilds the dialog's parts into a new box through
 * createNewDialogPane, and showDialog pushes a blocking layer onto the scene root and places the
 * draggable frame from createDialogPane on it. While the layer is up, the scene's accelerators,
 * mnemonics, focus traversal, system menu bars and window close handler are stored in a Handlers
 * record kept as the layer's user data, and removeDialog restores them from there. The dialog's
 * close request handler is wrapped so that closing removes the overlay and, in showAndWait, ends
 * the nested event loop the caller is blocked in.
 */
package com.evberen.common.ui.utils;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.Mnemonic;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

import javax.inject.Singleton;

@Singleton
public class InternalDialogProvider {

	/**
	 * Blocks in a nested event loop until the wrapped close request handler runs, then returns the
	 * dialog result, or empty when the result is null.
	 */
	public <T> Optional<T> showAndWait(Dialog<T> dialog) {
		return showDialogWithOptionalWait(dialog, true);
	}

	/**
	 * Returns at once with nothing to report; the overlay is still removed later when the dialog's
	 * close request handler runs.
	 */
	public <T> void show(Dialog<T> dialog) {
		showDialogWithOptionalWait(dialog, false);
	}
	
	/**
	 * Build the movable dialog root holding a title row and the given content
	 * @return the root region
	 */
	private static VBox createDialogPane(Scene scene, String title, Region content, Dialog<?> dialog) {
		// The frame holds a title row and then the content; it is positioned by layoutX/layoutY,
		// which the listeners below set and clamp.
		var root = new VBox();
        root.getStyleClass().add("dialog-pane");
        DialogPane baseDialogPane = dialog.getDialogPane();
        // The dialog pane's stylesheets are copied so the overlay picks up the same styling the
        // dialog would use.
        root.getStylesheets().addAll(baseDialogPane.getStylesheets());
        
        // A width or height of zero or less is ignored, which leaves the content at its computed
        // preferred size.
        if (dialog.getWidth() > 0)
        	content.setPrefWidth(dialog.getWidth());
        if (dialog.getHeight() > 0)
        	content.setPrefHeight(dialog.getHeight());
        
		root.getStyleClass().add("internal-dialog-root");
		VBox.setVgrow(content, Priority.ALWAYS);
		
		root.setAlignment(Pos.TOP_CENTER);
		HBox titleRow = new HBox();
		titleRow.getStyleClass().add("internal-dialog-header");
		titleRow.setAlignment(Pos.CENTER);
		var titleLabel = new Label(title);
		titleLabel.setAlignment(Pos.CENTER);
		titleLabel.setMaxWidth(Integer.MAX_VALUE);
		HBox.setHgrow(titleLabel, Priority.ALWAYS);
		titleRow.getChildren().add(titleLabel);

		ObservableList<ButtonType> types = baseDialogPane.getButtonTypes();
		// The close button is the first button type with CANCEL_CLOSE data, or else the only
		// button when exactly one exists. With neither, no x icon is shown and Escape does
		// nothing.
		Optional<ButtonType> closeType = types.stream().filter(b -> b.getButtonData().equals(ButtonBar.ButtonData.CANCEL_CLOSE)).findFirst();
		ButtonBase closeButton = closeType.isPresent() ? (ButtonBase)baseDialogPane.lookupButton(closeType.get()) : null;
		if ( closeButton == null && types.size() == 1)
			closeButton = (ButtonBase)baseDialogPane.lookupButton(types.get(0));
		final ButtonBase cbutton = closeButton;
		
		if (cbutton != null) {
			StackPane closeIcon = new StackPane(new Label("x"));
			closeIcon.getStyleClass().add("x-icon");
			// Clicking the x fires the real dialog button, so result conversion and close handling
			// run as they would for a normal click.
			closeIcon.setOnMouseClicked(e -> cbutton.fire());
			titleRow.getChildren().setAll(titleLabel, closeIcon);
		}
		root.getChildren().add(titleRow);
		root.getChildren().add(content);
		
		// dragX/dragY hold the press offset within the title label. xRatio/yRatio hold the frame
		// position as a fraction of the scene size, and 0.0 means the frame has not been placed
		// yet.
		DoubleProperty dragX = new SimpleDoubleProperty();
		DoubleProperty dragY = new SimpleDoubleProperty();
		DoubleProperty xRatio = new SimpleDoubleProperty(0.0);
		DoubleProperty yRatio = new SimpleDoubleProperty(0.0);
		
		// Alt+F4 is swallowed on the whole scene, so the owning window can't be closed while this
		// dialog is up. The filter is removed once the dialog leaves the scene.
		EventHandler<KeyEvent> altF4Filter = e -> {
	        if(e.isAltDown() && e.getCode().equals(KeyCode.F4)){
	            e.consume();
	        }
	    };
		scene.addEventFilter(KeyEvent.KEY_PRESSED, altF4Filter);
		root.sceneProperty().addListener((o, ov, nv) -> {
			if (nv == null)
				scene.removeEventFilter(KeyEvent.KEY_PRESSED, altF4Filter);
		});
		
		// Escape fires the close button. Enter fires it only for a single-button dialog, so
		// dialogs with several buttons get no implicit default.
		root.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ESCAPE && cbutton != null) {
				cbutton.fire();
			}
			if (e.getCode() == KeyCode.ENTER && cbutton != null && types.size() == 1) {
				cbutton.fire();
			}
		});
		
		// Dragging places the frame at the scene point minus the press offset. Pressing at x=40 in
		// the label and dragging to scene x=300 puts the frame at 260.
		titleLabel.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			dragX.set(e.getX());
			dragY.set(e.getY());
			root.setCursor(Cursor.HAND);
		});

		titleLabel.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
			root.setCursor(Cursor.DEFAULT);
		});

		titleLabel.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			// A drag with the pointer outside the scene bounds is ignored, so the cursor cannot
			// pull the frame away.
			if (e.getSceneX() < 0)
				return;
			if (e.getSceneY() < 0)
				return;
			if (e.getSceneX() > titleLabel.getScene().getWidth())
				return;
			if (e.getSceneY() > titleLabel.getScene().getHeight())
				return;
			root.setLayoutX(e.getSceneX() - dragX.get());
			root.setLayoutY(e.getSceneY() - dragY.get());
			// Storing the position as a ratio lets a scene resize keep the relative placement.
			// layoutX 260 in an 800-wide scene gives 0.325, and widening the scene to 1000 moves
			// the frame to 325.
			xRatio.set(root.getLayoutX() / root.getScene().getWidth());
			yRatio.set(root.getLayoutY() / root.getScene().getHeight());
			e.consume();
		});
		
		// The first time the width is known and the frame is unplaced, it is centred horizontally.
		// Scene 800 and frame 300 give layoutX 250 and ratio 0.3125.
		content.widthProperty().addListener(e -> {
			if (xRatio.get() == 0.0) {
				root.setLayoutX((scene.getWidth() - root.getWidth()) * 0.5);
				xRatio.set(root.getLayoutX() / scene.getWidth());
			}
		});

		// Vertically the frame takes 0.4 of the free space, so it sits a little above centre.
		// Scene 600 and frame 200 give layoutY 160.
		content.heightProperty().addListener(e -> {
			if (yRatio.get() == 0.0) {
				root.setLayoutY((scene.getHeight() - root.getHeight()) * 0.4);
				yRatio.set(root.getLayoutY() / scene.getHeight());
			}
		});
		
		// Keeps the position inside the scene with a 1-pixel margin. Setting the value inside its
		// own listener fires the listener again, but the second pass produces the same number.
		root.layoutXProperty().addListener(e -> {
			root.setLayoutX(Math.min(Math.max(root.getLayoutX(), 1), scene.getWidth() - root.getWidth() - 1));
		});
		
		root.layoutYProperty().addListener(e -> {
			root.setLayoutY(Math.min(Math.max(root.getLayoutY(), 1), scene.getHeight() - root.getHeight() - 1));
		});

		// On a scene resize, the stored ratios are turned back into pixel positions for the new
		// size.
		ListenerUtils.addChangeListener(root.sceneProperty(), scene.widthProperty(), (o, ov, nv) -> {
			root.setLayoutX(xRatio.get() * nv.doubleValue());
		});

		ListenerUtils.addChangeListener(root.sceneProperty(), scene.heightProperty(), (o, ov, nv) -> {
			root.setLayoutY(yRatio.get() * nv.doubleValue());
		});
		
		// Only resizable dialogs get a grip, which is the bottom-right 2% of the frame in each
		// direction.
		if ( dialog.isResizable()) {
			DoubleProperty resizeInitWidth = new SimpleDoubleProperty();
	        DoubleProperty resizeInitHeight = new SimpleDoubleProperty();
	        DoubleProperty resizeX = new SimpleDoubleProperty();
	        DoubleProperty resizeY = new SimpleDoubleProperty();
	        
	        // For a 400x300 frame, the grip is where x > 392 and y > 294.
	        root.addEventFilter(MouseEvent.MOUSE_MOVED, event -> {
	            if(event.getX() > root.getWidth() * 0.98 && event.getY() > root.getHeight() * 0.98) {
	                root.setCursor(Cursor.SE_RESIZE);
	            } else {
	            	root.setCursor(Cursor.DEFAULT);
	            }
	        });
	        
	        // A press in the grip records the starting size and scene point. A press anywhere else
	        // stores width 0, and the drag filter reads that as no resize in progress.
	        root.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
	            if(event.getX() > root.getWidth() * 0.98 && event.getY() > root.getHeight() * 0.98) {
	                resizeInitWidth.set(root.getWidth());
	                resizeInitHeight.set(root.getHeight());        
	                resizeX.set(event.getSceneX());
	                resizeY.set(event.getSceneY());
	                root.setCursor(Cursor.SE_RESIZE);
	                event.consume();
	            }
	            else {
	            	resizeInitWidth.set(0);
	                resizeInitHeight.set(0);        
	            }
	        });
	        
	        // The new size is the starting size plus the pointer's travel, so a 400-wide frame
	        // dragged 50 right becomes 450. Consuming the event in the filter keeps it away from
	        // handlers on child nodes.
	        root.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
	            if(resizeInitWidth.get() > 0) {
	                 double newWidth =   resizeInitWidth.get() + (event.getSceneX() - resizeX.get());
	                 double newHeight =   resizeInitHeight.get() + (event.getSceneY() - resizeY.get());
	                 root.setPrefWidth(newWidth);
	                 root.setPrefHeight(newHeight);
	                 event.consume();
	            }
	        });

	        root.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
	        	root.setCursor(Cursor.DEFAULT);
			});		
		}
		return root;
	}

	/**
	 * Returns the topmost child of the pane. It throws IllegalStateException when the pane has no
	 * children or when the last child is not a Pane.
	 */
	private static Pane getLastChild(Pane pane) {
		assertTrue(!pane.getChildren().isEmpty());
		Node lastChild = pane.getChildren().get(pane.getChildrenUnmodifiable().size() - 1);
		assertTrue(lastChild instanceof Pane, "Expected a subclass of Pane but was " + lastChild.getClass().getName());
		return (Pane)lastChild;
	}

	/**
	 * Holds what a blocking layer took away from the scene below it, so that removing the layer
	 * can put it back.
	 */
	record Handlers (List<Node> focusTraversables, Map<KeyCombination,Runnable> accelerators, Map<KeyCombination,ObservableList<Mnemonic>> mnemonics, 
			List<Pair<MenuBar, Pane>> menuBars, EventHandler<WindowEvent> stageCloseHandler) {};
	/**
	 * Each call stacks a new layer over the root's current last child. A dialog opened from within
	 * another dialog therefore also blocks the previous dialog's layer.
	 */
	private static Pane disableFrontChildAndAddPane(Pane root) {
		assertTrue(root instanceof StackPane || root.getClass() == Pane.class);

		Pane lastChild = getLastChild(root);

		// A blocker the size of the root lies under the dialog frame, and a press on it beeps
		// instead of reaching the covered controls.
		Pane rect = new Pane();
		rect.getStyleClass().add("internal-dialog-blocker");
		rect.minWidthProperty().bind(root.widthProperty());
		rect.minHeightProperty().bind(root.heightProperty());
		rect.minWidthProperty().bind(root.widthProperty());
		rect.minHeightProperty().bind(root.heightProperty());
		rect.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			Toolkit.getDefaultToolkit().beep();
		});

		// Record all the focus traversible controls that are not bound and disable
		// their traversal

		var focusList = new ArrayList<>(
				lastChild.lookupAll("*").stream().filter(Node::isFocusTraversable).toList());
		// Any open context menus are hidden so they cannot be used behind the overlay.
		Window.getWindows().stream().filter(ContextMenu.class::isInstance).map(ContextMenu.class::cast).toList()
				.forEach(PopupWindow::hide);
		// Menu bars set to use the system menu bar are detached from their parents and disabled.
		// Each parent is remembered so the bar can be put back later.
		var menuBars = lastChild.lookupAll(".menu-bar").stream().filter(MenuBar.class::isInstance)
				.map(MenuBar.class::cast).filter(m -> m.isUseSystemMenuBar())
				.map(n -> new Pair<MenuBar, Pane>(n, (Pane) n.getParent())).toList();
		menuBars.forEach(m -> m.getValue().getChildren().remove(m.getKey()));
		menuBars.forEach(m -> m.getKey().setDisable(true));
		// The loop runs over a copy because focusList changes inside it. Nodes whose
		// traversability is bound are left untouched and dropped from the list, so restoring never
		// forces them back to true.
		new ArrayList<>(focusList).forEach(n -> {
			if (!n.focusTraversableProperty().isBound()) {
				n.setFocusTraversable(false);
			} else {
				focusList.remove(n);
			}
		});

		Pane newLastChild = new Pane();

		// The accelerators and mnemonics are copied before the scene's maps are cleared. When the
		// system property "debug" is set, accelerators stay active and an empty map is saved, so
		// restoring adds nothing.
		var accels = new HashMap<>(root.getScene().getAccelerators());
		var newMnemonics = new HashMap<>(root.getScene().getMnemonics());
		if (System.getProperty("debug") == null) {
			root.getScene().getAccelerators().clear();
		} else {
			accels = new HashMap<>();
		}
		// While the layer exists, window close requests are consumed with a beep. The previous
		// handler is saved so it can be restored.
		var stageCloseHandler = root.getScene().getWindow().getOnCloseRequest();
		root.getScene().getWindow().setOnCloseRequest(e -> {
			e.consume();
			Toolkit.getDefaultToolkit().beep();
		});
		root.getScene().getMnemonics().clear();

		// The saved state lives on the layer itself, so removal only works correctly when layers
		// are removed in reverse order of creation.
		newLastChild.setUserData(new Handlers(focusList, accels, newMnemonics, menuBars, stageCloseHandler));
		newLastChild.getChildren().add(rect);
		// The stylesheet is added on the layer so the internal-dialog style classes resolve for
		// everything placed inside it.
		newLastChild.getStylesheets().add("/com/evberen/common/ui/utils/internal-dialog.css");
		root.getChildren().add(newLastChild);
		return newLastChild;
	}

	/**
	 * Removes the given layer and restores what was saved in its Handlers. When frontPane is not a
	 * child of root, indexOf returns -1 and the remove call throws.
	 */
	private static void removePaneAndEnablePreviousChild(Pane root, Pane frontPane) {
		assertTrue(root instanceof StackPane || root.getClass() == Pane.class);

		int index = root.getChildren().indexOf(frontPane);
		root.getChildren().remove(index);
		// reenable children

		Handlers trio = (Handlers) frontPane.getUserData();
		trio.focusTraversables.forEach(n -> n.setFocusTraversable(true));
		root.getScene().getAccelerators().putAll(trio.accelerators);
		root.getScene().getMnemonics().putAll(trio.mnemonics);
		// Each menu bar goes back at index 0 of the parent it was taken from.
		trio.menuBars.forEach(n -> n.getValue().getChildren().add(0, n.getKey()));
		trio.menuBars.forEach(m -> m.getKey().setDisable(false));
		// The saved close handler is put back, and it may be null.
		root.getScene().getWindow().setOnCloseRequest(trio.stageCloseHandler);
	}

	/**
	 * The scene root must be a Pane, and it must be a StackPane or plain Pane whose last child is
	 * a Pane. The marker style class lets removeDialog check that the region was shown through
	 * this method.
	 */
	public static void showDialog(Scene scene, String title, Region content, Dialog<?> dialog) {
		Pane sceneRoot = (Pane) scene.getRoot();

		Pane newFrontPane = disableFrontChildAndAddPane(sceneRoot);

		content.getStyleClass().add("internal-dialog-added");
		VBox dialogRoot = createDialogPane(scene, title, content, dialog);

		newFrontPane.getChildren().addAll(dialogRoot);
		// Focus goes to the frame so that its Escape and Enter key filter receives key presses.
		dialogRoot.requestFocus();
	}

	/**
	 * Walks from the content up to the frame VBox and then to the layer Pane, checking each step
	 * against what showDialog built. Any mismatch throws IllegalStateException.
	 */
	public static void removeDialog(Region content) {
		assertTrue(content.getStyleClass().contains("internal-dialog-added"));
		Scene scene = content.getScene();

		Pane sceneRoot = (Pane) scene.getRoot();
		Parent vbox = content.getParent();
		assertTrue(vbox instanceof VBox);
		assertTrue(vbox.getStyleClass().contains("internal-dialog-root"));
		Parent vboxParent = vbox.getParent();
		assertTrue(vboxParent instanceof Pane);

		removePaneAndEnablePreviousChild(sceneRoot, (Pane) vboxParent);
		content.getStyleClass().remove("internal-dialog-added");
	}

	/**
	 * The steps run in a fixed order: build the content, call onShowing, show the overlay, call
	 * onShown, wrap the close handler, and then wait if asked to.
	 */
	public <T> Optional<T> showDialogWithOptionalWait(Dialog<T> dialog, boolean wait) {
		DialogPane dialogPane = dialog.getDialogPane();
		Pane newDialogPane = createNewDialogPane(dialog, dialogPane);

		if (dialog.getOnShowing() != null) {
			dialog.getOnShowing().handle(new DialogEvent(dialog, DialogEvent.DIALOG_SHOWING));
		}
		// The owner must be a Stage that has a scene, because the cast and the scene lookup depend
		// on it.
		Stage ownerStage = (Stage) dialog.getOwner();
		ownerStage.toFront();

		InternalDialogProvider.showDialog(ownerStage.getScene(), dialog.getTitle(), newDialogPane, dialog);

		if (dialog.getOnShown() != null) {
			dialog.getOnShown().handle(new DialogEvent(dialog, DialogEvent.DIALOG_SHOWN));
		}

		// Wrap the existing close handler; the internal dialog is removed unless that handler consumes the request
		EventHandler<DialogEvent> oldHandler = dialog.getOnCloseRequest();
		// When waiting, isClosed stops a repeated close request from removing the overlay or
		// exiting the nested loop a second time.
		var isClosed = new SimpleBooleanProperty(false);
		EventHandler<DialogEvent> newHandler = (e -> {
			if (oldHandler != null) {
				oldHandler.handle(e);
				if (e.isConsumed())
					return;
			}
			if (!isClosed.get()) {
				removeDialog(newDialogPane);
				if (wait) {
					// The loop is keyed on dialogPane, and the value passed here becomes the
					// return value of enterNestedEventLoop below.
					Platform.exitNestedEventLoop(dialogPane, Optional.ofNullable(dialog.getResult()));
					isClosed.set(true);
				}
			}
		});
		dialog.setOnCloseRequest(newHandler);

		Optional<T> result = null;
		if (wait) {
			result = (Optional<T>) Platform.enterNestedEventLoop(dialogPane);
		}
		// Without waiting, result stays null, so the method returns empty.
		if (result == null)
			return Optional.empty();
		else
			return result;
	}

	/**
	 * Rebuilds the dialog's look from its DialogPane. A header, or a label made from headerText,
	 * comes first with a separator, then the content or a contentText label. A graphic or alert
	 * icon goes on the left and the button bar at the bottom. Adding these nodes to new parents
	 * takes them out of the original pane.
	 */
	private Pane createNewDialogPane(Dialog<?> dialog, DialogPane dialogPane) {
		var vbox = new VBox();
		
		Node graphic = dialogPane.lookup(".graphic-container");

		ButtonBar buttonBar = (ButtonBar) dialogPane.lookup(".button-bar");

		String headerText = dialogPane.getHeaderText();
		String contentText = dialogPane.getContentText();

		Node header = dialogPane.getHeader();
		Node content = dialogPane.getContent();

		if (header == null && (headerText != null && !headerText.isBlank())) {
			header = new Label(headerText);
		}
		var sep = new Separator();
		if (header != null) {
			sep.minWidthProperty().bind(vbox.widthProperty());
			vbox.getChildren().addAll(header, sep);
		}

		if (content == null && (contentText != null && !contentText.isBlank())) {
			content = new Label(contentText);
		}

		if (content != null) {
			vbox.getChildren().addAll(content);
			VBox.setVgrow(content, Priority.ALWAYS);
		} else {
			// Without content the separator is removed, and this does nothing when no header was
			// added.
			vbox.getChildren().remove(sep);
		}

		vbox.setAlignment(Pos.CENTER);
		HBox hbox = new HBox(vbox);
		if (graphic != null) {
			hbox.getChildren().add(0, graphic);
		}
		else if (dialog instanceof Alert alert) {
			String path = "";
			switch (alert.getAlertType()) {
			case CONFIRMATION:
				path = "dialog-confirm.png";
				break;
			case ERROR:
				path = "dialog-error.png";
				break;
			case INFORMATION:
				path="dialog-information.png";
				break;
			case WARNING:
				path = "dialog-warning.png";
				break;
			default:
				break;
			}
			// Alert types with no icon entry, such as NONE, get no image.
			if ( !path.isBlank()) {
				var imageView = new ImageView("/com/sun/javafx/scene/control/skin/modena/"+path);
				imageView.setStyle("-fx-fit-height: 4em; -fx-fit-width: 4em");
				hbox.getChildren().add(0, imageView);
			}
		}
		if (dialog instanceof Alert) {
			hbox.getStyleClass().add("internal-alert");
		}
		VBox outerVBox;
		// More than one child means an icon was added, so the outer HBox takes the content style
		// class; otherwise the VBox takes it.
		if (hbox.getChildren().size() > 1) {
			outerVBox = new VBox(hbox);
			HBox.setHgrow(vbox, Priority.ALWAYS);
			VBox.setVgrow(hbox, Priority.ALWAYS);
			hbox.getStyleClass().add("internal-content");
		}
		else { 
			outerVBox = new VBox(vbox);
			vbox.getStyleClass().add("internal-content");
		}

		if (buttonBar != null) {
			// An empty button order keeps the buttons in the order they were added.
			buttonBar.setButtonOrder("");
			outerVBox.getChildren().add(buttonBar);
			// Button widths come from the longest button text, with a floor of 6 characters, at
			// 0.7em per character, and the maximum is 1.25 times that. "Cancel" gives 4.2em to
			// 5.25em, and "Save changes" gives 8.4em to 10.5em. Each button's id is set to its
			// text.
			int longest = 6;
			for (Node n : buttonBar.getButtons()) {
				if (n instanceof Button b) {
					n.setId(b.getText());
					longest = Math.max(b.getText().trim().length(), longest);
				}
			}
			double sizeInEms = longest * .7;
			for (Node n : buttonBar.getButtons()) {
				if (n instanceof Button b) {
					b.setStyle("-fx-min-width:" + sizeInEms + "em; -fx-max-width: " + sizeInEms * 1.25 + "em");
				}
			}
		}

		// The dialog pane's id is copied so that id-based style rules and lookups still match the
		// rebuilt content.
		outerVBox.setId(dialogPane.getId());
		return outerVBox;
	}

	/**
	 * Throws IllegalStateException with the given message when the condition is false.
	 */
	public static void assertTrue(boolean b, String message) {
		if (!b)
			throw new IllegalStateException(message);
	}

	public static void assertTrue(boolean b) {
		if (!b)
			throw new IllegalStateException();
	}
}
