// Stand-in for the NetEase live player SDK: its start-up settings (none are used here).
package com.netease.neliveplayer.sdk.model;

public class NESDKConfig {
}
