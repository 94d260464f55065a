/*
 * Opens TCP connections with Netty on one event loop thread that all connects share, and reports
 * each connect's outcome to its listener on the main thread. In each new channel's pipeline,
 * incoming data passes through an idle-state handler, then a decoder to byte[], then
 * CoreTcpHandler. listReadListener and address are public static state; addReadListener changes
 * the list under the list's own lock.
 */
package com.ixrelix.core.net.tcp;


import com.ixrelix.core.app.CoreApplication;
import com.ixrelix.core.net.CoreBaseListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Tcp 工具类：连接服务端，把收到的整包交给读取监听器，连接和断开时发送广播
 */
public class CoreTcpUtil {

    public static final String TCP_STATUS_ACTIVE_ACTION = "com.ixrelix.core.net.tcp.ACTIVE";
    public static final String TCP_STATUS_CLOSE_ACTION = "com.ixrelix.core.net.tcp.CLOSE";

    public static final List<CoreTcpReadListener> listReadListener = new ArrayList<>();
    public static boolean isConnecting = false;
    public static InetSocketAddress address;
    public static long curTimestamp = 0;

    private static EventLoopGroup group;

    public static synchronized void connect(InetSocketAddress address, final CoreBaseListener listener) {
        CoreTcpUtil.address = address;
        // The group is created once and kept, so repeated connects reuse the same single thread.
        if (group == null) {
            group = new NioEventLoopGroup(1);
        }
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // IdleStateHandler(60, 0, 0) fires a reader-idle event after 60 seconds
                        // with nothing read; the write and all-idle checks are off.
                        ch.pipeline().addLast(new IdleStateHandler(60, 0, 0),
                                new ByteArrayDecoder(),
                                new CoreTcpHandler(CoreApplication.getInstance()));
                    }
                });
        bootstrap.connect(address).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                // On success the message is the remote address; on failure it is the cause's text.
                CoreBaseListener.report(listener, f.isSuccess(),
                        String.valueOf(f.isSuccess() ? f.channel().remoteAddress() : f.cause()));
            }
        });
    }

    public static void addReadListener(CoreTcpReadListener listener) {
        synchronized (listReadListener) {
            listReadListener.add(listener);
        }
    }
}
