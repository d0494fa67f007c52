/*
 * Runs the inherited authentication service's start and stop only when LoadbalancerUtil reports
 * this server as primary; on any other server both calls do nothing.
 */
package com.calvodex.servicedesk.loadbalancer.service;

import com.adventnet.authentication.service.AuthenticationService;
import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

public class LoadbalancerAuthenticationService extends AuthenticationService {
    @Override
	public void start() throws Exception {
		if(LoadbalancerUtil.getInstance().isPrimary()){
			super.start();
		}
	}
    @Override
	public void stop() throws Exception {
		if(LoadbalancerUtil.getInstance().isPrimary()) {
			super.stop();
		}
	}
}
