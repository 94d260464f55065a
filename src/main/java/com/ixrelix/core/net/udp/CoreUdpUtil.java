package com.ixrelix.core.net.udp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixrelix.core.net.CoreBaseListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Udp 工具类：在指定地址上监听数据包，转发给读取监听器
 */
public class CoreUdpUtil {

    private static CoreUdpUtil instance;
    private static EventLoopGroup group;
    private static Channel channel;
    private static final List<CoreUdpReadListener> listReadListener = new ArrayList<>();

    public static synchronized CoreUdpUtil getInstance(Context ctx) {
        if (instance == null) {
            instance = new CoreUdpUtil();
            group = new NioEventLoopGroup(1);
        }
        return instance;
    }

    /**
     * 重新开始：关闭之前的监听，清除之前的读取监听器
     */
    public void init() {
        if (channel != null) {
            channel.close().syncUninterruptibly();
            channel = null;
        }
        synchronized (listReadListener) {
            listReadListener.clear();
        }
    }

    public static void connect(InetSocketAddress address, final CoreBaseListener listener) {
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                        byte[] data = ByteBufUtil.getBytes(packet.content());
                        List<CoreUdpReadListener> listeners;
                        synchronized (listReadListener) {
                            listeners = new ArrayList<>(listReadListener);
                        }
                        for (CoreUdpReadListener itemListener : listeners) {
                            itemListener.readMsg(data, packet.sender());
                        }
                    }
                });
        ChannelFuture future = bootstrap.bind(address);
        channel = future.channel();
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture f) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (f.isSuccess()) {
                            listener.onComplete(f.channel().localAddress().toString());
                        } else {
                            listener.onError(String.valueOf(f.cause()));
                        }
                    }
                });
            }
        });
    }

    public static void addReadListener(CoreUdpReadListener listener) {
        synchronized (listReadListener) {
            listReadListener.add(listener);
        }
    }
}
