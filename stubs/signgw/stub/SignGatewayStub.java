/*
 * Stand-in for the signature gateway, the outside server that SccaGwSDK talks to and that can't be
 * had here. It answers the five API calls for real: PKCS#7 signatures are verified with BouncyCastle
 * and certificates are parsed with the JDK. Arguments: [port [contextPath]], by default 9191 and
 * /sign-gw, so that it answers at http://127.0.0.1:9191/sign-gw.
 */
package signgw.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class SignGatewayStub {
	public static HttpServer start(int port, String contextPath) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(contextPath + "/api/", SignGatewayStub::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		String contextPath = args.length > 1 ? args[1] : "/sign-gw";
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9191, contextPath);
		System.out.println("Signature gateway stand-in at http://127.0.0.1:" + server.getAddress().getPort() + contextPath);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, FileItem> form = new HashMap<>();
		String reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			RequestContext request = new RequestContext() {
				public String getCharacterEncoding() { return "UTF-8"; }
				public int getContentLength() { return body.length; }
				public String getContentType() { return contentType; }
				public InputStream getInputStream() { return new ByteArrayInputStream(body); }
			};
			new FileUpload(new DiskFileItemFactory(Integer.MAX_VALUE, null)).parseParameterMap(request)
					.forEach((name, items) -> form.put(name, items.get(0)));
			reply = answer(exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length()), form);
		} catch (Exception e) {
			reply = xml(form, "result", "false", "errorMsg", Objects.toString(e.getMessage(), e.toString()));
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String answer(String api, Map<String, FileItem> form) throws Exception {
		switch (api) {
		case "signature/certLogin":
			return verify(form, need(form, "toSign").get(), null);
		case "signature/verifyPkcs7":
			return verify(form, need(form, "toSign").get(), need(form, "opType").getString());
		case "signature/verifyFilePkcs7":
			return verify(form, need(form, "uploadSignFile").get(), need(form, "opType").getString());
		case "cert/parseCert":
			X509Certificate cert = certificate(form);
			return xml(form, "result", "true", "subject", cert.getSubjectX500Principal().toString(),
					"issuer", cert.getIssuerX500Principal().toString(), "serialNumber", cert.getSerialNumber().toString(16),
					"notBefore", cert.getNotBefore().toInstant().toString(), "notAfter", cert.getNotAfter().toInstant().toString());
		case "cert/validateCert":
			try {
				certificate(form).checkValidity();
			} catch (CertificateExpiredException e) {
				throw new IllegalArgumentException("certificate expired");
			} catch (CertificateNotYetValidException e) {
				throw new IllegalArgumentException("certificate not yet valid");
			}
			return xml(form, "result", "true");
		default:
			throw new IllegalArgumentException("unknown API " + api);
		}
	}

	/** The content is the PKCS#7's own when it carries one, which must then equal the content sent. */
	private static String verify(Map<String, FileItem> form, byte[] content, String opType) throws Exception {
		for (String name : new String[] {"projectId", "reqId", "version"})
			need(form, name);
		String signedData = need(form, "signedData").getString();
		CMSSignedData signed;
		try {
			signed = new CMSSignedData(Base64.getMimeDecoder().decode(signedData));
		} catch (Exception e) {
			throw new IllegalArgumentException("signedData is not Base64 PKCS#7");
		}
		if (signed.getSignedContent() == null)
			signed = new CMSSignedData(new CMSProcessableByteArray(content), signed.toASN1Structure());
		else if (!Arrays.equals((byte[]) signed.getSignedContent().getContent(), content))
			throw new IllegalArgumentException("signed content differs from the content sent");
		X509Certificate signer = null;
		for (SignerInformation info : signed.getSignerInfos().getSigners()) {
			@SuppressWarnings("unchecked")
			Iterator<X509CertificateHolder> certs = signed.getCertificates().getMatches(info.getSID()).iterator();
			if (!certs.hasNext())
				throw new IllegalArgumentException("signer certificate missing from signedData");
			signer = new JcaX509CertificateConverter().getCertificate(certs.next());
			boolean valid;
			try {
				valid = info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signer));
			} catch (CMSException e) {
				valid = false;
			}
			if (!valid)
				throw new IllegalArgumentException("signature does not verify");
		}
		if (signer == null)
			throw new IllegalArgumentException("signedData has no signer");
		return xml(form, "result", "true", "opType", opType, "subject", signer.getSubjectX500Principal().toString(),
				"serialNumber", signer.getSerialNumber().toString(16));
	}

	private static X509Certificate certificate(Map<String, FileItem> form) throws Exception {
		byte[] der = Base64.getMimeDecoder().decode(need(form, "certBase64").getString());
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static FileItem need(Map<String, FileItem> form, String name) {
		FileItem item = form.get(name);
		if (item == null || item.getSize() == 0)
			throw new IllegalArgumentException("missing field " + name);
		return item;
	}

	/** The reply in the shape that MessageUtils uses; pairs are element names and values, null values left out. */
	private static String xml(Map<String, FileItem> form, String... pairs) {
		FileItem reqId = form.get("reqId");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><reqId>")
				.append(escape(reqId == null ? "-1" : reqId.getString())).append("</reqId>");
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] != null)
				xml.append('<').append(pairs[i]).append('>').append(escape(pairs[i + 1])).append("</").append(pairs[i]).append('>');
		return xml.append("</response>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
