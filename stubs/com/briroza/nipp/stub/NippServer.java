/*
 * 替身（stand-in）：应用服务器在本机的替身，供测试和启动器使用，不是真正的服务器。
 * JDK HttpServer：按设备号保存未处理消息，像 ASP.NET Web 服务那样回答消息列表；
 * 其余路径经域内用户的 NTLM 登录（jcifs）后提供启动者给出的文件夹中的文件。
 */
package com.briroza.nipp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Base64;

public class NippServer {
	private final HttpServer server;
	private final int port;
	private final String msgListPath;
	private final File folder;
	private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, byte[]> challenges = new ConcurrentHashMap<>(); // 按连接保存 NTLM 挑战
	private final SecureRandom random = new SecureRandom();

	public NippServer(int port, String msgListPath, File folder) throws IOException {
		this.port = port;
		this.msgListPath = msgListPath;
		this.folder = folder;
		server = HttpServer.create();
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestURI().getPath().equals(msgListPath)) {
					sendMessages(exchange);
				} else {
					sendFile(exchange);
				}
			} finally {
				exchange.close();
			}
		});
	}

	public void addMessage(String device, String message) {
		messages.computeIfAbsent(device, d -> new CopyOnWriteArrayList<>()).add(message);
	}

	public void addUser(String domain, String user, String password) {
		passwords.put(userKey(domain, user), password);
	}

	/** 用户的键：大写域名、反斜杠、用户名 */
	private static String userKey(String domain, String user) {
		return String.valueOf(domain).toUpperCase() + "\\" + user;
	}

	public void start() throws IOException {
		server.bind(new InetSocketAddress("localhost", port), 0);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void sendMessages(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String device = query == null ? "" : query.replaceFirst("^(.*&)?deviceID=([^&]*).*$", "$2");
		StringJoiner json = new StringJoiner(",", "{\"PushList\":[", "]}");
		for (String message : messages.getOrDefault(device, List.of())) {
			json.add("{\"Message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
		}
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<string xmlns=\"http://tempuri.org/\">"
				+ json.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>";
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	private void sendFile(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String connection = exchange.getRemoteAddress().toString();
		if (auth == null || !auth.startsWith("NTLM ")) {
			unauthorized(exchange, "NTLM");
			return;
		}
		byte[] message = Base64.decode(auth.substring(5));
		if (message.length > 8 && message[8] == 1) {
			byte[] challenge = new byte[8];
			random.nextBytes(challenge);
			challenges.put(connection, challenge);
			Type2Message type2 = new Type2Message(new Type1Message(message), challenge, null);
			unauthorized(exchange, "NTLM " + Base64.encode(type2.toByteArray()));
			return;
		}
		Type3Message type3 = new Type3Message(message);
		byte[] challenge = challenges.remove(connection);
		String password = passwords.get(userKey(type3.getDomain(), type3.getUser()));
		byte[] lm = type3.getLMResponse();
		if (challenge == null || password == null || lm == null || lm.length != 24 || !Arrays.equals(lm,
				NtlmPasswordAuthentication.getLMv2Response(type3.getDomain(), type3.getUser(), password, challenge, Arrays.copyOfRange(lm, 16, 24)))) {
			unauthorized(exchange, "NTLM");
			return;
		}
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

	private void unauthorized(HttpExchange exchange, String authenticate) throws IOException {
		exchange.getResponseHeaders().add("WWW-Authenticate", authenticate);
		send(exchange, 401, new byte[0]);
	}

	private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
