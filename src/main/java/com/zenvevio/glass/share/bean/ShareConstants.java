/*
 * Declares the show_content extra key. The login screens read this same string as a boolean.
 */
package com.zenvevio.glass.share.bean;

/**
 * 分享中开放的Intent参数。
 *
 */
public interface ShareConstants{

    String SHOW_CONTENT = "show_content";
}
