/*
 * Runs a two-step device registration over HTTP, then serves WebSocket frames on the same channel.
 * The handler is shared by all channels, so the nonce set is shared state, and the handshaker
 * lives in a per-channel attribute. The first register request, without Vendor, gets a fresh nonce
 * in a 401 JSON body. The second must return that nonce plus an HMAC-SHA256 signature; on success
 * the server answers 101 with Cnonce and Resign and then upgrades the channel. Frames arriving
 * before the handshaker is stored are rejected, keepalives get a JSON reply, and other text frames
 * are echoed.
 */
package com.calvaza.ch.eg.websocket;

import com.alibaba.druid.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvaza.ch.sm.utilities.BaseClass;
import com.calvaza.ch.sm.utilities.SimpleCryptUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.springframework.stereotype.Component;

@Component
@ChannelHandler.Sharable
public class EgWebsocketHandler extends ChannelInboundHandlerAdapter {
	/**
	 * These paths are matched with contains() against the HTTP URI and with equals() against the
	 * RequestURL field of text frames.
	 */
	private static String LAPI_REGISTER="/LAPI/V1.0/System/UpServer/Register";
	private static String LAPI_UNREGISTER="/LAPI/V1.0/System/UpServer/Unregister";
	private static String LAPI_KEEPALIVE="/LAPI/V1.0/System/UpServer/Keepalive";
	/**
	 * The same key signs the device check and the Resign, so a device's signature matches only if
	 * it was made with this key.
	 */
	private static String SECRET="YOUR_SECRET";
	/** 每个连接自己的握手对象 */
	private static final AttributeKey<WebSocketServerHandshaker> HANDSHAKER = AttributeKey.valueOf("handshaker");
	/** 第一次注册发出、尚未用过的Nonce */
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();

	//客户端的消息会进入到这里
	//msg 客户端发送的消息
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		System.out.println("收到连接请求。");
		
		// The finally releases every message because this handler consumes both message types
		// itself; anything written back from a frame is retained first, before this release drops
		// it.
		try {
			if (msg instanceof FullHttpRequest) {
				handleHttpRequest(ctx, (FullHttpRequest) msg);
			} else if (msg instanceof WebSocketFrame) {
				handleWebSocketRequest(ctx, (WebSocketFrame) msg);
			}
		} finally {
			ReferenceCountUtil.release(msg);
		}

	}
	
	/**
	 * Branch order matters: the second branch needs Vendor as the first query parameter. For
	 * example, "Register?DeviceType=1&Vendor=X" contains no "?Vendor", so it takes the first
	 * branch and just gets a new nonce.
	 */
	private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest request) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException, JsonProcessingException {
		String uri = request.uri();
		System.out.println("新设备请求(http)连接,url={}"+uri+"{}");
		System.out.println("    > uri包括注册URL = "+uri.contains(LAPI_REGISTER));
		System.out.println("    > uri包括Vendor信息 = "+uri.contains("?Vendor"));
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String,Object> object= new HashMap<>();
	    // A failed decode, or an Upgrade header that does not match "websocket" exactly, is
	    // answered with 400, and nothing else runs.
	    if(!request.decoderResult().isSuccess()
	            || !StringUtils.equals(request.headers().get("Upgrade"),"websocket")){
	        System.out.println("错误请求");
	        sendHttpResponse(ctx, request, new DefaultFullHttpResponse(
	                HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST));
	        
	    }else if(uri.contains(LAPI_REGISTER)&&!uri.contains("?Vendor")) {
	    	//第一次Http请求注册,不带Vendor参数,直接返回Nonce
	    	System.out.println("设备发起第一次注册");
	    	String nonce = BaseClass.getCnonce();
	    	// The nonce is kept so that the second step can prove it was issued here; entries
	    	// leave the set only when a second request presents them.
	    	nonces.add(nonce);
	    	object.put("Nonce", nonce);
	    	// The body is JSON such as {"Nonce":"..."}; because the status is not 101,
	    	// sendHttpResponse adds a Content-Length.
	    	FullHttpResponse fullHttpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.UNAUTHORIZED,
	    			Unpooled.copiedBuffer(objectMapper.writeValueAsString(object), CharsetUtil.UTF_8));
	        sendHttpResponse(ctx, request, fullHttpResponse);
		}else if(uri.contains(LAPI_REGISTER+"?Vendor")) {
			System.out.println("设备发起第二次注册");
			// 解析URL中的查询参数
			QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
			// Each name maps to a list of values; only the first value of each is used.
			Map<String, List<String>> parameters = decoder.parameters();
			System.out.println(objectMapper.writeValueAsString(parameters));
			
			String sign = null;
			String resign = null;
			String vendor = null;
			String deviceType = null;
			String deviceCode = null;
			String algorithm = null;
			String nonce = null;
			String cnonce = null;
			// A missing parameter makes get(...).get(0) throw, and the method returns without
			// sending any response; channelRead still releases the request.
			try {
				sign = parameters.get("Sign").get(0);
				vendor = parameters.get("Vendor").get(0);
				deviceType = parameters.get("DeviceType").get(0);
				deviceCode = parameters.get("DeviceCode").get(0);
				algorithm = parameters.get("Algorithm").get(0);
				nonce = parameters.get("Nonce").get(0);
				cnonce = parameters.get("Cnonce").get(0);
			}catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// 只认本服务发出的Nonce, 每个只用一次
			boolean verified = nonces.remove(nonce) && check_client_sign(sign,vendor,deviceType,deviceCode,algorithm,nonce);
			//校验Client
			if(verified) {
				// The nonce is removed before the signature is checked, so an unknown or replayed
				// nonce fails at once, and a nonce is used up even when its signature then fails.
				// If verification fails, no response is sent.
				System.out.println("验证成功");
				object.put("Cnonce", cnonce);
				// The Resign is the HMAC of the device's Cnonce alone, which lets the device
				// confirm that the server holds the same key.
				resign = sign(algorithm, cnonce);
				object.put("Resign", resign);
				System.out.println("    > Cnonce = "+cnonce);
				System.out.println("    > Resign = "+resign);
				//101的响应结果
				FullHttpResponse fullHttpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.SWITCHING_PROTOCOLS,
		                Unpooled.copiedBuffer(objectMapper.writeValueAsString(object), CharsetUtil.UTF_8));
				// This 101 response carries the JSON body and no Content-Length.
				sendHttpResponse(ctx, request, fullHttpResponse);
				//响应完成后再返回websocket连接
				WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(
			                "ws:/" + ctx.channel() + "/" , null, false);
			        WebSocketServerHandshaker handshaker = wsFactory.newHandshaker(request);
			        // The handshaker is stored before the null check; Netty returns null for an
			        // unsupported WebSocket version, which leaves the attribute empty, so later
			        // frames are rejected.
			        ctx.channel().attr(HANDSHAKER).set(handshaker);
			            if (handshaker == null) {
			                System.out.println("握手对象创建失败");
			            } else {
			                System.out.println("尝试握手");
			                handshaker.handshake(ctx.channel(), request);
			            }
			}
			
		}else {
			// A WebSocket upgrade to any URI other than register gets no response at all.
			System.out.println("空条件");
		}
		
	}
	
	private void handleWebSocketRequest(ChannelHandlerContext ctx, WebSocketFrame req) throws Exception{
		System.out.println("收到设备的websocket请求");
		// The handshaker attribute is set only after a verified second registration, so it marks
		// the channel as registered.
		WebSocketServerHandshaker handshaker = ctx == null ? null : ctx.channel().attr(HANDSHAKER).get();
		if (ctx == null || handshaker == null || ctx.isRemoved()) {
			throw new Exception("尚未握手成功, 无法向客户端发送WebSocket消息");
		}
		if (req instanceof CloseWebSocketFrame) {
			//关闭
			System.out.println("CloseWebSocketFrame");
			// retain() balances the release in channelRead, because close() writes this frame back
			// out.
			handshaker.close(ctx.channel(), (CloseWebSocketFrame) req.retain());
			return;
		} else if (req instanceof PingWebSocketFrame) {
			//心跳
			System.out.println("PingWebSocketFrame");
			// The ping payload is reused as the pong body, so it is retained for the same reason.
			ctx.channel().writeAndFlush(new PongWebSocketFrame(req.content().retain()));
			return;
		} else if (!(req instanceof TextWebSocketFrame)) {
			//非文本则不返回
			System.out.println("TextWebSocketFrame");
			// This exception leaves channelRead after the frame is released and goes on to the
			// pipeline's exception handling.
			throw new UnsupportedOperationException("当前只支持文本消息，不支持二进制消息");
		}
		//只有是文本时，才会进入这里
		JsonNode jsonNode = null;
		ObjectMapper mapper = new ObjectMapper();
		//已经转换成文本内容了
		String text = ((TextWebSocketFrame) req).text();
		
		// Malformed JSON throws here and is not caught in this method.
		jsonNode = mapper.readTree(text);
		String requestURL = null;
		try {
			// A missing RequestURL throws inside get(...).asText(); the catch leaves requestURL
			// null, so the frame falls through to the echo branch.
			requestURL = jsonNode.get("RequestURL").asText();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(LAPI_KEEPALIVE.equals(requestURL)) {
			//收到客户端的心跳请求URL
			System.out.println("保活请求.");
			Map<String,Object> object= new HashMap<>();
			Map<String,Object> data= new HashMap<>();
			// Cseq is copied back so the device can pair the reply with its request; a missing
			// Cseq throws here.
			object.put("Cseq", jsonNode.get("Cseq").asInt());
			object.put("ResponseURL", requestURL);
			object.put("ResponseCode", 0);
			object.put("ResponseString", "Succeed");
			object.put("Data", data);
			data.put("Timeout", 60);
			// The timestamp is in whole seconds, cut down by integer division: for example, 5,999
			// ms becomes 5.
			data.put("Timestamp", System.currentTimeMillis()/1000);
			String msg = mapper.writeValueAsString(object);
			ctx.channel().writeAndFlush(new TextWebSocketFrame(msg));
			System.out.println("响应保活: "+msg);
			return;
		}else if(LAPI_UNREGISTER.equals(requestURL)) {
			//收到客户端的注销请求URL, 原样返回
			System.out.println("注销请求.");
			// The unregister request is echoed verbatim, and the connection stays open.
			ctx.channel().writeAndFlush(new TextWebSocketFrame(text));
			return;
		}else {
			// Only this echo path goes on to the fragment check below.
			ctx.channel().writeAndFlush(new TextWebSocketFrame(text));
		}
        
        if (req.isFinalFragment()) {
        	System.out.println("isFinalFragment");
        }
	}

	private void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest req,
			FullHttpResponse res) {
		// 返回应答给客户端
		// 无内容的非200应答以状态文字为内容
		if (res.status().code() != 200 && !res.content().isReadable()) {
			ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(),
					CharsetUtil.UTF_8);
			res.content().writeBytes(buf);
			buf.release();
		}
		// The 101 response is written without a Content-Length.
		if (res.status().code() != 101) {
			HttpUtil.setContentLength(res, res.content().readableBytes());
		}
		// If the request is not keep-alive, the channel closes once the write finishes; HTTP/1.1
		// defaults to keep-alive unless it sends Connection: close.
		boolean keepAlive = HttpUtil.isKeepAlive(req);
		ChannelFuture f = ctx.channel().writeAndFlush(res);
		if (!keepAlive) {
			f.addListener(ChannelFutureListener.CLOSE);
		}
	}
	
	/**
	 * Signs fixed sample values with SECRET and prints whether they match; it asserts nothing.
	 */
	@Test
	public void testSign() {
		String sign = "Nz7ed2fh4Qy9Q+IlI9ijFGc7VrhaZ+AMB4wqEnaF1yg=";
		String vendor = "UNIVIEW";
		String deviceType = "1";
		String deviceCode = "210235C3N93218000037";
		String algorithm = "HMAC_SHA256";
		String nonce = "ZRQoo4qD7q9JdqRh";
		boolean flag = check_client_sign(sign,vendor,deviceType,deviceCode,algorithm,nonce);
		System.out.println("sign = "+flag);
	}
	
	/**
	 * 组成pstr并校验签名
	 * 仅支持HMAC_SHA256, pstr各字段之间用/分隔：生产商Vendor + / + 设备类型DeviceType + / + 设备唯一标识DeviceCode + / + 算法名称algorithm + / + nonce。
	 * 
	 * @param sign 设备上送的签名
	 * @param vendor 生产商
	 * @param deviceType 设备类型
	 * @param deviceCode 设备唯一标识
	 * @param algorithm 算法名称
	 * @param nonce 第一次注册时返回的Nonce
	 * @return 签名一致时返回true
	 */
	private boolean check_client_sign(String sign,String vendor,String deviceType,String deviceCode,String algorithm,String nonce) {
		// For example, vendor "V", type "1", code "C", algorithm "HMAC_SHA256" and nonce "N" give
		// "V/1/C/HMAC_SHA256/N".
		String pstr = vendor+"/"+deviceType+"/"+deviceCode+"/"+algorithm+"/"+nonce;
		String nsign = null;
		if(!algorithm.equals("HMAC_SHA256")) {
			System.err.println("    > 不支持HMAC_SHA256之外的签名算法");
			return false;
		}
		try {
			// The raw HMAC bytes are Base64-encoded, so the comparison below is between two Base64
			// strings.
			nsign = SimpleCryptUtility.base64Encode(algohashHMAC_SHA256(pstr, SECRET));
			System.out.println("    > nsign = "+nsign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("check sign = "+sign);
		System.out.println("check nsign = "+nsign);
		if(nsign.equals(sign)) {
			System.out.println("验证通过");
			return true;
		}
		return false;
	}
	
	/**
	 * 生成Resign
	 * 直接将cnonce作为pstr进行签名
	 * @param algorithm 算法名称
	 * @param nonce 设备上送的Cnonce
	 * @return 签名结果, 不支持的算法返回null
	 */
	private String sign(String algorithm,String nonce) {
		String pstr = nonce;
		String nsign = null;
		if(!algorithm.equals("HMAC_SHA256")) {
			System.err.println("    > 不支持HMAC_SHA256之外的签名算法");
			return null;
		}
		try {
			nsign = SimpleCryptUtility.base64Encode(algohashHMAC_SHA256(pstr, SECRET));
			System.out.println("    > nsign = "+nsign);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the HMAC throws, the exception is printed and null is returned, which then goes into
		// the reply as the Resign.
		return nsign;
	}
	
	
	/**
	 * 采用jdk自带的HmacSHA256算法进行加密
	 * @param data 被签名的字符串
	 * @param key  密钥
	 * @return
	 * @throws Exception
	 */
	private byte[] algohashHMAC_SHA256(String data, String key) throws Exception {
		// A new Mac is created on each call because Mac instances are not thread-safe and this
		// handler is shared across channels. Both key and data are UTF-8 encoded.
		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
		sha256_HMAC.init(secret_key);
		return sha256_HMAC.doFinal(data.getBytes("UTF-8"));
	}
	
}
