package com.example.hlk_sw16.netty;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.DefaultExceptionEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * 与云端的TCP长连接（Netty 3）。
 * 连接成功后回调channelConnected；收到的数据原样交给onMessageReceived；
 * 对端断开或读写出错时回调一次exceptionCaught（服务据此广播断开并3秒后重连）；
 * 本端主动关闭（closeChannel/closeTcp/再次start）不回调。
 */
public class ChatClient {

	public interface MessageListener {
		void onMessageReceived(MessageEvent e);

		void channelConnected();

		void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e);

		void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e);

		void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e);
	}

	private NioClientSocketChannelFactory factory;
	private ClientBootstrap bootstrap;
	private volatile Channel channel;
	private volatile ClientHandler handler;

	/**
	 * 连接云端，阻塞到连接完成；失败时抛出异常
	 */
	public synchronized void start(String host, int port, final MessageListener listener) throws Exception {
		closeChannel();
		if (bootstrap == null) {
			ThreadFactory daemon = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ChatClient");
					t.setDaemon(true);
					return t;
				}
			};
			factory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(daemon),
					Executors.newCachedThreadPool(daemon), 1, 1);
			bootstrap = new ClientBootstrap(factory);
			bootstrap.setOption("tcpNoDelay", true);
			bootstrap.setOption("keepAlive", true);
			bootstrap.setOption("connectTimeoutMillis", 5000);
		}
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				handler = new ClientHandler(listener);
				return Channels.pipeline(handler);
			}
		});
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
		future.awaitUninterruptibly();
		if (!future.isSuccess()) {
			throw new IOException("connect " + host + ":" + port + " failed", future.getCause());
		}
		channel = future.getChannel();
		listener.channelConnected();
	}

	public void sendMessage(byte[] data) {
		Channel ch = channel;
		if (ch != null && ch.isConnected()) {
			ch.write(ChannelBuffers.copiedBuffer(data));
		}
	}

	public boolean isConnect() {
		Channel ch = channel;
		return ch != null && ch.isConnected();
	}

	/**
	 * 主动关闭当前连接（不回调断开）
	 */
	public synchronized void closeChannel() {
		ClientHandler h = handler;
		if (h != null) {
			h.quiet = true;
		}
		Channel ch = channel;
		channel = null;
		if (ch != null) {
			ch.close().awaitUninterruptibly(3000);
		}
	}

	/**
	 * 关闭连接并释放Netty线程
	 */
	public synchronized void closeTcp() {
		closeChannel();
		if (bootstrap != null) {
			bootstrap.releaseExternalResources();
			bootstrap = null;
			factory = null;
		}
	}

	private static class ClientHandler extends SimpleChannelHandler {
		private final MessageListener listener;
		volatile boolean quiet = false;
		private boolean reported = false;

		ClientHandler(MessageListener listener) {
			this.listener = listener;
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			if (!quiet) {
				listener.onMessageReceived(e);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			if (quiet || !report()) {
				ctx.getChannel().close();
				return;
			}
			listener.exceptionCaught(ctx, e);
		}

		@Override
		public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
			if (quiet) {
				return;
			}
			listener.channelDisconnected(ctx, e);
			if (report()) {
				listener.exceptionCaught(ctx, new DefaultExceptionEvent(ctx.getChannel(), new IOException("connection closed by peer")));
			}
		}

		@Override
		public void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
			if (!quiet) {
				listener.writeComplete(ctx, e);
			}
		}

		/** 每条连接只报告一次断开 */
		private synchronized boolean report() {
			if (reported) {
				return false;
			}
			reported = true;
			return true;
		}
	}
}
