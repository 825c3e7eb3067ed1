/*
 * Shows the loading dialog layout and adds no behaviour of its own.
 */
package com.zalvazo.childrenwatch;

import android.app.Activity;
import android.os.Bundle;

public class LoadingDialogActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_dialog_layout);
    }
}
