/*
 * Reassembles length-prefixed frames from the raw byte arrays that Netty delivers and hands each
 * complete frame to the registered read listeners on the Android main thread. Decoding runs on
 * Netty's thread and keeps partial-header and partial-body state across reads. Channel activation
 * and closing post messages that broadcast a connection-status intent and update the shared flags
 * in CoreTcpUtil. The decoder state is reset on each of these events so bytes from an earlier
 * connection are never joined to a new frame.
 */
package com.ixrelix.core.net.tcp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixrelix.core.app.CoreApplication;
import com.ixrelix.core.utils.LogUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tcp service client业务处理类
 */
public class CoreTcpHandler extends SimpleChannelInboundHandler<Object> {
	/**
	 * 缓存读取的原始消息
	 */
	private byte[] readData = null;
	
	private byte[] receiveData;
	private int receiveDataSize;
	private int curPos = 0;
	private long curTime = 0;
	/**
	 * 当前客户端是否连接到服务端
	 */
	private boolean isConnected = false;
	/**
	 * 允许的最大消息长度，若超过这个值则丢弃该消息
	 */
	private long maxReadSize = 1024 * 1024;
	private Context mContext;
	/**
	 * 用来将消息转发给Tcp 工具类的监听器
	 */
	private Handler mHandler;
	
	private static final String TAG = "CoreTcpHandler";

	protected CoreTcpHandler(Context ctx) {
		mContext = ctx;

		// Bound to the main looper, so listener callbacks and status broadcasts run on the UI
		// thread rather than on the Netty thread that called decode.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					//通过Handler机制转发应用程序消息至Tcp 工具类的监听器中
					synchronized (CoreTcpUtil.listReadListener) {
						// Iterating a copy means a listener that changes the shared list from
						// inside readMsg does not disturb this loop.
						List<CoreTcpReadListener> listener = new ArrayList<CoreTcpReadListener>();
						listener.addAll(CoreTcpUtil.listReadListener);

						Iterator<CoreTcpReadListener> iterator = listener
								.iterator();

						while (iterator.hasNext()) {
							CoreTcpReadListener itemListener = iterator.next();

							if (null != msg && null != itemListener && null != msg.obj) {
								itemListener.readMsg(msg.obj);
							}
						}
					}

					break;
				case 1:
					//TCP消息通路的接口连接被激活，TCP已成功建立连接
					Intent i1 = new Intent();
					i1.setAction(CoreTcpUtil.TCP_STATUS_ACTIVE_ACTION);
					CoreApplication.getInstance().sendBroadcast(i1);
					CoreTcpUtil.isConnecting = true;
					if(CoreTcpUtil.address == null){
						LogUtils.e(TAG, "建立链接成功端口未知");
					}
					
					break;
				case 2:
					//TCP消息通道被关闭，TCP连接已被断开
					Intent i2 = new Intent();
					i2.setAction(CoreTcpUtil.TCP_STATUS_CLOSE_ACTION);
					// Records when the disconnect was seen.
					CoreTcpUtil.curTimestamp = System.currentTimeMillis();
					CoreApplication.getInstance().sendBroadcast(i2);
					CoreTcpUtil.isConnecting = false;
					break;

				default:
					break;
				}
			}
		};
	}
	/**
	 * Reads the bytes as a little-endian integer: {0x0A,0,0,0} gives 10. A set top bit in the last
	 * byte makes the result negative.
	 */
	public static int byteToInt(byte[] b) {  
	    int s = 0;  
	    for (int i = 0; i < b.length; i++) {  
	        s += (b[i] & 0xff) << i * 8;  
	    }  
	    return s;  
	}  
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object in)
			throws Exception {
		// The pipeline must deliver byte[] here, or this cast throws ClassCastException.
		decode((byte[]) in);

	}

	private int receivePos = 0;
	/**
	 * 缓存数据包头部的长度字段
	 */
	private final byte[] headerData = new byte[4];
	private int headerPos = 0;
	/**
	 * 收消息时用的 解码函数
	 * @param recvData
	 */
	private void decode(byte[] recvData) {
		int offset = 0;
		while (offset < recvData.length) {
			// readData stays non-null after a completed frame, so receivePos == 0 is what marks
			// the start of the next header.
			if(receivePos == 0 || readData == null){ //开始一个新的数据包，读取头部的长度
				// A header split across reads is collected in headerData over several calls,
				// tracked by headerPos.
				int headerCount = Math.min(headerData.length - headerPos, recvData.length - offset);
				System.arraycopy(recvData, offset, headerData, headerPos, headerCount);
				headerPos += headerCount;
				offset += headerCount;
				if(headerPos < headerData.length){ //头部尚未接收完整，等待后续数据
					return;
				}
				headerPos = 0;
				int protoLength=byteToInt(headerData);
				// The length counts the 4 header bytes. With header {0x0A,0,0,0}, the frame is 10
				// bytes, 4 header plus 6 body. Lengths below 4, including negative ones, or above
				// maxReadSize cause the rest of this read to be dropped.
				if(protoLength > maxReadSize || protoLength < headerData.length){ //如果数据异常 抛弃
					receivePos = 0;
					readData = null;
					LogUtils.e(TAG, "异常的数据长度protoLength = " + protoLength);
					return;
				}
				//申请protoLength个空间 存储数据
				readData = new byte[protoLength];
				System.arraycopy(headerData, 0, readData, 0, headerData.length);
				receivePos = headerData.length;
			}
			//把当前数据处于规定长度的数据提取出来 放入到解析对象中，多余的数据在下一轮循环中继续读取
			int count = Math.min(readData.length - receivePos, recvData.length - offset);
			System.arraycopy(recvData, offset, readData, receivePos, count);
			receivePos += count;
			offset += count;
			if(receivePos == readData.length){ //判断这是一个完整的数据包
				Message msg = new Message();
				msg.what = 0;
				msg.obj = readData;
				mHandler.sendMessage(msg);
				receivePos = 0; //数据容器指针重置为0
			}else{
				// Reached whenever a frame spans more than one read.
				LogUtils.e(TAG, "receivePos = " + receivePos + " readData.length = " + readData.length);
			}
		}
	}
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		Log.d(TAG, "Client active");

		isConnected = true;
		super.channelActive(ctx);
		mHandler.sendEmptyMessage(1);
		// Clears any partial frame so a new connection starts decoding at a header.
		receivePos = 0; //数据容器指针重置为0
		headerPos = 0;
		readData = null;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		Log.d(TAG, "Client close");

		isConnected = false;
		super.channelInactive(ctx);
		mHandler.sendEmptyMessage(2);
		receivePos = 0; //数据容器指针重置为0
		headerPos = 0;
		readData = null;
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		super.channelReadComplete(ctx);
	}

	@Override
	public void userEventTriggered(final ChannelHandlerContext ctx, Object evt)
			throws Exception {
		super.userEventTriggered(ctx, evt);

		if (evt instanceof IdleStateEvent) {
			IdleStateEvent e = (IdleStateEvent) evt;

			if (e.state().equals(IdleState.READER_IDLE)) {
				System.out.println("READER_IDLE");
				// Reader idle only closes the channel. The decoder state is then reset by
				// channelInactive.
				ctx.close();
			} else if (e.state().equals(IdleState.WRITER_IDLE)) {
				// 写空闲时不做处理
			} else if (e.state().equals(IdleState.ALL_IDLE)) {
				System.out.println("ALL_IDLE");

				isConnected = false;
				// Closing leads to channelInactive, which reports the disconnect once.
				ctx.close();
				receivePos = 0; //数据容器指针重置为0
				headerPos = 0;
				readData = null;
			}
		}
	}
}
