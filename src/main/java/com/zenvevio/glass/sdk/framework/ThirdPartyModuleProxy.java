/*
 * Forwards received data and connectivity changes to a required IModuleCallback, logging any
 * exception instead of passing it on. When delivery fails with TransactionTooLargeException, the
 * serialized bytes are resent as a sequence of smaller SyncData chunks, in the form that
 * SyncModule's callback reassembles.
 */
package com.zenvevio.glass.sdk.framework;

import android.os.TransactionTooLargeException;

import glass.GlassLog;

import java.util.Objects;

/** 第三方模块代理 */
public class ThirdPartyModuleProxy {

  private final IModuleCallback callback;

  public ThirdPartyModuleProxy(IModuleCallback callback) {
    super();
    Objects.requireNonNull(callback, "IModuleCallback can not be null!");
    this.callback = callback;
  }

  /** 分包发送, 用于处理 TransactionTooLargeException */
  private void sendInChunks(SyncData data) {
    GlassLog.info("ThirdPartyModule", "TransactionTooLargeException occurs.");
    byte[] allBytes = data.getSerialDatas();
    if (allBytes == null) {
      GlassLog.warn("ThirdPartyModule", "Can not get serialDatas when parceling TooLargeSyncData.");
      return;
    }

    // Each chunk carries the original config; the first one also the total length so the
    // receiver can size its buffer.
    try {
      int offset = 0;
      // The do-while sends one chunk even for an empty array, with a total length of 0.
      do {
        // Chunks hold at most 996 bytes, so 2500 bytes go out as 996, 996 and 508, with offset
        // moving 0, 996, 1992, 2500.
        int toReadLen = allBytes.length - offset;
        if (toReadLen >= 996) {
          toReadLen = 996;
        }
        byte[] subBytes = new byte[toReadLen];
        System.arraycopy(allBytes, offset, subBytes, 0, toReadLen);

        SyncData chunk = new SyncData();
        chunk.setConfig(data.getConfig());
        if (offset == 0) chunk.putInt("key_total_len", allBytes.length);
        chunk.setSerialDatas(subBytes);
        offset += toReadLen;
          callback.onDataReceived(chunk);
      } while (offset < allBytes.length);

    } catch (Exception e) {
      GlassLog.warnWithStack("ThirdPartyModule", "", e);
    }
  }

  /** connect changed */
  public void onConnectivityStateChange(boolean useable) {
    try {
      callback.onConnectionChanged(useable);
    } catch (Exception exp) {
      GlassLog.warnWithStack("ThirdPartyModule",
          "exception occurs in onConnectivityStateChange\n", exp);
    }
  }

  /** receive method */
  public void onReceive(SyncData data) {
    try {
      callback.onDataReceived(data);
    } catch (Exception e) {
      // Only this exception type triggers chunking, and every failure is still logged afterwards.
      if (e instanceof TransactionTooLargeException) {
        sendInChunks(data);
      }
      GlassLog.warnWithStack("ThirdPartyModule", "Exception occurs in ThirdPartyException onRetrive:",
          e);
    }
  }
}
