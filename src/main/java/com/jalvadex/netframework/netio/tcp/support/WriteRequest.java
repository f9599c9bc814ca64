/*
 * Holds an encoded response buffer together with the born time of the request it answers;
 * BusinessWorker copies that time from the incoming message.
 */
package com.jalvadex.netframework.netio.tcp.support;

import java.nio.ByteBuffer;

public class WriteRequest {

    private ByteBuffer data;
    
    private long bornTime;
    
    public WriteRequest(ByteBuffer data,long bornTime) {
        this.data = data;
        this.bornTime = bornTime;
    }
    public ByteBuffer getMessage() {
        return data;
    }

    public long getBornTime() {
		return bornTime;
	}
    
    public void setBornTime(long bornTime) {
		this.bornTime = bornTime;
	}
}
