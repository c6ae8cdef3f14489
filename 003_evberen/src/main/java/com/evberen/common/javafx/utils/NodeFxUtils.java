package com.evberen.common.javafx.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.Parent;

/**
 * Searches the node tree below a parent.
 */
public final class NodeFxUtils {

	private NodeFxUtils() {
	}

	/**
	 * Finds the first node below the parent whose user data equals {@code userData} and which is an instance of
	 * {@code clazz}.
	 *
	 * @return the node, or null
	 */
	public static <T extends Node> T findChildByUserDataAndClass(Parent parent, Object userData, Class<T> clazz) {
		// The whole subtree is collected before matching, so a search always walks every
		// descendant; the parent itself is never a candidate.
		for (Node node : descendants(parent)) {
			// A null userData matches nodes that have no user data.
			if (clazz.isInstance(node) && Objects.equals(node.getUserData(), userData)) {
				return clazz.cast(node);
			}
		}
		return null;
	}

	/**
	 * Finds the first node below the parent whose user data equals {@code userData} and which has the style class.
	 *
	 * @return the node, or null
	 */
	public static Node findChildByUserDataAndCssClass(Parent parent, Object userData, String cssClass) {
		for (Node node : descendants(parent)) {
			if (node.getStyleClass().contains(cssClass) && Objects.equals(node.getUserData(), userData)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Finds all nodes below the parent that have the style class, in depth-first order.
	 */
	public static List<Node> findChildByCssClass(Parent parent, String cssClass) {
		List<Node> result = new ArrayList<>();
		for (Node node : descendants(parent)) {
			if (node.getStyleClass().contains(cssClass)) {
				result.add(node);
			}
		}
		return result;
	}

	private static List<Node> descendants(Parent parent) {
		List<Node> result = new ArrayList<>();
		collect(parent, result);
		return result;
	}

	private static void collect(Parent parent, List<Node> result) {
		// Pre-order: each node comes before its own children, and siblings keep their child-list
		// order.
		for (Node child : parent.getChildrenUnmodifiable()) {
			result.add(child);
			if (child instanceof Parent) {
				// Recursion goes as deep as the node tree.
				collect((Parent) child, result);
			}
		}
	}
}
