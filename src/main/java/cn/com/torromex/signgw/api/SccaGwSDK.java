/*
 * Sends signature-check, file-signature-check and certificate requests to a remote gateway as
 * multipart HTTP POSTs, and returns the gateway's reply body as a string. init stores a base URL
 * in a static field that every public method reads. Each public call first checks that this URL is
 * set, builds a map of form fields, appends its own path to the base URL, and passes the map to
 * postStringData. Public callers turn a missing URL, the "NO_DATA" marker or any exception into an
 * error string from MessageUtils, so they return a string instead of throwing.
 */
package cn.com.torromex.signgw.api;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import cn.com.torromex.signgw.api.utils.MessageUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SccaGwSDK {
	/**
	 * Null and the empty string both mean "not initialized" to checkUrlIsNull, and this empty
	 * default keeps every call in that state until init runs.
	 */
	private static String baseUrl="";
	
	/**
	 * Content type attached to every text field part, so each field's value is labelled and
	 * encoded as UTF-8.
	 */
	private static final ContentType TEXT_XML = ContentType.create("text/xml", Consts.UTF_8);
	/** Shared by all calls, so they reuse its pooled connections instead of each leaving a client open. */
	private static final CloseableHttpClient client = HttpClients.createDefault();
	public static void init(String url) 
	{
		baseUrl=url;
	}
	/**
	 * Returns true for null or "" only; a blank string such as " " counts as set.
	 */
	private static boolean checkUrlIsNull()
	{
		if (baseUrl==null || "".equals(baseUrl))
			return true;
		else
			return false;
	}
	/**
	 * 登陆验证
	 * @param projectId 项目ID
	 * @param toSign 原文
	 * @param signedData PKCS#7格式签名数据
	 * @param reqId 请求ID
	 * @return XML字符串
	 */
	public static String certLogin(String projectId,String toSign,String signedData,String reqId)
	{
		try
		{
			if (checkUrlIsNull())
				return MessageUtils.getErrorMsg("请先调用init方法初始化URL", reqId);
			// The field names become the multipart part names the gateway reads; every signature
			// call sends version "1".
			Map<String, String> paramMap=new HashMap<String, String>();
			paramMap.put("projectId", projectId);
			paramMap.put("toSign", toSign);
			paramMap.put("signedData", signedData);
			paramMap.put("reqId", reqId);
			paramMap.put("version", "1");
			String requestUrl=baseUrl+"/"+"api/signature/certLogin";
			String result=postStringData(paramMap,null, requestUrl);
			// "NO_DATA" is the marker postStringData returns when the response has no entity. A
			// body whose text is exactly "NO_DATA" is also turned into the error message.
			if (!"NO_DATA".equals(result))
				return result;
			else
				return MessageUtils.getErrorMsg("没有返回任何数据,请检查", reqId);
		}
		catch (Exception ex)
		{
			// Any failure, including connection errors and a missing upload file, ends here. The
			// exception message is wrapped with the caller's reqId.
			return MessageUtils.getErrorMsg(ex.getMessage(), reqId);
		}
	}
	
	/**
	 * PKCS7格式签名校验
	 * @param projectId 项目ID
	 * @param toSign 原文
	 * @param signedData PKCS#7格式签名数据
	 * @param opType 操作类型(自定义)
	 * @param reqId  请求ID
	 * @return XML字符串
	 */
	public static String validateSignaturePkcs7(String projectId,String toSign,String signedData,String opType,String reqId)
	{
		try
		{
			if (checkUrlIsNull())
				return MessageUtils.getErrorMsg("请先调用init方法初始化URL", reqId);
			Map<String, String> paramMap=new HashMap<String, String>();
			paramMap.put("projectId", projectId);
			paramMap.put("toSign", toSign);
			paramMap.put("signedData", signedData);
			paramMap.put("opType", opType);
			paramMap.put("reqId", reqId);
			paramMap.put("version", "1");
			String requestUrl=baseUrl+"/"+"api/signature/verifyPkcs7";
			String result=postStringData(paramMap,null, requestUrl);
			if (!"NO_DATA".equals(result))
				return result;
			else
				return MessageUtils.getErrorMsg("没有返回任何数据,请检查", reqId);
		}
		catch (Exception ex)
		{
			return MessageUtils.getErrorMsg(ex.getMessage(), reqId);
		}
	}
	
	/**
	 * 文件PKCS7格式签名校验
	 * @param projectId 项目ID
	 * @param file 文件路径
	 * @param signedData PKCS#7格式签名数据
	 * @param opType 操作类型
	 * @param reqId 请求ID
	 * @return XML字符串
	 */
	public static String validateFileSignaturePkcs7(String projectId,String file,String signedData,String opType,String reqId)
	{
		try
		{
			if (checkUrlIsNull())
				return MessageUtils.getErrorMsg("请先调用init方法初始化URL", reqId);
			// Unlike validateSignaturePkcs7, no toSign field is sent; the signed content travels
			// as the uploaded file instead.
			Map<String, String> paramMap=new HashMap<String, String>();
			paramMap.put("projectId", projectId);
			paramMap.put("signedData", signedData);
			paramMap.put("opType", opType);
			paramMap.put("reqId", reqId);
			paramMap.put("version", "1");
			Map<String, String> fileMap=new HashMap<String,String>();
			// The value is a local path, not file content. postStringData opens it under the part
			// name "uploadSignFile".
			fileMap.put("uploadSignFile", file);
			String requestUrl=baseUrl+"/"+"api/signature/verifyFilePkcs7";
			String result=postStringData(paramMap,fileMap, requestUrl);
			if (!"NO_DATA".equals(result))
				return result;
			else
				return MessageUtils.getErrorMsg("没有返回任何数据,请检查", reqId);
		}
		catch (Exception ex)
		{
			return MessageUtils.getErrorMsg(ex.getMessage(), reqId);
		}
	}
	

	/**
	 * 颁发证书详细解析
	 * @param certBase64 颁发证书
	 * @return XML字符串
	 */
	public static String parseCertBase64(String certBase64)
	{
		try
		{
			if (checkUrlIsNull())
				return MessageUtils.getErrorMsg("请先调用init方法初始化URL", "-1");
			Map<String, String> paramMap=new HashMap<String, String>();
			paramMap.put("certBase64", certBase64);
			String requestUrl=baseUrl+"/"+"api/cert/parseCert";
			String result=postStringData(paramMap,null, requestUrl);
			if (!"NO_DATA".equals(result))
				return result;
			else
				return MessageUtils.getErrorMsg("没有返回任何数据,请检查", "-1");
		}
		catch (Exception ex)
		{
			return MessageUtils.getErrorMsg(ex.getMessage(), "-1");
		}
	}
	
	/**
	 * 证书验证
	 * @param certBase64 颁发证书
	 * @return XML字符串
	 */
	public static String validateCertBase64(String certBase64)
	{
		try
		{
			if (checkUrlIsNull())
				return MessageUtils.getErrorMsg("请先调用init方法初始化URL", "-1");
			Map<String, String> paramMap=new HashMap<String, String>();
			paramMap.put("certBase64", certBase64);
			String requestUrl=baseUrl+"/"+"api/cert/validateCert";
			String result=postStringData(paramMap,null, requestUrl);
			if (!"NO_DATA".equals(result))
				return result;
			else
				return MessageUtils.getErrorMsg("没有返回任何数据,请检查", "-1");
		}
		catch (Exception ex)
		{
			return MessageUtils.getErrorMsg(ex.getMessage(), "-1");
		}
	}
	

	/**
	 * The response is closed by hand on both return paths, which is why the resource warning is
	 * silenced.
	 */
	@SuppressWarnings("resource")
	public static String postStringData(Map<String, String> paramMap, Map<String,String> fileMap,
			String requestUrl) throws Exception {
		// Throws instead of returning an error string; each public wrapper catches this.
		HttpPost httpPost = new HttpPost(requestUrl);

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		if (fileMap!=null) {
			for (Map.Entry<String, String> entry : fileMap.entrySet()) {
				// The part is built from the path only. The file is opened when the entity is
				// written during execute, so a missing file fails at send time, not here.
				multipartEntityBuilder.addBinaryBody(entry.getKey(), new File(entry.getValue()));
			}
		}
		if(paramMap !=null){
			for (Map.Entry<String, String> entry : paramMap.entrySet()) {
				// A null value in paramMap is passed straight to addTextBody; the public methods
				// put their arguments in unchecked.
				multipartEntityBuilder.addTextBody(entry.getKey(), entry.getValue(), TEXT_XML);
			}
		}
		multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
		// RFC6532 mode writes part headers as UTF-8, so non-ASCII field names and file names are
		// sent as they are.
		multipartEntityBuilder.setMode(HttpMultipartMode.RFC6532);

		HttpEntity reqEntity = multipartEntityBuilder.build();
		httpPost.setEntity(reqEntity);

		// Goes through the shared client. The response must be closed to hand its connection back
		// to the pool.
		CloseableHttpResponse response = client.execute(httpPost);
		HttpEntity resEntity = response.getEntity();
		if (resEntity != null) {
			String body;
			try {
				// The finally block closes the response even when reading or decoding the body
				// throws, and the exception still propagates.
				body= EntityUtils.toString(resEntity, "utf-8");
			} finally {
				response.close();
			}
			return body;
		}
		// Reached only when the response had no entity, so the caller receives the "NO_DATA"
		// marker.
		EntityUtils.consume(resEntity);
		response.close();
		return "NO_DATA";
	}
	
	/**
	 * Demo entry point: it points the client at a local gateway, runs one file signature check and
	 * prints the returned string.
	 */
	public static void main(String[] args) throws Exception
	{
		String url="http://127.0.0.1:9191/sign-gw";
		SccaGwSDK.init(url);
		// Sample PKCS#7 signature in Base64, passed unchanged as the signedData field.
		String signedData="MIIH0wYJKoZIhvcNAQcCoIIHxDCCB8ACAQExCzAJBgUrDgMCGgUAMIHqBgkqhkiG9w0BBwGggdwEgdnOysziDQoxLsbky/uyv8PFssm8r7K7zayyv8PFtcTWpNXVo6y/ycTcu+G05tTavNnDsLXEzsrM4g0KMi6yybyvyv2+3b340NDWxtaksru+37eowsnQp9Lmo6yyu8jPv8mhow0KMy5PQ1LKtrHw0KfCyrXNo6y05tTazvOy7qOs0OjSqtDeuMSjrLTm1Nq088G/se21pc6su6Show0KNC6yydPDyajD6Lz+1sbWpKGjDQo1LrfWsr/DxbfW0NDV/rWlzru6zby2sfC9qMGi1qTV1cS/wry/4qGjoIIElzCCBJMwggP8oAMCAQICFHTWKoIef9IK5YhKTUpvYlfFiQsAMA0GCSqGSIb3DQEBBQUAMIIBYjENMAsGA1UEBh4EAEMATjErMCkGA1UECh4iVttd3XcBZXBbV4vBTmaLpIvBe6F0Bk4tX8NnCZZQUWxT+DEvMC0GA1UECx4mAEMAaABpAG4AYQAgAFQAcgB1AHMAdAAgAE4AZQB0AHcAbwByAGsxdzB1BgNVBAsebgBUAGUAcgBtAHMAIABvAGYAIAB1AHMAZQAgAGEAdAAgAGgAdAB0AHAAcwA6AC8ALwB3AHcAdwAuAGkAdAByAHUAcwAuAGMAbwBtAC4AYwBuAC8AYwB0AG4AcgBwAGEAIAAoAGMAKQAyADAAMAA4MV8wXQYDVQQLHlYAQwBsAGEAcwBzACAAMgAgAEUAbgB0AGUAcgBwAHIAaQBzAGUAIABJAG4AZABpAHYAaQBkAHUAYQBsACAAUwB1AGIAcwBjAHIAaQBiAGUAcgAgAEMAQTEZMBcGA1UEAx4QAFMAQwBFAEcAQgAgAEMAQTAeFw0xNjA2MTYwMDAwMDBaFw0xNzA2MTUyMzU5NTlaMIIBFzE8MDoGA1UECgwz5Zub5bed55yB5pWw5a2X6K+B5Lmm6K6k6K+B566h55CG5Lit5b+D5pyJ6ZmQ5YWs5Y+4MREwDwYDVQQLDAhTQ0VHQl9DQTEjMCEGCSqGSIb3DQEJARYUc2VydmljZUBzaWNjYS5jb20uY24xGzAZBgNVBAsMEklEMzpPcmdhbml6YXRpb25hbDEPMA0GA1UECwwGTk8uMzoxMSAwHgYDVQQLDBdOTy4xOjMxNTEwNDAyMTIzNDU2NzI1UTEbMBkGA1UEBAwSMzE1MTA0MDIxMjM0NTY3MjVRMTIwMAYDVQQDDCnmlIDmnp3oirHpobnnm67kvIHkuJoyNe+8iOa1i+ivleivgeS5pu+8iTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAwetErKr0aimWHnl1CWbaXdVeTSPhGDGuCh1QrWTZ9GoiCCxAbphiqHoFVGhK6CU5ajlWk819uf6EfeD2dyOCFDgkwAB001yWNpLAZ+tKkUlbuxIYOheAWlto/aSkMAXdLT+g4haFRIZkynvZpC+tKyBtN3KVdbr/+2MahxSzAnMCAwEAAaOBjDCBiTAJBgNVHRMEAjAAMAsGA1UdDwQEAwIGwDBvBgNVHR8EaDBmMGSgYqBghl5odHRwOi8vaWNhLXB1YmxpYy5pdHJ1cy5jb20uY24vY2dpLWJpbi9pdHJ1c2NybC5kbz9DQT1CQjQzOUUyRjkxQTk2Njc1OTlCMUVEMzQ5NDZCMDQ4MjREMzYxRTAzMA0GCSqGSIb3DQEBBQUAA4GBAHn2D+L8BP/UVKzHU8PU4HdR5Iw5r4BdpAyFscBgZ3LiyYwfzDWoaYVTzmf3Ch2ECOQeunqoxh6vugu5vCtd1S9b40KKH5x1iRPbRt6q5C1QVtQVbm1/wuWHOmFpr6nQXCQfT8FBsKu28YE+B4MtFb+Q9vOBZ/GMsjOF4Zm4TJYdMYICJDCCAiACAQEwggF8MIIBYjENMAsGA1UEBh4EAEMATjErMCkGA1UECh4iVttd3XcBZXBbV4vBTmaLpIvBe6F0Bk4tX8NnCZZQUWxT+DEvMC0GA1UECx4mAEMAaABpAG4AYQAgAFQAcgB1AHMAdAAgAE4AZQB0AHcAbwByAGsxdzB1BgNVBAsebgBUAGUAcgBtAHMAIABvAGYAIAB1AHMAZQAgAGEAdAAgAGgAdAB0AHAAcwA6AC8ALwB3AHcAdwAuAGkAdAByAHUAcwAuAGMAbwBtAC4AYwBuAC8AYwB0AG4AcgBwAGEAIAAoAGMAKQAyADAAMAA4MV8wXQYDVQQLHlYAQwBsAGEAcwBzACAAMgAgAEUAbgB0AGUAcgBwAHIAaQBzAGUAIABJAG4AZABpAHYAaQBkAHUAYQBsACAAUwB1AGIAcwBjAHIAaQBiAGUAcgAgAEMAQTEZMBcGA1UEAx4QAFMAQwBFAEcAQgAgAEMAQQIUdNYqgh5/0grliEpNSm9iV8WJCwAwCQYFKw4DAhoFADANBgkqhkiG9w0BAQEFAASBgEUbyBIJtpRFcKq5v6uaXzSE3NvkxDFIziBtUwQwGSFYouhV9tNjVjaQk4G8Oi+bPoJsrHdbx1Ks+8JCWebvnSJ62/a6LCbncPDaus+cgj/T4RhyK0pLmdOnXJd9GN4e9Y9meseP8xmqXwvbLjeWFRrTFwsWnDjLW14ZjUTLw8l5";
		
		
		// The second argument is a local file path that must exist when the request is sent.
		// Otherwise the returned string is the wrapped exception message.
		String result=SccaGwSDK.validateFileSignaturePkcs7("test", "C:\\Users\\demo\\Desktop\\问题.txt", signedData, "系统登陆", "765432");
		System.out.println(result);
	}
}
