/*
 * Initializable plugin whose init passes the application context from AppProperties to
 * ShareCore.init.
 */
package com.zenvevio.glass.plugin.externalshare;

import app.common.AppProperties;

import app.share.ShareCore;

import lifecycle.Initializable;

public class Plugin implements Initializable {

	@Override
	public void init() {
		ShareCore.init(AppProperties.getInstance().getContext());
	}
}
