/*
 * Click callback receiving the clicked row's node, its AdapterView, row view and position.
 */
package com.snail.treeadapter;

import android.view.View;
import android.widget.AdapterView;

public interface OnExpandableItemClickListerner<T extends Node<T>> {
    void onExpandableItemClick(T node, AdapterView<?> parent, View convertView, int position);
}
