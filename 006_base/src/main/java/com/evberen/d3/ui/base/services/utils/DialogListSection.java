package com.evberen.d3.ui.base.services.utils;

import java.util.List;

/**
 * A block in a details alert: a lead-in sentence followed by a bulleted list
 * of items.
 * @param intro the lead-in sentence
 * @param items the items, each rendered as a bullet
 */
public record DialogListSection(String intro, List<String> items) {

	/**
	 * A null item list becomes an empty one, so the section renders an empty list instead of
	 * failing. A non-null list is copied, so later changes to the caller's list do not reach the
	 * dialog.
	 */
	public DialogListSection {
		items = items != null ? List.copyOf(items) : List.of();
	}
}
