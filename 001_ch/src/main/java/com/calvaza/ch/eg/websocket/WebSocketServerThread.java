/*
 * Runs one Netty HTTP server on a thread of the caller's choosing. run() binds the configured port
 * with a one-thread accept group and a default worker group, then blocks until the server channel
 * closes. close() closes that channel and shuts both groups down; run's finally block also calls
 * close() on every exit. Because the groups are created once per instance, a second run() after
 * close() cannot bind.
 */
package com.calvaza.ch.eg.websocket;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 设备WebSocket服务(Netty): HTTP编解码, 聚合成完整请求, 交给共享的 EgWebsocketHandler 处理注册和握手.
 * 端口取自配置 eg.websocket.port; run() 绑定端口后阻塞, 直到 close().
 */
@Component
public class WebSocketServerThread implements Runnable {
	/**
	 * Read once, at injection time, from the property eg.websocket.port.
	 */
	@Value("${eg.websocket.port}")
	private int port;
	@Autowired
	private EgWebsocketHandler egWebsocketHandler;

	/**
	 * A single thread is enough because it only accepts connections; reads and writes run on
	 * workerGroup.
	 */
	private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);
	private final EventLoopGroup workerGroup = new NioEventLoopGroup();
	/**
	 * It is volatile so that close() called from another thread sees the channel that run()
	 * assigned. It stays null until the bind succeeds.
	 */
	private volatile Channel serverChannel;

	@Override
	public void run() {
		try {
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(bossGroup, workerGroup)
					.channel(NioServerSocketChannel.class)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) {
							ch.pipeline().addLast(new HttpServerCodec());
							// Joins the request parts produced by the codec into one message, with
							// the content capped at 65536 bytes. It must come after
							// HttpServerCodec, whose output it consumes.
							ch.pipeline().addLast(new HttpObjectAggregator(65536));
							// The one injected instance goes into every connection's pipeline, so
							// Netty accepts it only if it is marked sharable, and it must keep no
							// per-connection state.
							ch.pipeline().addLast(egWebsocketHandler);
						}
					});
			// sync() waits for the bind; a failure such as the port already being in use is
			// rethrown and lands in the generic catch.
			serverChannel = bootstrap.bind(port).sync().channel();
			System.out.println("WebSocketServerThread: listening on " + serverChannel.localAddress());
			serverChannel.closeFuture().sync();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that the thread's owner can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			System.err.println("WebSocketServerThread: start failed on port " + port);
			e.printStackTrace();
		} finally {
			// Runs on every exit path, including a failed bind, so the event-loop threads are
			// always released.
			close();
		}
	}

	/**
	 * Can run twice, once from the caller and once from run's finally after the channel closes. A
	 * repeated close or shutdownGracefully call has no further effect.
	 */
	public void close() {
		if (serverChannel != null) {
			serverChannel.close();
		}
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
	}
}
