/*
 * Opens two demo screens and checks that neither is finishing once set up. It then clicks the
 * token register button on the security demo and waits until the app's log tag records a refused
 * post.
 */
package com.zalvazo.childrenwatch;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class DemoScreensTest {
    @Test
    public void demoScreensOpenAndTheTokenButtonRegisters() {
        // Each screen only has to survive create, start and resume, so no extras are passed.
        for (Class<? extends Activity> screen : java.util.List.of(BaseDemoActivity.class, LoadingDialogActivity.class)) {
            assertFalse(Robolectric.buildActivity(screen).setup().get().isFinishing());
        }
        SecurityDemoActivity demo = Robolectric.buildActivity(SecurityDemoActivity.class).setup().get();
        demo.findViewById(R.id.token_register_button).performClick();
        // The stand-in can't decrypt the demo's fixed key "123", so the request comes back refused.
        Await.until(() -> ShadowLog.getLogsForTag("Children_Watch").stream().anyMatch(l -> l.msg.startsWith("PostDataError")));
    }
}
