package com.jalvadex.example.action;

import com.jalvadex.netframework.kernal.NetAction;
import com.jalvadex.util.annotation.Protocol;

/**
 * Command 0x1001: adds the two ints of the request.
 */
public class AddAction extends NetAction {

	@Protocol(cmdid = AddRequest.CMD)
	public AddResponse add(AddRequest request) {
		infoTrace("add", request.getA() + " + " + request.getB());
		return new AddResponse(request.getA() + request.getB());
	}
}
