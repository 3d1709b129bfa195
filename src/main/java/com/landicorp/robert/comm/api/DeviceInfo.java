/*
 * Holds a found or bonded device: the channel it was reached through, its name and an identifier.
 * Channel and identifier have getters; the name is only set.
 */
package com.landicorp.robert.comm.api;

import com.landicorp.robert.comm.api.CommunicationManagerBase.CommunicationChannel;

public class DeviceInfo {

	private CommunicationChannel channel;
	private String name;
	/**
	 * For Bluetooth devices, the MAC address.
	 */
	private String identifier;

	public CommunicationChannel getChannel() {
		return channel;
	}

	public void setChannel(CommunicationChannel channel) {
		this.channel = channel;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

}
