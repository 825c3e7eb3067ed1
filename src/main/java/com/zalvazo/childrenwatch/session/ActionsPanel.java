/*
 * Rebuilds the panel from scratch on every call, so calling init again replaces the old buttons
 * rather than adding to them. Each button is a plain TextView showing the action's icon above its
 * title, with a click listener that calls that action's onClick.
 */
package com.zalvazo.childrenwatch.session;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvazo.childrenwatch.R;

import java.util.List;

/**
 * Fills the action panel (the ViewGroup R.id.actionsLayout under rootView) with one button per
 * action, icon above title; a tap runs the action.
 */
public class ActionsPanel {

    public static void init(View rootView, List<BaseAction> actions) {
        ViewGroup panel = (ViewGroup) rootView.findViewById(R.id.actionsLayout);
        panel.removeAllViews();
        // 12 dp converted to pixels: at density 2 this is 24 px of padding on every side.
        int padding = (int) (12 * rootView.getResources().getDisplayMetrics().density);
        for (final BaseAction action : actions) {
            TextView button = new TextView(rootView.getContext());
            button.setText(action.getTitleId());
            button.setCompoundDrawablesWithIntrinsicBounds(0, action.getIconResId(), 0, 0);
            button.setGravity(Gravity.CENTER);
            button.setPadding(padding, padding, padding, padding);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.onClick();
                }
            });
            panel.addView(button);
        }
    }
}
