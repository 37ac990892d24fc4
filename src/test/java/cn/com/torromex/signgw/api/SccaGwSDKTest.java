package cn.com.torromex.signgw.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** SccaGwSDK without the stand-in: its error replies, each XML carrying the caller's reqId, and its requests. */
public class SccaGwSDKTest {
	private static final String INIT_ERROR = "请先调用init方法初始化URL";

	/** Parses the reply, checks that it is a failure for reqId and returns its errorMsg. */
	static String errorMsg(String xml, String reqId) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		// item(0) is null when the element is absent, so a reply without reqId or result fails
		// here with an exception.
		assertEquals(reqId, doc.getElementsByTagName("reqId").item(0).getTextContent());
		assertEquals("false", doc.getElementsByTagName("result").item(0).getTextContent());
		return doc.getElementsByTagName("errorMsg").item(0).getTextContent();
	}

	@Test
	public void everyCallRefusesUntilInitGivesUrl() throws Exception {
		// An empty URL counts as not initialised; the two certificate calls take no reqId, so
		// their replies carry -1.
		SccaGwSDK.init("");
		assertEquals(INIT_ERROR, errorMsg(SccaGwSDK.certLogin("p", "t", "s", "1"), "1"));
		assertEquals(INIT_ERROR, errorMsg(SccaGwSDK.validateSignaturePkcs7("p", "t", "s", "op", "2"), "2"));
		assertEquals(INIT_ERROR, errorMsg(SccaGwSDK.validateFileSignaturePkcs7("p", "f", "s", "op", "3"), "3"));
		assertEquals(INIT_ERROR, errorMsg(SccaGwSDK.parseCertBase64("c"), "-1"));
		assertEquals(INIT_ERROR, errorMsg(SccaGwSDK.validateCertBase64("c"), "-1"));
	}

	@Test
	public void gatewayNotListeningGivesErrorInsteadOfThrowing() throws Exception {
		int port;
		// The socket is bound only to learn a free port and is closed at once, so nothing listens
		// there when the call connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		SccaGwSDK.init("http://127.0.0.1:" + port);
		// The connect failure's text is expected inside errorMsg, not as a thrown exception.
		assertTrue(errorMsg(SccaGwSDK.certLogin("p", "t", "s", "42"), "42").contains("Connection refused"));
	}

	@Test
	public void replyWithoutBodyGivesNoDataError() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Status 204 with length -1 sends no body at all.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			SccaGwSDK.init("http://127.0.0.1:" + server.getAddress().getPort());
			assertEquals("没有返回任何数据,请检查", errorMsg(SccaGwSDK.validateSignaturePkcs7("p", "t", "s", "op", "7"), "7"));
		} finally {
			server.stop(0);
		}
	}

	/** Starts a gateway at init's URL that answers "<response/>" and records each request's client port and body. */
	private static HttpServer recordingGateway(Set<Integer> clientPorts, List<String> bodies) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The client's source port identifies its TCP connection, so equal ports across
			// requests mean one reused connection.
			clientPorts.add(exchange.getRemoteAddress().getPort());
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = "<response/>".getBytes(StandardCharsets.UTF_8);
			// A known length lets the client keep the connection open for the next request.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// Sets the SDK's URL, so callers must not call init again while using this server.
		SccaGwSDK.init("http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	@Test
	public void repeatedCallsReuseOneConnection() throws Exception {
		Set<Integer> clientPorts = new HashSet<>();
		HttpServer server = recordingGateway(clientPorts, new ArrayList<>());
		try {
			for (int i = 0; i < 3; i++)
				assertEquals("<response/>", SccaGwSDK.parseCertBase64("c"));
			// Three calls recorded only one distinct port.
			assertEquals(1, clientPorts.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void uploadedFileNameGoesOutAsUtf8() throws Exception {
		// The temporary name keeps the non-ASCII prefix; the body is decoded as UTF-8 on the
		// server, so the name only matches if it was sent as UTF-8.
		File file = File.createTempFile("问题文件", ".txt");
		file.deleteOnExit();
		List<String> bodies = new ArrayList<>();
		HttpServer server = recordingGateway(new HashSet<>(), bodies);
		try {
			SccaGwSDK.validateFileSignaturePkcs7("p", file.getPath(), "s", "op", "8");
			assertTrue(bodies.get(0).contains("filename=\"" + file.getName() + "\""));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void markupInMessageAndReqIdIsEscaped() throws Exception {
		SccaGwSDK.init("http://127.0.0.1/a&b<c");
		// The test expects the failure message to quote the URL, so both the message and the reqId
		// contain &, < and >; errorMsg only parses if they were escaped, and reads them back
		// unescaped.
		assertTrue(errorMsg(SccaGwSDK.certLogin("p", "t", "s", "r&<1>"), "r&<1>").contains("a&b<c"));
	}
}
