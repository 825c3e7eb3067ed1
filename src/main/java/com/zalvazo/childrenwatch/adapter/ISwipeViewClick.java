/*
 * Row action callback: a code and item, optionally with the clicked view.
 */
package com.zalvazo.childrenwatch.adapter;

public interface ISwipeViewClick{
        public void OnSwipeViewClick(int code, Object info);
        public void OnSwipeViewClick(int code, Object info, Object view);
    }
