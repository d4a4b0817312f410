package com.snail.treeadapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a flat list of nodes as a tree: roots first, each followed by its children while it is
 * expanded. The list is read again whenever the adapter is asked, so its owner may refill it in
 * place. A click on a node with children expands or folds it; a click on a leaf goes to the
 * inner-item listener.
 */
public abstract class TreeAdapter<T extends Node<T>> extends BaseAdapter {
    private final List<T> nodes;
    private OnInnerItemClickListener<T> innerItemClickListener;

    public TreeAdapter(ListView lv, List<T> nodes) {
        this.nodes = nodes;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts shown rows, not entries of the node list.
                T node = getItem(position);
                if (node.hasChild()) {
                    // Toggling only changes what shown() returns next; notifyDataSetChanged makes
                    // the list ask again.
                    node.isExpand = !node.isExpand;
                    notifyDataSetChanged();
                } else if (innerItemClickListener != null) {
                    innerItemClickListener.onClick(node, parent, view, position);
                }
            }
        });
    }

    public void setOnInnerItemClickListener(OnInnerItemClickListener<T> listener) {
        innerItemClickListener = listener;
    }

    /**
     * Rebuilt on every getCount, getItem and getView call, each pass scanning the whole list once
     * per node.
     */
    private List<T> shown() {
        List<T> out = new ArrayList<>();
        for (T node : nodes) {
            // A root is any node whose pId matches no other node's id, so a node whose parent is
            // missing shows at the top.
            if (parentOf(node) == null) add(node, out);
        }
        return out;
    }

    private T parentOf(T node) {
        for (T n : nodes) {
            // Skipping the node itself means a node with pId equal to its own id is treated as a
            // root.
            if (n != node && n.id == node.pId) return n;
        }
        return null;
    }

    private void add(T node, List<T> out) {
        out.add(node);
        // Children are counted even when the node is folded, so it can still be expanded; nodes
        // inside a folded branch keep their old flag until it is opened.
        node.hasChild = false;
        for (T n : nodes) {
            if (n != node && n.pId == node.id) {
                node.hasChild = true;
                if (node.isExpand) add(n, out);
            }
        }
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public T getItem(int position) {
        return shown().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever a node above expands or folds.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder<T> holder;
        // Recycled views keep the holder made for the position they were first built at, so every
        // holder has to be able to show any node.
        if (convertView == null) {
            holder = getHolder(position);
            convertView = holder.createConvertView();
            convertView.setTag(holder);
        } else {
            holder = (Holder<T>) convertView.getTag();
        }
        holder.setData(getItem(position), position);
        return convertView;
    }

    protected abstract Holder<T> getHolder(int position);

    /** Builds one row's view and fills it from its node. */
    protected abstract static class Holder<T> {
        protected abstract void setData(T node, int position);

        protected abstract View createConvertView();
    }
}
