package cn.com.torromex.signgw.api.utils;

/**
 * Builds the error XML that SccaGwSDK returns to its callers, in the shape of the gateway's replies.
 */
public class MessageUtils {
	/**
	 * @param msg 错误信息, may be null
	 * @param reqId 请求ID
	 * @return XML字符串
	 */
	public static String getErrorMsg(String msg, String reqId)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><reqId>"+escape(reqId)
				+"</reqId><result>false</result><errorMsg>"+escape(msg)+"</errorMsg></response>";
	}

	private static String escape(String text)
	{
		return text==null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
