/*
 * Prints a JavaFX node tree to standard output, one node per line, and can attach a mouse event
 * filter to every node it visits. The public entry points print a header and then start the
 * private recursive walk with an empty indent. Each level down adds two spaces of indent.
 */
package com.evberen.common.ui.utils;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseEvent;

public class CssUtils {

    public static final void printTree(Node root) {
        printTree(root, null);
    }
    
    public static final void printTree(Node root, EventHandler<MouseEvent> eventFilter) {
        System.out.println();
        System.out.println("Object tree, with CSS styleClass and Mouse Transparency:");
        System.out.println("========================================================");
        printTree(root, EMPTY_PREFIX, eventFilter);
    }

    /**
     * Containers whose content is not found through getChildrenUnmodifiable are handled before the
     * generic Parent case: DialogPane and ScrollPane content, the content of every tab (not just
     * the selected one), and SplitPane items. They must come first because they are also Parents.
     * A null node prints "<null>", matches no branch, and so ends that branch of the walk.
     */
    private static final void printTree(Node root, String prefix, EventHandler<MouseEvent> eventFilter) {
        System.out.println(prefix + printCssClassTreeLine(root));
        // The filter receives MouseEvent.ANY on every non-null visited node. Calling printTree
        // again adds it again.
        if (eventFilter != null && root != null) {
            root.addEventFilter(MouseEvent.ANY, eventFilter);
        }
        if (root instanceof DialogPane dp) {
            printTree(dp.getContent(), prefix + PREFIX, eventFilter);
        } else if (root instanceof ScrollPane sp) {
            printTree(sp.getContent(), prefix + PREFIX, eventFilter);
        } else if (root instanceof TabPane tp) {
            for (Tab tab: tp.getTabs()) {
                printTree(tab.getContent(), prefix + PREFIX, eventFilter);
            }
        } else if (root instanceof SplitPane sp) {
            for (Node child: sp.getItems()) {
                printTree(child, prefix + PREFIX, eventFilter);
            }
        } else if (root instanceof Parent p) {
            for (Node child: p.getChildrenUnmodifiable()) {
                printTree(child, prefix + PREFIX, eventFilter);
            }
        }
    }

    private static final String printCssClassTreeLine(Node node) {
        return node == null ?
                "<null>" :
                node.toString() + " (MouseTransparent: " + node.isMouseTransparent() + ")";
    }

    private static final String EMPTY_PREFIX = "";
    private static final String PREFIX = "  ";

}
