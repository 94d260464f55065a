/*
 * Listens for UDP datagrams on a local address with Netty and passes each datagram's bytes and
 * sender to the registered read listeners. init must run before connect, because connect builds
 * its channel on the group that init creates. Listeners are called on the event loop thread, while
 * the bind result goes to a CoreBaseListener on the main thread.
 */
package com.ixrelix.core.net.udp;

import android.content.Context;

import com.ixrelix.core.net.CoreBaseListener;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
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
import java.util.concurrent.TimeUnit;

/**
 * Udp 工具类：在指定地址上监听数据包，转发给读取监听器
 */
public class CoreUdpUtil {

    private static CoreUdpUtil instance;
    private static EventLoopGroup group;
    private static final List<CoreUdpReadListener> listReadListener = new ArrayList<>();

    /**
     * ctx is not used; one instance serves the whole process.
     */
    public static synchronized CoreUdpUtil getInstance(Context ctx) {
        if (instance == null) {
            instance = new CoreUdpUtil();
        }
        return instance;
    }

    /**
     * 重新开始：关闭之前的监听，清除之前的读取监听器。之前的事件循环结束后端口才释放，所以等它结束。
     */
    public void init() {
        if (group != null) {
            // Quiet period 0 and timeout 1 s; syncUninterruptibly blocks until the old loop has
            // ended.
            group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        }
        group = new NioEventLoopGroup(1);
        synchronized (listReadListener) {
            listReadListener.clear();
        }
    }

    public static void connect(InetSocketAddress address, final CoreBaseListener listener) {
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                        // The bytes are copied out because SimpleChannelInboundHandler releases
                        // the packet after channelRead0 returns.
                        byte[] data = ByteBufUtil.getBytes(packet.content());
                        List<CoreUdpReadListener> listeners;
                        synchronized (listReadListener) {
                            // Listeners run on a copy taken under the lock, so a listener may add
                            // or remove listeners during its callback without a
                            // ConcurrentModificationException.
                            listeners = new ArrayList<>(listReadListener);
                        }
                        for (CoreUdpReadListener itemListener : listeners) {
                            itemListener.readMsg(data, packet.sender());
                        }
                    }
                });
        // bind, not connect: the channel takes datagrams from any sender to this address.
        bootstrap.bind(address).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture f) {
                CoreBaseListener.report(listener, f.isSuccess(),
                        String.valueOf(f.isSuccess() ? f.channel().localAddress() : f.cause()));
            }
        });
    }

    public static void addReadListener(CoreUdpReadListener listener) {
        synchronized (listReadListener) {
            listReadListener.add(listener);
        }
    }

    public static void removeReadListener(CoreUdpReadListener listener) {
        synchronized (listReadListener) {
            listReadListener.remove(listener);
        }
    }
}
