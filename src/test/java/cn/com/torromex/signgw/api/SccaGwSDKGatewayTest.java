package cn.com.torromex.signgw.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import signgw.stub.SignGatewayStub;

/** Each API call of SccaGwSDK against the signature gateway stand-in, with keys and certificates made here. */
public class SccaGwSDKGatewayTest {
	private static final String TRUE = "<result>true</result>";
	private static final String FALSE = "<result>false</result>";
	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 86_400_000L;
	private static HttpServer gateway;
	private static KeyPair keys;
	private static X509Certificate current;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = SignGatewayStub.start(0, "/sign-gw");
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// Must come after keys is set, because certificate() reads keys for both the public key
		// and the signing key.
		current = certificate(System.currentTimeMillis() - DAY, System.currentTimeMillis() + DAY);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	@Before
	public void init() {
		// Runs before every test because init sets the URL that all later SccaGwSDK calls use, and
		// SccaGwSDKTest calls init with other addresses.
		SccaGwSDK.init("http://127.0.0.1:" + gateway.getAddress().getPort() + "/sign-gw");
	}

	/**
	 * Issuer and subject are the same name and the certificate is signed with its own key; the
	 * serial is the start time, so the current and expired certificates get different serials.
	 */
	private static X509Certificate certificate(long from, long to) throws Exception {
		X500Name name = new X500Name("CN=测试用户");
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(from),
				new Date(from), new Date(to), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
	}

	private static String sign(byte[] content, boolean attached) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), current));
		generator.addCertificate(new JcaX509CertificateHolder(current));
		return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(content), attached).getEncoded());
	}

	private static String base64(X509Certificate cert) throws Exception {
		return Base64.getEncoder().encodeToString(cert.getEncoded());
	}

	@Test
	public void certLoginChecksAttachedContentAgainstToSign() throws Exception {
		String signedData = sign("登录原文".getBytes(StandardCharsets.UTF_8), true);
		assertTrue(SccaGwSDK.certLogin("p", "登录原文", signedData, "1").contains(TRUE));
		assertTrue(SccaGwSDK.certLogin("p", "其他原文", signedData, "2").contains(FALSE));
	}

	@Test
	public void validateSignaturePkcs7VerifiesDetachedSignatureAndEchoesOpType() throws Exception {
		String reply = SccaGwSDK.validateSignaturePkcs7("p", "原文", sign("原文".getBytes(StandardCharsets.UTF_8), false), "系统登陆", "3");
		assertTrue(reply.contains(TRUE));
		assertTrue(reply.contains("<opType>系统登陆</opType>"));
	}

	@Test
	public void validateFileSignaturePkcs7VerifiesTheUploadedBytes() throws Exception {
		// The signature covers the raw file bytes, so GBK only has to match between signing and
		// the file.
		byte[] content = "文件内容".getBytes("GBK");
		String signedData = sign(content, false);
		File file = folder.newFile("问题.txt");
		Files.write(file.toPath(), content);
		assertTrue(SccaGwSDK.validateFileSignaturePkcs7("p", file.getPath(), signedData, "op", "4").contains(TRUE));
		// The file is overwritten with other bytes but the old signature is kept, so verification
		// must now fail.
		Files.write(file.toPath(), "其他内容".getBytes("GBK"));
		assertTrue(SccaGwSDK.validateFileSignaturePkcs7("p", file.getPath(), signedData, "op", "5").contains(FALSE));
	}

	@Test
	public void parseCertBase64GivesSubjectAndNeedsTheCertificate() throws Exception {
		assertTrue(SccaGwSDK.parseCertBase64(base64(current)).contains("<subject>CN=测试用户</subject>"));
		// An empty certBase64 has zero size and is rejected as missing; the reqId is -1 because
		// this call sends none.
		assertEquals("missing field certBase64", SccaGwSDKTest.errorMsg(SccaGwSDK.parseCertBase64(""), "-1"));
	}

	@Test
	public void validateCertBase64ChecksTheValidityPeriod() throws Exception {
		assertTrue(SccaGwSDK.validateCertBase64(base64(current)).contains(TRUE));
		// Valid from two days ago to one day ago, so checkValidity reports it as expired.
		X509Certificate expired = certificate(System.currentTimeMillis() - 2 * DAY, System.currentTimeMillis() - DAY);
		assertEquals("certificate expired", SccaGwSDKTest.errorMsg(SccaGwSDK.validateCertBase64(base64(expired)), "-1"));
	}
}
