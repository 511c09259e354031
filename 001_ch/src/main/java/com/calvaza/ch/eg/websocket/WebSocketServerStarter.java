/*
 * Spring singleton that starts the WebSocketServerThread runnable on its own thread after
 * construction; on shutdown it calls that runnable's close() and then stops the thread.
 */
package com.calvaza.ch.eg.websocket;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "singleton")
public class WebSocketServerStarter {
	@Autowired
	private WebSocketServerThread webSocketServer;
	private Thread websocketThread;

	@PostConstruct
	public void init() {
		websocketThread = new Thread(webSocketServer);
		websocketThread.start();
	}

	@PreDestroy
	public void close() {
		webSocketServer.close();
		websocketThread.stop();
	}
}
