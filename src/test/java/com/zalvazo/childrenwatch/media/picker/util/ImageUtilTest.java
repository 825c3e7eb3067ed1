/*
 * Checks how picture sizes are fitted into a thumbnail range where the longer side is at most 400
 * and the shorter side at least 200.
 */
package com.zalvazo.childrenwatch.media.picker.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageUtilTest {
    private static String size(int w, int h) {
        ImageUtil.ImageSize s = ImageUtil.getThumbnailDisplaySize(w, h, 400, 200);
        return s.width + "x" + s.height;
    }

    @Test
    public void thumbnailFitsBetweenMinAndMaxEdge() {
        assertEquals("400x300", size(4000, 3000)); // shrunk, ratio kept
        assertEquals("200x200", size(100, 100));   // small pictures grow to the minimum
        assertEquals("300x300", size(300, 300));   // in range: unchanged
        assertEquals("400x200", size(4000, 500));  // too thin: short side held at the minimum
        // An empty size falls back to the minimum square.
        assertEquals("200x200", size(0, 0));
    }
}
