package com.zalvazo.childrenwatch.groupface;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalvazo.childrenwatch.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupFaceUtilTest {
    private static Bitmap face(int color) {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void threeFacesMakeTwoRowsWithTheLastCentred() {
        Context ctx = RuntimeEnvironment.getApplication();
        Bitmap g = GroupFaceUtil.createGroupFace(1, ctx, new Bitmap[]{face(Color.RED), null, face(Color.GREEN), face(Color.BLUE)});
        int s = g.getWidth();
        assertEquals(s, g.getHeight());
        assertEquals(Color.RED, g.getPixel(s / 4, s / 4));
        assertEquals(Color.GREEN, g.getPixel(3 * s / 4, s / 4));
        assertEquals(Color.BLUE, g.getPixel(s / 2, 3 * s / 4));
        assertEquals(0, g.getPixel(s / 8, 3 * s / 4));
        assertNull(GroupFaceUtil.createGroupFace(1, ctx, new Bitmap[0]));
    }
}
