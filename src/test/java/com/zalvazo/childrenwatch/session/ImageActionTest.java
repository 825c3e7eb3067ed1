/*
 * Checks how ImageAction packs its index and a request code into one int.
 */
package com.zalvazo.childrenwatch.session;

import static org.junit.Assert.assertEquals;

import com.zalvazo.childrenwatch.session.constant.RequestCode;

import org.junit.Test;

public class ImageActionTest {
    @Test
    public void requestCodeCarriesTheActionIndexForRichMessageActivity() {
        ImageAction action = new ImageAction();
        action.setIndex(2);
        int code = action.makeRequestCode(RequestCode.PICK_IMAGE);
        // code << 16 >> 24 keeps bits 8 to 15, sign-extended from bit 15; for index 2 they must
        // read 3.
        assertEquals(3, code << 16 >> 24); // RichMessageActivity: index + 1
        assertEquals(RequestCode.PICK_IMAGE, code & 0xff);
    }
}
