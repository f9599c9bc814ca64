package com.jalvadex.netframework.testaction;

import com.jalvadex.netframework.kernal.NetAction;
import com.jalvadex.util.annotation.Protocol;

/**
 * A business whose threshold drops every request that waited at all.
 */
public class LateAction extends NetAction {

	@Override
	public long getSnowslideThresold() {
		return -1;
	}

	@Protocol(cmdid = 0x1002)
	public CalcAction.AddResp add(LateReq req) {
		return new CalcAction.AddResp(req.a + req.b);
	}

	public static class LateReq extends CalcAction.AddReq {
		public long getCmdId() {
			return 0x1002;
		}
	}
}
