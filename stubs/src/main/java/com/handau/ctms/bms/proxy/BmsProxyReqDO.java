package com.handau.ctms.bms.proxy;

/**
 * Stand-in for the proxy-request data object of the application's bms module, which is not in this
 * repository. Only the member the fare module calls; BmsProxyBean.getDetail fills it.
 */
public class BmsProxyReqDO {

	private final String consigner;

	BmsProxyReqDO(String consigner) {
		this.consigner = consigner;
	}

	/** The name of the company that asked for the proxy, used as payer; never null. */
	public String getConsigner() {
		return consigner;
	}
}
