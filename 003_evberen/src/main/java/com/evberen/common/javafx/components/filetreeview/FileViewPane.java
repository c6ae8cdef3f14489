package com.evberen.common.javafx.components.filetreeview;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * A tree of the file system (the roots and the user's home folder), whose folders are read when they are
 * opened. A file filter limits the files shown; hidden files are left out.
 */
public class FileViewPane extends VBox {

	private final TreeView<File> treeView = new TreeView<>();
	/**
	 * By default every file is accepted.
	 */
	private FileFilter fileFilter = file -> true;

	public FileViewPane() {
		getStyleClass().add("file-view-pane");
		TreeItem<File> root = new TreeItem<>();
		treeView.setRoot(root);
		treeView.setShowRoot(false);
		treeView.setCellFactory(view -> new FileCell());
		VBox.setVgrow(treeView, Priority.ALWAYS);
		getChildren().add(treeView);
		rebuildRoots();
	}

	/**
	 * Sets the filter of the files shown; folders are always shown.
	 */
	public void setFileFilter(FileFilter fileFilter) {
		// A null filter shows all files again. The tree is rebuilt because folders already loaded
		// were listed with the old filter.
		this.fileFilter = fileFilter == null ? file -> true : fileFilter;
		rebuildRoots();
	}

	public FileFilter getFileFilter() {
		return fileFilter;
	}

	public MultipleSelectionModel<TreeItem<File>> getSelectionModel() {
		return treeView.getSelectionModel();
	}

	/**
	 * The selected file or folder, or null.
	 */
	public File getSelectedFile() {
		TreeItem<File> item = treeView.getSelectionModel().getSelectedItem();
		return item == null ? null : item.getValue();
	}

	/**
	 * Opens the tree down to the folder and selects it.
	 */
	public void openDirectory(File directory) {
		// Made absolute so the parent chain reaches a file system root.
		File target = directory.getAbsoluteFile();
		List<File> path = new ArrayList<>();
		// The path runs from the root down. For example, /home/u/docs gives [/, /home, /home/u,
		// /home/u/docs].
		for (File f = target; f != null; f = f.getParentFile()) {
			path.add(0, f);
		}
		TreeItem<File> current = treeView.getRoot();
		for (File step : path) {
			TreeItem<File> next = null;
			for (TreeItem<File> child : current.getChildren()) {
				if (child.getValue() != null && child.getValue().equals(step)) {
					next = child;
					break;
				}
			}
			// At the top level, a step that is not a top-level item is skipped and the next step
			// is tried there. Below it, a missing step stops the descent at the deepest folder
			// found.
			if (next == null) {
				if (current == treeView.getRoot()) {
					continue;
				}
				break;
			}
			next.setExpanded(true);
			current = next;
		}
		// If no step matched, nothing is selected.
		if (current != treeView.getRoot()) {
			treeView.getSelectionModel().select(current);
			int row = treeView.getRow(current);
			// The row is -1 when the item is not shown.
			if (row >= 0) {
				treeView.scrollTo(row);
			}
		}
	}

	private void rebuildRoots() {
		ObservableList<TreeItem<File>> roots = FXCollections.observableArrayList();
		// The home folder comes first and is listed only if it is a directory. The system roots
		// follow it.
		File home = new File(System.getProperty("user.home"));
		if (home.isDirectory()) {
			roots.add(new FileTreeItem(home));
		}
		File[] systemRoots = File.listRoots();
		if (systemRoots != null) {
			for (File root : systemRoots) {
				roots.add(new FileTreeItem(root));
			}
		}
		treeView.getRoot().getChildren().setAll(roots);
	}

	/** A file or folder; a folder reads its children the first time they are asked for. */
	private class FileTreeItem extends TreeItem<File> {

		private boolean childrenLoaded;

		FileTreeItem(File file) {
			super(file);
		}

		@Override
		public boolean isLeaf() {
			// Uses isDirectory rather than the loaded children, so a folder shows its expand arrow
			// before it is read.
			return !getValue().isDirectory();
		}

		@Override
		public ObservableList<TreeItem<File>> getChildren() {
			if (!childrenLoaded) {
				// Each folder is read only once. Changes on disk after that appear only after
				// rebuildRoots.
				childrenLoaded = true;
				super.getChildren().setAll(listChildren(getValue()));
			}
			return super.getChildren();
		}

		private List<TreeItem<File>> listChildren(File directory) {
			List<TreeItem<File>> result = new ArrayList<>();
			// Folders bypass the filter; hidden files are always left out.
			File[] files = directory.listFiles(f -> !f.isHidden() && (f.isDirectory() || fileFilter.accept(f)));
			// listFiles gives null when the folder cannot be read, which shows as an empty folder.
			if (files == null) {
				return result;
			}
			// Folders sort first because false orders before true. Names then sort
			// case-insensitively.
			Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory())
					.thenComparing(f -> f.getName().toLowerCase()));
			for (File file : files) {
				result.add(new FileTreeItem(file));
			}
			return result;
		}
	}

	/** Shows the name with a folder or file icon. */
	private static class FileCell extends TreeCell<File> {

		@Override
		protected void updateItem(File file, boolean empty) {
			super.updateItem(file, empty);
			if (empty || file == null) {
				setText(null);
				setGraphic(null);
			} else {
				String name = file.getName();
				// A file system root has an empty name, such as "/", so its path is shown instead.
				setText(name.isEmpty() ? file.getPath() : name);
				setGraphic(new Glyph("FontAwesome", file.isDirectory() ? FontAwesome.Glyph.FOLDER : FontAwesome.Glyph.FILE_ALT));
			}
		}
	}
}
