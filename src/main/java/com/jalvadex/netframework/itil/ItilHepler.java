/*
 * Reports a count of one to ItilReporter for a received request, a sent packet, a network error or
 * a service error. Each method reads its ID from ItilFigure and does nothing while that ID is zero
 * or negative.
 */
package com.jalvadex.netframework.itil;

import com.jalvadex.component.configcenter.itil.ItilReporter;

/**
 * 配置中心ITIL帮助类
 * 
 *
 */
public class ItilHepler {
	
	/**
	 * 接收请求的数字签名
	 */
	public static void toReceiveItilid(){
		if(ItilFigure.receiveItilid>0){
			ItilReporter.attrApi(ItilFigure.receiveItilid, 1);
		}
	}
	/**
	 * 跑业务时业务发生网络错误
	 */
	public static void toNetErrorItilid(){
		if(ItilFigure.netErrorItilid>0){
			ItilReporter.attrApi(ItilFigure.netErrorItilid, 1);
		}
	}
	
	/**
	 * 业务发包时的数字签名
	 */
	public static void toSendItilid(){
		if(ItilFigure.sendItilid>0){
			ItilReporter.attrApi(ItilFigure.sendItilid, 1);
		}
	}
	
	/**
	 * 业务服务错误时的数字签名
	 */
	public static void toServiceErrorItilid(){
		if(ItilFigure.serviceErrorItilid>0){
			ItilReporter.attrApi(ItilFigure.serviceErrorItilid, 1);
		}
	}
	
	
}
