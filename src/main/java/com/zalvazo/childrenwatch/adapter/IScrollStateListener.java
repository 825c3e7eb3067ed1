/*
 * Notified when a view becomes invisible or reused, and when reclaimed.
 */
package com.zalvazo.childrenwatch.adapter;

public interface IScrollStateListener {
    
    /**
     * 不可见或复用
     */
    public void onImmutable();
    
    /**
     * 收回
     */
    public void reclaim();
}
