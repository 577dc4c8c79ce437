/*
 * Stand-in for the MBridge ad SDK's video view host, which no registry here serves: a text label
 * and a trigger view that share one MBridgeVideoView$12$1 as their click listener.
 */
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MBridgeVideoView extends FrameLayout {
    public final TriggerView triggerView;
    public final TextView label;

    public MBridgeVideoView(Context context) {
        super(context);
        triggerView = new TriggerView(context);
        label = new TextView(context);
        addView(triggerView);
        addView(label);
        View.OnClickListener listener = new MBridgeVideoView$12$1(new MBridgeVideoView$12(this));
        label.setOnClickListener(listener);
        triggerView.setOnClickListener(listener);
    }

    public static void trackEvent(MBridgeVideoView view, String event) {
        Log.i("MBridgeVideoView", "trackEvent: " + event);
    }

    public static class TriggerView extends View {
        private int triggerClickSource;

        TriggerView(Context context) {
            super(context);
        }

        public void setTriggerClickSource(int source) {
            triggerClickSource = source;
        }

        public int getTriggerClickSource() {
            return triggerClickSource;
        }
    }
}
