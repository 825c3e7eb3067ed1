package com.zalvazo.childrenwatch.adapter;

/**
 * Base type of the row holders a TAdapterDelegate names.
 */
public abstract class TViewHolder {
}
