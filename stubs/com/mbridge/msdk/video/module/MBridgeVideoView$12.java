/* Stand-in for the MBridge ad SDK's inner class that holds the video view (see MBridgeVideoView). */
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$12 {
    final MBridgeVideoView this$0;

    MBridgeVideoView$12(MBridgeVideoView outer) {
        this.this$0 = outer;
    }
}
