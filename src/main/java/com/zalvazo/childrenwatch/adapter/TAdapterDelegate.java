/*
 * Lets a list adapter ask for its view type count, each position's holder class and whether an
 * item is enabled.
 */
package com.zalvazo.childrenwatch.adapter;

public interface TAdapterDelegate {
    /**
     * 返回条目类型总数
     */
    int getViewTypeCount();

    /**
     * 返回某位置条目对应的ViewHolder
     */
    Class<? extends TViewHolder> viewHolderAtPosition(int position);

    /**
     * 某位置的条目是否可用
     */
    boolean enabled(int position);
}
