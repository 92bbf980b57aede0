/*
 * Bundles the settings that network requests share: app id, default JSON params, unique id,
 * platform info, encryption key, SDK version and a flag for closing the connection after the
 * request. Three constructors set the fields directly, and two copy constructors delegate to them.
 * Every field is final, so a built request never changes.
 */
package com.moengage.core.internal.model.network;

import com.moengage.core.internal.model.NetworkDataEncryptionKey;
import com.moengage.core.internal.utils.CoreUtils;
import com.moengage.core.internal.utils.JsonBuilder;
import com.moengage.core.model.PlatformInfo;

public class BaseRequest {
  public final String appId;
  public final JsonBuilder defaultParams;
  public final Boolean shouldCloseConnectionAfterRequest;
  public final NetworkDataEncryptionKey networkDataEncryptionKey;
  public final int sdkVersion;
  public final String uniqueId;
  public final PlatformInfo platformInfo;

  public BaseRequest(String appId, JsonBuilder defaultParams, String uniqueId,
      PlatformInfo platformInfo) {
    // The first two constructors always set the close flag to false; only the six-argument
    // constructor takes it from the caller.
    shouldCloseConnectionAfterRequest = false;
    this.appId = appId;
    this.defaultParams = defaultParams;
    this.uniqueId = uniqueId;
    this.platformInfo = platformInfo;
    // The version is read at construction rather than copied, so copies also get it from
    // CoreUtils.
    sdkVersion = CoreUtils.getSdkVersion();
    networkDataEncryptionKey = NetworkDataEncryptionKey.defaultConfig();
  }

  public BaseRequest(String appId, JsonBuilder defaultParams, String uniqueId,
      NetworkDataEncryptionKey key, PlatformInfo platformInfo) {
    shouldCloseConnectionAfterRequest = false;
    this.appId = appId;
    this.defaultParams = defaultParams;
    this.uniqueId = uniqueId;
    this.platformInfo = platformInfo;
    sdkVersion = CoreUtils.getSdkVersion();
    networkDataEncryptionKey = key;
  }

  public BaseRequest(String appId, JsonBuilder defaultParams, String uniqueId,
      NetworkDataEncryptionKey encryptionKey, Boolean shouldCloseConnectionAfterRequest, PlatformInfo platformInfo) {
    this.appId = appId;
    this.defaultParams = defaultParams;
    this.uniqueId = uniqueId;
    this.platformInfo = platformInfo;
    sdkVersion = CoreUtils.getSdkVersion();
    networkDataEncryptionKey = encryptionKey;
    this.shouldCloseConnectionAfterRequest = shouldCloseConnectionAfterRequest;
  }

  /**
   * This delegates to the five-argument constructor, so the copy keeps the key but its close flag
   * becomes false.
   */
  public BaseRequest(BaseRequest request) {
    this(request.appId, request.defaultParams, request.uniqueId, request.networkDataEncryptionKey,
        request.platformInfo);
  }

  public BaseRequest(BaseRequest request, Boolean shouldCloseConnectionAfterRequest) {
    this(request.appId, request.defaultParams, request.uniqueId, request.networkDataEncryptionKey,
        shouldCloseConnectionAfterRequest, request.platformInfo);
  }
}
