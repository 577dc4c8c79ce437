package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.ViewClickListener;

/**
 * Click handler that tags which kind of view was tapped on the trigger view, then records a play
 * click.
 */
final class MBridgeVideoView$12$1 extends ViewClickListener {
    final MBridgeVideoView$12 this$1;

    MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
        this.this$1 = outer;
    }

    @Override
    protected final void onViewClick(View v) {
        // A click on the text label is reported as source 1, any other view as source 2
        if (v instanceof TextView) {
            this.this$1.this$0.triggerView.setTriggerClickSource(1);
        } else {
            this.this$1.this$0.triggerView.setTriggerClickSource(2);
        }
        // Runs on every click, after the source is set, whichever branch ran.
        MBridgeVideoView.trackEvent(this.this$1.this$0, "video_play_click");
    }
}
