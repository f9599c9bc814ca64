/*
 * Holds shared values: three mutable integer codes for work types and two fixed string keys about
 * decoding.
 */
package com.jalvadex.netframework.constant;

public class Constants {
    public static int WORK_POLL_EXTYPE = 0;
    public static int WORK_MIN_WAIT_EXTYPE = 1;
    public static int WORK_EXECUTORS_EXTYPE = 2;

    public static final String NETFRAMRORKDECODELENGTH = "NETFRAMRORK_DECODE_LENGHT";
    public static final String NETFRAMRORKDECODETIME = "NETFRAMRORK_DECODE_TIME";

}
