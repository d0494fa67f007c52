/*
 * Filters Tribes channel traffic in both directions against the address-to-ports map from
 * LoadbalancerUtil. Both overrides funnel into processSendAndReceiveMessages, which treats a null
 * destination array as an incoming message and a non-null one as an outgoing send. Outgoing
 * messages are split so each allowed member gets its own parent send; incoming ones reach the
 * parent only when the sender's address and port are listed.
 */
package com.calvodex.servicedesk.loadbalancer;

import com.calvodex.servicedesk.loadbalancer.util.LoadbalancerUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.tribes.ChannelException;
import org.apache.catalina.tribes.ChannelMessage;
import org.apache.catalina.tribes.Member;
import org.apache.catalina.tribes.group.InterceptorPayload;
import org.apache.catalina.tribes.group.interceptors.MessageDispatchInterceptor;

/**
 * Passes cluster messages on only for members that are among the connected servers.
 */
public class LBMessageDispatchInterceptor extends MessageDispatchInterceptor{
	public static final Logger LOGGER = Logger.getLogger(LBMessageDispatchInterceptor.class.getName());
	@Override
	public void messageReceived(ChannelMessage message) {
		try {
			// A null destination selects the receive branch; the payload plays no part there.
			processSendAndReceiveMessages(null, message, null);
		} catch (Exception e) {
			// Any failure drops the message; messageReceived declares no checked exceptions, so
			// nothing propagates to the channel.
			LOGGER.log(Level.INFO, "Error in processing the received message from other node");
		}
	}

	@Override
	public void sendMessage(Member[] destination, ChannelMessage message, InterceptorPayload payload) throws ChannelException {
		// Unlike the receive path, a ChannelException raised while sending is passed back to the
		// caller.
		processSendAndReceiveMessages(destination, message, payload);
	}

	private void processSendAndReceiveMessages(Member[] destination, ChannelMessage message, InterceptorPayload payload) throws ChannelException {
		try {
			InetAddress clusterMemberAddress = null;
			int clusterPort = -1;
			// The map is fetched once per call, so every destination in one send is checked
			// against the same map.
			HashMap<InetAddress,ArrayList<Integer>> inetAddressMapOfConnectedServers = LoadbalancerUtil.getInstance().getInetAddressOfConnectedServers();
			// An empty destination array takes the send branch and sends nothing.
			if (destination != null) {
				for (int i = 0; i < destination.length; i++) {
					//Sending Message
					clusterMemberAddress = InetAddress.getByAddress(destination[i].getHost()); 
					clusterPort = destination[i].getPort();
					// A destination passes only if its host address is a key and its port is in
					// that key's list; with host H mapped to [4000], H:4000 is sent to and H:4001
					// is skipped.
					if (inetAddressMapOfConnectedServers != null && inetAddressMapOfConnectedServers.containsKey(clusterMemberAddress) &&
							inetAddressMapOfConnectedServers.get(clusterMemberAddress).contains(clusterPort)) {
						// Members are sent one at a time, so a ChannelException for one member
						// ends the loop and later members receive nothing.
						super.sendMessage(new Member[]{ destination[i] }, message, payload);
					}
				}
			} else {
				//Receive message
				clusterMemberAddress = InetAddress.getByAddress(message.getAddress().getHost());
				// On receipt, the sender is taken from the message's own address member, not from
				// a destination list.
				clusterPort = message.getAddress().getPort();
				if (inetAddressMapOfConnectedServers != null && inetAddressMapOfConnectedServers.containsKey(clusterMemberAddress) &&
						inetAddressMapOfConnectedServers.get(clusterMemberAddress).contains(clusterPort)) {
					super.messageReceived(message);
				}
			}
		}catch (ChannelException e) {
			// ChannelException is rethrown so send failures reach the channel; other exceptions,
			// such as UnknownHostException from a host byte array of the wrong length, are only
			// logged.
			throw e;
		}catch (Exception e) {
			LOGGER.log(Level.INFO, "Session data transfer across cluster node getting failed",e);
		}
	}
}
