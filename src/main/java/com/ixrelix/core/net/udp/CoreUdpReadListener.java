package com.ixrelix.core.net.udp;

import java.net.InetSocketAddress;

/**
 * 收到 UDP 数据时回调，msg 为数据包内容 byte[]，address 为发送方地址
 */
public interface CoreUdpReadListener {

    void readMsg(Object msg, InetSocketAddress address);
}
