package com.evberen.d3.ui.base.utils;

import java.util.Comparator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Keeps a table of layers sorted by name in natural order ("Layer 2" before "Layer 10", case
 * ignored), ascending or descending as the sort type of the name column says. The table is sorted
 * again when its items change or the sort type changes, whether or not the column is sortable by
 * the user.
 *
 * @param <S> type of the table items
 */
public class LayersTableSorter<S> {

	private final TableView<S> table;
	private final TableColumn<S, String> nameColumn;
	private boolean sortPending;
	private boolean sorting;

	public LayersTableSorter(TableView<S> table, TableColumn<S, String> nameColumn) {
		this.table = table;
		this.nameColumn = nameColumn;
		nameColumn.setComparator(LayersTableSorter::compareNames);
		// This policy replaces the table's own column sorting, so the rows are always ordered by
		// name.
		table.setSortPolicy(t -> sortItems());
		nameColumn.sortTypeProperty().addListener((obs, oldType, newType) -> table.sort());
		// This listens to the current items list; a list set later gets its own listener in the
		// next handler.
		table.getItems().addListener((ListChangeListener<S>) change -> scheduleSort());
		table.itemsProperty().addListener((obs, oldItems, newItems) -> {
			if (newItems != null) {
				newItems.addListener((ListChangeListener<S>) change -> scheduleSort());
			}
			scheduleSort();
		});
		table.sort();
	}

	/**
	 * Sorts after the current change has been delivered (a list can't be changed while it notifies).
	 * The reordering that a sort itself fires schedules nothing, or the table would never stop sorting.
	 */
	private void scheduleSort() {
		if (!sortPending && !sorting) {
			sortPending = true;
			Platform.runLater(() -> {
				sortPending = false;
				table.sort();
			});
		}
	}

	private boolean sortItems() {
		Comparator<S> comparator = Comparator.comparing(item -> {
			// A row whose cell value is null sorts as an empty name, ahead of the others when
			// ascending.
			String name = nameColumn.getCellObservableValue(item) == null ? null : nameColumn.getCellObservableValue(item).getValue();
			return name == null ? "" : name;
		}, LayersTableSorter::compareNames);
		if (nameColumn.getSortType() == TableColumn.SortType.DESCENDING) {
			comparator = comparator.reversed();
		}
		try {
			// While the flag is set, the permutation change that the sort fires schedules no
			// further sort.
			sorting = true;
			FXCollections.sort(table.getItems(), comparator);
			return true;
		} catch (UnsupportedOperationException e) {
			// Items backed by a list that can't be reordered stay as they are.
			return false;
		} finally {
			sorting = false;
		}
	}

	/**
	 * Compares names ignoring case, with runs of digits compared by their number.
	 */
	static int compareNames(String a, String b) {
		if (a == null || b == null) {
			// null sorts before any name.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			char ca = a.charAt(i);
			char cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int endA = i;
				while (endA < a.length() && Character.isDigit(a.charAt(endA))) {
					endA++;
				}
				int endB = j;
				while (endB < b.length() && Character.isDigit(b.charAt(endB))) {
					endB++;
				}
				// Leading zeros are dropped but one digit is always kept, so "007" compares as "7"
				// and "0" stays "0".
				String numA = a.substring(i, endA).replaceFirst("^0+(?=.)", "");
				String numB = b.substring(j, endB).replaceFirst("^0+(?=.)", "");
				// The digit runs are compared as strings, not parsed, so long runs can't overflow.
				// A longer number is larger, and numbers of equal length compare digit by digit,
				// so "Layer 2" comes before "Layer 10".
				int result = numA.length() != numB.length() ? Integer.compare(numA.length(), numB.length()) : numA.compareTo(numB);
				if (result != 0) {
					return result;
				}
				i = endA;
				j = endB;
			} else {
				int result = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
				if (result != 0) {
					return result;
				}
				i++;
				j++;
			}
		}
		// When one name is a prefix of the other, the one with less left over comes first: "Layer"
		// before "Layer 1".
		return Integer.compare(a.length() - i, b.length() - j);
	}
}
