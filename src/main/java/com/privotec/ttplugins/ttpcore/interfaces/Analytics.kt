/*
 * Names the two ways a remote config update can fail: fetching or activating it, or parsing,
 * downloading and unzipping its files.
 */
package com.privotec.ttplugins.ttpcore.interfaces

interface Analytics {
    enum class RemoteConfigError {
        RC_FETCH_ACTIVATION,
        RC_PARSE_DOWNLOAD_UNZIP
    }
}
