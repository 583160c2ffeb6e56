/*
 * Moves IP packets between the Android VPN interface and a Netty channel. channelRead0 queues each
 * buffer that arrives from the network. After a PacketHandlingStartEvent, three tasks run on the
 * pool made in handlerAdded: VPNRunnable reads packets from the VPN file descriptor into
 * deviceToNetworkQueue and writes queued network data back to it; OutputRunnable prefixes an
 * Ethernet header taken from the ARP table and sends frames in batches; KeepAliveRunnable sends
 * random keep-alive data every five seconds. Packets whose MAC is unknown wait in
 * deviceToNetworkPendingQueue until an ARP reply event requeues them, and handlerRemoved
 * interrupts all tasks.
 */
package com.zalvono.vpnplus.core.handlers;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.zalvono.vpnplus.Constants;
import com.zalvono.vpnplus.core.TapInterface;
import com.zalvono.vpnplus.core.Utils;
import com.zalvono.vpnplus.core.codec.ProtocolUtils;
import com.zalvono.vpnplus.core.events.ArpRequestSendEvent;
import com.zalvono.vpnplus.core.events.PacketHandlingStartEvent;
import com.zalvono.vpnplus.core.events.TunnelEvent;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.pcap4j.packet.EthernetPacket;
import org.pcap4j.packet.namednumber.EtherType;
import org.pcap4j.util.MacAddress;

public class TunnelHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private static final String TAG = "TunnelHandler";

    /**
     * Packets from the device wait here while their next-hop MAC is unresolved; only the ARP reply
     * event moves them back.
     */
    private ConcurrentLinkedQueue<ByteBuf> deviceToNetworkPendingQueue;
    /**
     * Filled by VPNRunnable and drained by OutputRunnable. Concurrent queues are needed because
     * each side runs on its own pool thread.
     */
    private ConcurrentLinkedQueue<ByteBuf> deviceToNetworkQueue;
    /**
     * Filled on the event loop by channelRead0 and drained by VPNRunnable.
     */
    private ConcurrentLinkedQueue<ByteBuf> networkToDeviceQueue;
    private Future<?> vpnFuture;
    private Future<?> outputFuture;
    private Future<?> keepAliveFuture;
    private ExecutorService executorService;

    public TunnelHandler() {
        deviceToNetworkPendingQueue = new ConcurrentLinkedQueue<>();
        deviceToNetworkQueue = new ConcurrentLinkedQueue<>();
        networkToDeviceQueue = new ConcurrentLinkedQueue<>();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        // SimpleChannelInboundHandler releases msg once this returns, so the extra retain keeps it
        // alive until VPNRunnable writes it out and releases it.
        networkToDeviceQueue.offer(msg.retain());
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {

        if (evt instanceof TunnelEvent) {

            if (evt instanceof PacketHandlingStartEvent) {
                PacketHandlingStartEvent packetHandlingStartEvent = (PacketHandlingStartEvent) evt;
                ParcelFileDescriptor vpnInterfaceFileDescriptor = packetHandlingStartEvent.getParcelFileDescriptor();

                // A repeated start event interrupts the tasks bound to the previous descriptor
                // before new ones start. The three queues are kept, so anything still queued
                // carries over.
                cancelTasks();

                keepAliveFuture = executorService.submit(new KeepAliveRunnable(ctx));
                vpnFuture = executorService.submit(new VPNRunnable(vpnInterfaceFileDescriptor.getFileDescriptor(),
                        deviceToNetworkQueue,
                        networkToDeviceQueue));
                outputFuture = executorService.submit(new OutputRunnable(deviceToNetworkQueue,
                        deviceToNetworkPendingQueue,
                        ctx));
            } else if (evt == TunnelEvent.ARP_REPLY_RECV_EVENT) {
                // The packets parked so far go back to the main queue one by one to retry the
                // lookup; one parked meanwhile waits for the next reply. Any still unresolved are
                // parked again and trigger another ARP request.
                for (int i = deviceToNetworkPendingQueue.size(); i > 0; i--) {
                    deviceToNetworkQueue.offer(deviceToNetworkPendingQueue.poll());
                }
            }
        }

        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void handlerAdded(final ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        // Three threads match the three tasks started per PacketHandlingStartEvent; the pool must
        // exist before that event arrives.
        executorService = Executors.newFixedThreadPool(3);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        super.handlerRemoved(ctx);
        // shutdownNow interrupts the running tasks, which then leave their loops through
        // Thread.interrupted or an InterruptedException from sleep.
        executorService.shutdownNow();
    }

    private void cancelTasks() {
        if (keepAliveFuture != null) {
            keepAliveFuture.cancel(true);
        }

        if (vpnFuture != null) {
            vpnFuture.cancel(true);
        }

        if (outputFuture != null) {
            outputFuture.cancel(true);
        }

    }

    /**
     * Each round writes the magic int, then a length from 0 to MAX_KEEPALIVE_SIZE minus one, then
     * that many random bytes, and sleeps five seconds. An interrupt during the sleep ends the
     * task.
     */
    public static class KeepAliveRunnable implements Runnable {
        private static final String TAG = "KeepAliveRunnable";
        private ChannelHandlerContext ctx;

        public KeepAliveRunnable(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            try {
                while (!Thread.interrupted()) {
                    ByteBuf keepAliveBuf = ctx.alloc().buffer();
                    keepAliveBuf.writeInt(Constants.KEEP_ALIVE_MAGIC); // -1 indicate keep alive data

                    Random random = new Random();
                    int length = random.nextInt(Constants.MAX_KEEPALIVE_SIZE); // up to 511 bytes

                    keepAliveBuf.writeInt(length); // add the size of the keepalive data

                    ByteBuf payload = ctx.alloc().buffer(); // buffer the payload first, then copy random int into it
                    // Writes length/4 + 1 ints, which is always at least length bytes. For length
                    // 10 it writes 3 ints (12 bytes) and only the first 10 are copied below; for
                    // length 0 one int is written and none are copied.
                    for (int i = 0; i <= length / 4; i++) { // copy integers into byte buffer
                        payload.writeInt(random.nextInt());
                    }

                    keepAliveBuf.writeBytes(payload, length); // write partial of payload (length bytes) into keep alive buffer
                    payload.release();

                    // Called from a pool thread, so Netty hands the write to the channel's event
                    // loop; the buffer belongs to the write path from here on.
                    ctx.writeAndFlush(keepAliveBuf);
                    Thread.sleep(5000);

                }

                Log.d(TAG, "KeepAliveRunnable exits while loop");
            } catch (InterruptedException ie) {
                Log.d(TAG, "KeepAliveRunnable stopping");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private static class VPNRunnable implements Runnable {
        private static final String TAG = "VPNRunnable";

        private FileDescriptor fileDescriptor;
        private ConcurrentLinkedQueue<ByteBuf> deviceToNetworkQueue;
        private ConcurrentLinkedQueue<ByteBuf> networkToDeviceQueue;

        public VPNRunnable(FileDescriptor fileDescriptor,
                           ConcurrentLinkedQueue<ByteBuf> deviceToNetworkQueue,
                           ConcurrentLinkedQueue<ByteBuf> networkToDeviceQueue) {
            this.fileDescriptor = fileDescriptor;
            this.deviceToNetworkQueue = deviceToNetworkQueue;
            this.networkToDeviceQueue = networkToDeviceQueue;
        }

        @Override
        public void run() {

            FileInputStream vpnInput = new FileInputStream(fileDescriptor);
            FileOutputStream vpnOutput = new FileOutputStream(fileDescriptor);
            FileChannel inputChannel = vpnInput.getChannel();
            FileChannel outputChannel = vpnOutput.getChannel();
            boolean readIdle = false, writeIdle = false;

            ByteBuffer readBuffer = null;

            try {
                // Each pass tries one read from the VPN interface and one write of a queued
                // network buffer. It sleeps 10 ms only when both find nothing, so traffic in
                // either direction keeps the loop going without delay.
                while (!Thread.interrupted()) {

                    // a buffer handed to the queue must not be reused, so allocate a new one after a successful read
                    if (!readIdle)
                        readBuffer = ByteBuffer.allocateDirect(1500);
                    else
                        readBuffer.clear();

                    int length = inputChannel.read(readBuffer);
                    // A read of zero or less counts as idle. After flip the buffer holds exactly
                    // the bytes read, and wrapping shares that memory rather than copying it.
                    if (length > 0) {
                        readBuffer.flip();
                        deviceToNetworkQueue.offer(Unpooled.wrappedBuffer(readBuffer));
                        readIdle = false;
                    } else {
                        readIdle = true;
                    }

                    ByteBuf writeBuffer = networkToDeviceQueue.poll();
                    if (writeBuffer != null) {
                        ByteBuffer byteBuffer = writeBuffer.nioBuffer();
                        // A FileChannel write may take only part of the buffer, so this loops
                        // until every byte reaches the interface. The release then balances the
                        // retain in channelRead0.
                        while (byteBuffer.hasRemaining()) {
                            outputChannel.write(byteBuffer);
                        }
                        writeBuffer.release();
                        writeIdle = false;
                    } else {
                        writeIdle = true;
                    }

                    if (readIdle && writeIdle) {
                        Thread.sleep(10);
                    }
                }

                Log.d(TAG, "VPNRunnable exits while loop");
            } catch (InterruptedException ie) {
                Log.d(TAG, "VPNRunnable stopping");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both channels are closed on every exit from the loop, including an interrupt
                // from cancelTasks.
                Utils.closeResources(inputChannel, outputChannel);
            }
        }
    }

    private static class OutputRunnable implements Runnable {
        private static final String TAG = "OutputRunnable";

        private ConcurrentLinkedQueue<ByteBuf> deviceToNetworkQueue;
        private ConcurrentLinkedQueue<ByteBuf> deviceToNetworkPendingQueue;
        private ChannelHandlerContext ctx;

        public OutputRunnable(ConcurrentLinkedQueue<ByteBuf> deviceToNetworkQueue,
                              ConcurrentLinkedQueue<ByteBuf> deviceToNetworkPendingQueue,
                              ChannelHandlerContext ctx) {
            this.deviceToNetworkQueue = deviceToNetworkQueue;
            this.deviceToNetworkPendingQueue = deviceToNetworkPendingQueue;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            int length = 0;
            byte[] dstIpBytes = new byte[4];
            List<ByteBuf> byteBufList = new ArrayList<>();

            try {

                while (!Thread.interrupted()) {

                    ByteBuf byteBuf = deviceToNetworkQueue.poll();

                    boolean idle;
                    if (byteBuf == null) {
                        idle = true;
                    } else {

                        idle = false;

                        // Reads the IPv4 destination at its fixed header offset. A destination
                        // outside the interface subnet is replaced by the gateway IP, so the ARP
                        // lookup is for the next hop rather than the final host.
                        byteBuf.getBytes(ProtocolUtils.IPV4_HEADER_DST_ADDR_OFFSET, dstIpBytes);
                        InetAddress ipAddress = InetAddress.getByAddress(dstIpBytes);
                        ipAddress = Utils.isOnTheSameSubnet(ipAddress, TapInterface.interfaceIp, TapInterface.interfaceNetmask) ? ipAddress : TapInterface.gatewayIp;

                        MacAddress dstMacAddress = TapInterface.arpTable.get(ipAddress);

                        if (dstMacAddress != null) { // MAC address already known
                            ByteBuf outBuf = ctx.alloc().buffer();
                            // With no payload and padding off, getRawData yields only the Ethernet
                            // header: the interface MAC as source and IPv4 as type. The IP packet
                            // is appended right after it.
                            EthernetPacket ethernetPacket = new EthernetPacket.Builder()
                                    .srcAddr(TapInterface.macAddress)
                                    .dstAddr(dstMacAddress)
                                    .type(EtherType.IPV4)
                                    .pad(new byte[0]) // no padding
                                    .paddingAtBuild(false)
                                    .build();
                            outBuf.writeBytes(ethernetPacket.getRawData());
                            outBuf.writeBytes(byteBuf);
                            byteBuf.release();

                            // check if it will exceed MTU
                            if(!byteBufList.isEmpty() && outBuf.readableBytes() + length + Constants.PACKET_LENGTH_SIZE > Constants.INTERFACE_MTU) {
                                // The whole list is written as one message, so the next handler
                                // receives all the batched frames together.
                                ctx.writeAndFlush(byteBufList);
                                byteBufList = new ArrayList<>();
                                length = 0;
                            }

                            length += outBuf.readableBytes() + Constants.PACKET_LENGTH_SIZE; // plus 4 bytes length of packetHeader
                            byteBufList.add(outBuf);

                        } else { // MAC address unknown
                            // park the packet in deviceToNetworkPendingQueue and request ARP resolution
                            deviceToNetworkPendingQueue.offer(byteBuf);
                            // The parked buffer is not released. The request names the next-hop
                            // address chosen above and is fired from the pipeline head. Each
                            // unresolved packet fires its own request, even when the address
                            // repeats.
                            ctx.pipeline().fireUserEventTriggered(ArpRequestSendEvent.newEvent(ipAddress));
                        }

                    }

                    // An empty queue sends any partial batch at once, so frames are not held back
                    // waiting to fill the MTU, then the task sleeps 10 ms before polling again.
                    if (idle) {
                        if(byteBufList.size() > 0) {
                            ctx.writeAndFlush(byteBufList);
                            byteBufList = new ArrayList<>();
                            length = 0;
                        }

                        Thread.sleep(10);
                    }
                }

                Log.d(TAG, "OutputRunnable exits while loop");

            } catch (InterruptedException ie) {
                Log.d(TAG, "OutputRunnable stopping");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
