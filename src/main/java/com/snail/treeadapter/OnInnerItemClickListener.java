/*
 * Single-click callback given the row's node, AdapterView, row view and position.
 */
package com.snail.treeadapter;

import android.view.View;
import android.widget.AdapterView;

/**
 * 单击监听
 */

public interface OnInnerItemClickListener<T extends Node<T>> {
    void onClick(T node, AdapterView<?> parent, View convertView, int position);
}
