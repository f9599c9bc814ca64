/*
 * Decodes BOSS frames into request objects chosen by command id. Each frame is a fixed-length
 * BOSSProtocolHeader followed by a body whose length the header gives. The current header and the
 * received byte count are kept in fields between decode calls, so a body split over several reads
 * is gathered in bodyBuf before it is unserialized.
 */
package com.jalvadex.netframework.mina.coder.boss;

import com.jalvadex.component.c2cplatform.BSPkgHead;
import com.jalvadex.netframework.kernal.NetMessage;
import com.jalvadex.netframework.kernal.ReqAndBusinessMap;
import com.jalvadex.util.io.ByteStream;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class BOSSMessageDecoder extends MessageDecoderAdapter {
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {	
						
		try {
			// Only the header length is checked here; decode handles an incomplete body by
			// returning NEED_DATA.
			if(in.remaining() >= BOSSProtocolHeader.LENGTH){
				return MessageDecoderResult.OK;
			}else{
				return MessageDecoderResult.NEED_DATA;
			}	
				
		} catch (Exception e) {
			e.printStackTrace();
			return MessageDecoderResult.NOT_OK;
		}
		
	}

	/**
	 * A total length of 0 means no frame is in progress; decode replaces this object after each
	 * complete frame to return to that state.
	 */
	private BOSSProtocolHeader header = new BOSSProtocolHeader();

	private byte[] headBuf = new byte[BOSSProtocolHeader.LENGTH];

	/**
	 * Body bytes collect here from offset 0; the capacity is 2048 * 1024 = 2,097,152 bytes.
	 */
	private byte[] bodyBuf = new byte[2048 * 1024];

	private int recvlen = 0;

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
			throws Exception {

		
		ByteStream bs = new ByteStream();
		int blen = 0;
		if (header.getTotalLen() == 0) {
			recvlen = 0;

			in.get(headBuf);

			bs.resetBuffer(headBuf, BOSSProtocolHeader.LENGTH);
			
			header.unSerialize(bs);

			blen = BOSSProtocolHeader.LENGTH;
		}
		if (recvlen < header.getBodyLen()) {
			// Copies no more than what is left of the body. For example, body 500, recvlen 300 and
			// remaining 1000 reads 200 bytes.
			blen = (int) Math.min(in.remaining(), header.getBodyLen() - recvlen);
			in.get(bodyBuf, recvlen, blen);
			recvlen += blen;
			if (recvlen < header.getBodyLen()) {
				return MessageDecoderResult.NEED_DATA;
			}
		}

		bs.resetBuffer(bodyBuf, recvlen);

		NetMessage mreq = ReqAndBusinessMap.getRequestImpl(header.getCmdid());
		BSPkgHead ph = header.toPkgHead();
		// The header is reset before unserializing, so the next call starts a new frame even if
		// this one fails.
		header = new BOSSProtocolHeader();
		// An unknown command id writes no message but still returns OK, so the frame is consumed
		// and dropped.
		if (mreq != null) {
			try {
				mreq.unSerialize(bs);
				mreq.setPkgHead(ph);
				out.write(mreq);
			} catch (Exception e) {
				e.printStackTrace();
				session.close();
				return MessageDecoderResult.NOT_OK;
			}
		}
		return MessageDecoderResult.OK;
	}
}
