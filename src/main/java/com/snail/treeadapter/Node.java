package com.snail.treeadapter;

/**
 * One entry of the flat list a TreeAdapter shows as a tree: its id, its parent's id, its level
 * (for indenting) and whether its children are shown. TreeAdapter sets hasChild from the list.
 */
public abstract class Node<T extends Node<T>> {
    public int id;
    public int pId;
    public int level;
    public boolean isExpand;
    /**
     * Package-private so only TreeAdapter writes it; it is worked out afresh each time the adapter
     * lists the shown nodes.
     */
    boolean hasChild;

    public Node(int id, int pId, int level, boolean isExpand) {
        this.id = id;
        this.pId = pId;
        this.level = level;
        this.isExpand = isExpand;
    }

    public boolean hasChild() {
        return hasChild;
    }
}
