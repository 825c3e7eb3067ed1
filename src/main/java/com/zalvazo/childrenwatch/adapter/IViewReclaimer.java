/*
 * Takes back a single view handed to it for recycling.
 */
package com.zalvazo.childrenwatch.adapter;

import android.view.View;

public interface IViewReclaimer {
    
    /**
     * 回收
     * @param view
     */
    public void reclaimView(View view);
}
