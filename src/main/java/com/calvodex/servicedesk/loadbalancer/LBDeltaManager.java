/*
 * Restricts Tomcat's cluster session fetch so that it runs only when the session master member is
 * one of the connected servers reported by LoadbalancerUtil. The override is synchronized on the
 * manager, and any exception is logged at INFO and swallowed rather than thrown.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.ha.session.DeltaManager;
import org.apache.catalina.tribes.Member;

public class LBDeltaManager extends DeltaManager{
	public static final Logger LOGGER = Logger.getLogger(LBDeltaManager.class.getName());
	@Override
	public synchronized void getAllClusterSessions() {
		try {
			Member masterMember = findSessionMasterMember();
			// With no session master there is nothing to fetch from, so the method returns without
			// calling the parent.
			if (masterMember == null) {
				return;
			}
			InetAddress masterMemberAddress = InetAddress.getByAddress(masterMember.getHost()); //Address of the session master member.
			int masterMemberPort = masterMember.getPort();
			HashMap<InetAddress,ArrayList<Integer>> inetAddressMapOfConnectedServers = LoadbalancerUtil.getInstance().getInetAddressOfConnectedServers();
			// The master must match on both address and port: a host mapped to [4000] lets a
			// master on port 4000 through but not one on 4001, and a null map skips the fetch.
			if (inetAddressMapOfConnectedServers != null && inetAddressMapOfConnectedServers.containsKey(masterMemberAddress) &&
					inetAddressMapOfConnectedServers.get(masterMemberAddress).contains(masterMemberPort)) {
				super.getAllClusterSessions();
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Getting all cluster sessions failed",e);
		}
	}
}
