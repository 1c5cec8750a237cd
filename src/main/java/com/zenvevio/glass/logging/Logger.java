package com.zenvevio.glass.logging;

/**
 * The static {@link log.Logger} under the name its callers import.
 */
public class Logger extends log.Logger {
}
