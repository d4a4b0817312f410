/*
 * Long-click callback given the row's node, AdapterView, row view and position.
 */
package com.snail.treeadapter;

import android.view.View;
import android.widget.AdapterView;

public interface OnInnerItemLongClickListener<T extends Node<T>> {
    void onLongClick(T node, AdapterView<?> parent, View convertView, int position);
}
