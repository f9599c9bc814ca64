/*
 * Collects server statistics under the object's lock: the minimum, maximum and total selector room
 * values, plus counts of process times and queue times in six millisecond buckets. Callers feed
 * values through the set and add methods, read them back as formatted strings, and then call reset
 * to start a new window. TimerModule does exactly this on each timer run.
 */
package com.jalvadex.netframework.netio.tcp.support;

/**
 * 网络状态
 */
public class NetStat {
	
	/*消息类型*/
	public int NET_ERROR_READ 	= 0;
	public int NET_ERROR_WRITE 	= 1;
	public int NET_ERROR_READ_E	= 2;
	public int NET_ERROR_WRITE_E= 3;
	
	public int NET_ERROR_NONE	= 4;
	
	/*Selector room stat*/
	private int NET_MAX_ROOM	= 0;
	private int NET_MIN_ROOM	= 0;
	private int NET_ALL_ROOM	= 0;
	
	/**
	 * These public counters are never incremented by this class; it only prints them in
	 * getNetRoomStat and zeroes them in reset.
	 */
	public int NET_SEL_A		= 0;		/*accept*/
	public int NET_SEL_R		= 0;		/*read*/
	public int NET_SEL_W		= 0;		/*write*/
	
	
	/*Process time*/
	private int I10MS			= 0;		/*[0-50]ms*/
	private int I10_20MS		= 0;		/*(50,150]ms*/
	private int I20_30MS		= 0;		/*(150,300]ms*/
	private int I30_40MS		= 0;		/*(300,500]ms*/
	private int I40_50MS		= 0;		/*(500,800]ms*/
	private int I50MS			= 0;		/*(800ms,...)*/
	
	/*Queue time*/
	private int Q10MS			= 0;		/*[0-50]ms*/
	private int Q10_20MS		= 0;		/*(50,150]ms*/
	private int Q20_30MS		= 0;		/*(150,300]ms*/
	private int Q30_40MS		= 0;		/*(300,500]ms*/
	private int Q40_50MS		= 0;		/*(500,800]ms*/
	private int Q50MS			= 0;		/*(800ms,...)*/
	
	/**
	 * 设置selector的房间状态
	 */
	public synchronized void setNetRoomStat(int room){
		// Zero and negative values are ignored, which is what lets NET_MIN_ROOM use 0 to mean not
		// set yet. Example: calls with 5, 3 and 8 give min 3, max 8 and all 16.
		if(room <= 0) return;
		
		if(room > NET_MAX_ROOM) NET_MAX_ROOM = room;
		/* 0 means no value recorded yet */
		if(NET_MIN_ROOM == 0 || room < NET_MIN_ROOM) NET_MIN_ROOM = room;
		
		NET_ALL_ROOM += room;
	}
	
	/**
	 * 处理时间统计
	 * @param times
	 */
	public synchronized void addProcessTimeStat(long times){
		
		// Upper bounds are inclusive, and anything at or below 50, including zero and negatives,
		// lands in the first bucket. So 150 goes to I10_20MS, 151 to I20_30MS, and 801 to I50MS.
		if(times <= 50) I10MS++;
		else if(times > 50 && times <= 150) I10_20MS++;
		else if(times > 150 && times <= 300) I20_30MS++;
		else if(times > 300 && times <= 500) I30_40MS++;
		else if(times > 500 && times <= 800) I40_50MS++;
		else I50MS++;
	}
	
	/**
	 * 队列时间统计
	 * @param times
	 */
	public synchronized void addQueueTimeStat(long times){
		
		// Uses the same bucket limits as addProcessTimeStat, so the two printed histograms line up
		// field for field.
		if(times <= 50) Q10MS++;
		else if(times > 50 && times <= 150) Q10_20MS++;
		else if(times > 150 && times <= 300) Q20_30MS++;
		else if(times > 300 && times <= 500) Q30_40MS++;
		else if(times > 500 && times <= 800) Q40_50MS++;
		else Q50MS++;
	}
	
	/**
	 * 获取队列统计值
	 * @return
	 */
	public synchronized String getQueueTimeStat(){
		return String.format("(0-50ms]:%d,(50-150ms]:%d,(150-300ms]:%d,(300-500ms]:%d,(500-800ms]:%d,(800ms,..):%d", Q10MS,Q10_20MS,Q20_30MS,Q30_40MS,Q40_50MS,Q50MS);
	}
	
	/**
	 * 获取网络房间情况
	 * @return
	 */
	public synchronized String getNetRoomStat(){
		return String.format("min:%d,max:%d,all:%d,a:%d,r:%d,w:%d", NET_MIN_ROOM,NET_MAX_ROOM,NET_ALL_ROOM,NET_SEL_A,NET_SEL_R,NET_SEL_W);
	}
	
	/**
	 * 获取逻辑统计值
	 * @return
	 */
	public synchronized String getProcessStat(){
		return String.format("(0-50ms]:%d,(50-150ms]:%d,(150-300ms]:%d,(300-500ms]:%d,(500-800ms]:%d,(800ms,..):%d", I10MS,I10_20MS,I20_30MS,I30_40MS,I40_50MS,I50MS);
	}
	
	/**
	 * 重置状态
	 */
	public synchronized void reset(){
		// Restores every field to its declared starting value, including the non-zero error type
		// values 1 to 4, so a reset object matches a newly built one.
		NET_ERROR_READ 	= 0;
		NET_ERROR_WRITE 	= 1;
		NET_ERROR_READ_E	= 2;
		NET_ERROR_WRITE_E= 3;
		
		NET_ERROR_NONE	= 4;
		
		NET_MAX_ROOM	= 0;
		NET_MIN_ROOM	= 0;
		NET_ALL_ROOM	= 0;
		
		NET_SEL_A	= 0;		/*accept*/
		NET_SEL_R	= 0;		/*read*/
		NET_SEL_W	= 0;		/*write*/
		
		
		I10MS = 0;
		I10_20MS = 0;
		I20_30MS = 0;
		I30_40MS = 0;
		I40_50MS = 0;
		I50MS = 0;
		
		Q10MS	= 0;		/*[0-50]ms*/
		Q10_20MS	= 0;
		Q20_30MS	= 0;
		Q30_40MS	= 0;
		Q40_50MS	= 0;
		Q50MS	= 0;
	}
}
