package com.lanrilor.keymanagement.unifiedpin.api;

import com.lanrilor.sdk.p2p.Channel;

/**
 * Unified Pin SDK Component
 */

public interface UnifiedPinSdkComponent extends Channel
{

}
