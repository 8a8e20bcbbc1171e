/*
 * Registers a JPush common service subclass with no added behaviour.
 */
package com.brasalio.vis_mobile.service;

import cn.jpush.android.service.JCommonService;

public class VisPushService extends JCommonService {
}
