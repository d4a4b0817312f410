/*
 * Long-click callback receiving a row's node, its AdapterView, row view and position.
 */
package com.snail.treeadapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * 长按监听
 */

public interface OnExpandableItemLongClickListener<T extends Node<T>> {
    void onExpandableItemLongClick(T node, AdapterView<?> parent, View convertView, int position);
}
