/*
 * Sends form-encoded POSTs and plain GETs through one lazily built, shared Apache HttpClient and
 * returns response bodies as byte arrays, or null on failure. fetchDataFromServer and
 * postStatistics append device and app fields to the caller's query, encrypt the whole string into
 * one form field "m", and call requestByHttpPost up to twice with a pause between attempts. Every
 * request goes through executeRequest, which in online mode rewrites the URL to the proxy host and
 * sends the original host in X-Online-Host. The static client is shared by all threads:
 * getHttpClient is synchronized, and after an exception executeRequest shuts it down and clears it
 * so the next call builds a new one.
 */
package com.dorvarex.escore.sdk.net;

import android.content.Context;
import android.os.SystemClock;

import com.dorvarex.escore.config.ConfigManager;
import com.dorvarex.escore.sdk.util.DeviceInfo;
import com.dorvarex.escore.sdk.util.Encryptor;
import com.dorvarex.escore.sdk.util.Logger;
import com.dorvarex.escore.sdk.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * HTTP帮助工具类，提供HTTP请求接口
 */
public class HttpHelper {
	/**
	 * Shared by every request; null until getHttpClient first runs, and set back to null by
	 * executeRequest after an exception or by finalize.
	 */
	private static HttpClient client = null;
	private static String charset = HTTP.UTF_8;
	
	/**
	 * Posts params with an 8 s connect and 9 s read timeout. It returns the body on 200 and an
	 * empty array on a 200 without an entity. It returns null on any other status, on a null
	 * result from executeRequest, or on an exception.
	 */
	private static byte[] requestByHttpPost(HttpPost httpPost, List<NameValuePair> params)
	{
		byte[] response = null;	
		int timeoutConnection = 8 * 1000;
		int timeoutSocket = 9 * 1000;
		
		try {
			// The timeouts are written into the shared client's parameters, so they stay in effect
			// for later requests until another method sets its own values.
			HttpClient client = getHttpClient();
			client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
											timeoutConnection);
			client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
									timeoutSocket);
			
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			// A null GET and isGet false select the POST branch of executeRequest.
			HttpResponse httpResponse = executeRequest(client, null, httpPost, false);
			
			// executeRequest also passes 206 through, but only 200 is accepted here, so a 206
			// yields null.
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				
				if (entity != null) {
					response = EntityUtils.toByteArray(entity);
					// Consumes the entity fully so its pooled connection can be reused.
					entity.consumeContent();
				} else {
					// Returning an empty array rather than null makes the retry loops treat a
					// body-less 200 as success.
					response = new byte[0];
				}
			}
		}
		catch (Exception e)
		{
			Logger.error("[ERR]",
					"requestByHttpPostT: " + e.fillInStackTrace());
		}
		
		return response;
	}
	
	/**
	 * 使用HttpGet方式，查询资源的接口
	 * @param httpGet see {@link HttpGet}
	 * @return 返回服务器响应数据，或为null（如果请求服务器失败）
	 */
	public static byte[] queryResourceByHttp(HttpGet httpGet)
	{
		byte[] response = null;	
		// These GET timeouts are shorter, 5 s and 6 s. Unlike the POST path, a 200 without an
		// entity returns null.
		int timeoutConnection = 5 * 1000;
		int timeoutSocket = 6 * 1000;
		
		try {
			HttpClient client = getHttpClient();
			client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
											timeoutConnection);
			client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
									timeoutSocket);
			
			HttpResponse httpResponse = executeRequest(client, httpGet, null, true);
			
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				
				if (entity != null) {
					response = EntityUtils.toByteArray(entity);
					entity.consumeContent();
				}
			}
		}
		catch (Exception e)
		{
			Logger.error("[ERR]",
					"querryResByHttpT: " + e.fillInStackTrace());
		}
		
		return response;
	}
	
	/**
	 * Built once with a 2.5 s wait for a pooled connection. Only the "http" scheme on port 80 is
	 * registered, so a URL with another scheme fails in execute and is logged by executeRequest.
	 */
	private static synchronized HttpClient getHttpClient()
	{
		if (null == client)
		{
			// 创建 HttpParams 以用来设置 HTTP 参数
	        HttpParams httpParams = new BasicHttpParams();

	        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1); //设置http版本
	        HttpProtocolParams.setContentCharset(httpParams, charset);
	        HttpProtocolParams.setUseExpectContinue(httpParams, true); //启用 Expect: 100-continue
            
	        HttpClientParams.setRedirecting(httpParams, true);

	        // 创建并初始化连接管理器
	        ConnManagerParams.setTimeout(httpParams, 2500);
	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        schemeRegistry.register(new Scheme("http", PlainSocketFactory
	                .getSocketFactory(), 80));
	        // The thread-safe manager lets concurrent callers share the single client.
	        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
	                httpParams, schemeRegistry);

	        // 使用线程安全的连接管理来创建 HttpClient
	        client = new DefaultHttpClient(manager, httpParams);
		}
			
		return client;
	}
	
	/**
	 * 网络链接POST抓取的主方法
	 * 
	 * @param context 应用上下文
	 * @param urlPath 链接地址
	 * @param para 请求参数
	 * @return 服务器返回的数据
	 */
	public static byte[] fetchDataFromServer(Context context, String urlPath, String para)
	{
		byte[] content = null;
		
		try
		{
            // Example: para "a=1" becomes
            // "a=1&yjf_version=androidV3.1.6&appId=…&channel=…&aik=…&aid=…&imsi=…". getAppId is
            // sent twice, under appId and aid.
            String query = para + "&yjf_version=" + "androidV3.1.6" + "&appId=" + DeviceInfo.getAppId(context) 
            		+ "&channel=" + DeviceInfo.getChannel(context) + "&aik=" + DeviceInfo.getAik(context) 
            		+ "&aid=" + DeviceInfo.getAppId(context) + "&imsi=" + DeviceInfo.getImsi(context);
            
            final List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            // Only this one encrypted pair is sent; the capacity of 2 is just a hint.
            params.add(new BasicNameValuePair("m", Encryptor.encrypt(query)));
            Logger.info("[system.out]", "code:: " + params.get(0).getValue());

			// Two failures trace as follows: attempt 1 returns null, sleeps 3 s and sets rCount to
			// 1. Attempt 2 returns null, sleeps again and sets it to 0, and the loop exits with
			// null. The call can therefore block about 6 s plus the request timeouts.
			int rCount = 2;
            
            do
            {
            	// 每次尝试新建请求：代理模式下 executeRequest 会改写请求的地址
            	HttpPost httpRequest = new HttpPost(urlPath);
            	// The same params list is reused, and requestByHttpPost builds a new form entity
            	// from it on each attempt.
            	content = requestByHttpPost(httpRequest, params);
            	
            	if (null != content)
				{
            		// Only used for logging; the raw bytes are what the caller receives.
            		final String reply = Util.Bytes2Json(content);
            		Logger.info("[system.out]", "json:: " + reply);
            		Logger.info("[system.out]", "--------------------------------------------- ");
            		
            		break;
				}
            	
            	SystemClock.sleep(3000);
            	rCount--;
            } while(rCount > 0 );

		}
		catch(Exception e)
		{
			Logger.error("[ERR]", "dataFromServerT:  " + e.fillInStackTrace());
		}

		// Null when both attempts fail or when building or encrypting the query throws.
		return content;
	}
	
	/**
	 * 网络链接POST提交统计数据的方法
	 * 
	 * @param context 应用上下文
	 * @param urlPath 链接地址
	 * @param para 请求参数
	 * @return 服务器返回的数据
	 */
	public static byte[] postStatistics(Context context, String urlPath, String para)
	{
		byte[] content = null;
		
		try
		{	
            // Builds the same fields and encryption as fetchDataFromServer; only the log tags
            // differ.
            String query = para + "&yjf_version=" + "androidV3.1.6" + "&appId=" + DeviceInfo.getAppId(context) 
            		+ "&channel=" + DeviceInfo.getChannel(context) + "&aik=" + DeviceInfo.getAik(context) 
            		+ "&aid=" + DeviceInfo.getAppId(context) + "&imsi=" + DeviceInfo.getImsi(context);

            final List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("m", Encryptor.encrypt(query)));
            Logger.info("[system.out]", "code2: " + params.get(0).getValue());
            
            // Same two-attempt, 3 s pause loop as fetchDataFromServer.
            int rCount = 2;
            
            do {
            	HttpPost httpRequest = new HttpPost(urlPath);
            	content = requestByHttpPost(httpRequest, params);
            	
            	if (null != content)
				{
            		final String reply = Util.Bytes2Json(content);
        			Logger.info("[system.out]", "json2: " + reply);
            		Logger.info("[system.out]", "---------------------------------------------");
            		
            		break;
				}
            	
            	SystemClock.sleep(3000);
            	rCount--;
            } while(rCount > 0 );
		}
		catch(Exception e)
		{
			Logger.error("[ERR]", "statisticsFromServerT: " + e.fillInStackTrace());
		}

		return content;
	}
	
    private static String extractHost(String urlStr) {
        if (urlStr == null || urlStr.equals("")) {
            return null;
        }

        // Strip out the http://
        urlStr = urlStr.replaceFirst("http://", "");
        if (urlStr.indexOf("/") < 0) urlStr += "/"; // 没有路径时按根路径处理

        // <host:port>/...
        String hostPort = urlStr.substring(0, urlStr.indexOf("/"));
        return hostPort;
    }

    // 将地址的主机部分替换为代理地址（ConfigManager 的 escore.proxy，默认 10.0.0.172），保留路径
    private static String rewriteToProxyHost(String urlStr) {
        if (urlStr == null || urlStr.equals("")) {
            return null;
        }

        urlStr = urlStr.replaceFirst("http://", "");
        if (urlStr.indexOf("/") < 0) urlStr += "/"; // 没有路径时按根路径处理

        return "http://" + ConfigManager.getInstance().getProxy() + urlStr.substring(urlStr.indexOf("/"), urlStr.length());
    }

	/**
	 * 执行HTTP请求
	 * 
	 * @param httpClient see {@link HttpClient}
	 * @param httpGet see {@link HttpGet}
	 * @param httpPost see {@link HttpPost}
	 * @param isGet 是否为GET请求
	 * @return 服务器请求响应
	 */
    private static HttpResponse executeRequest(HttpClient httpClient,
            HttpGet httpGet, HttpPost httpPost, boolean isGet) {
    	// A response is returned only for 200 or 206. Any other status has its body read and
    	// discarded so the connection is released, and the method returns null.
    	HttpResponse response = null;
    	
        try
        {
            // 经代理访问时改写地址，并通过 X-Online-Host 传递原主机
            if (ConfigManager.getInstance().isOnline())
            {
                String url = null;
                
                if(isGet) {
                    // toURL throws for a non-absolute URI, and the outer catch turns that into a
                    // null result.
                    url = httpGet.getURI().toURL().toString();
                }
                else {
                    url = httpPost.getURI().toURL().toString();
                }
                
                String proxyUrl = rewriteToProxyHost(url);
                String onlineHost = extractHost(url);

                if(isGet) {
                    // The caller's request object keeps the proxy URL and header after this call.
                    httpGet.setURI(URI.create(proxyUrl));
                    httpGet.setHeader("X-Online-Host", onlineHost);
                }
                else {
                    httpPost.setURI(URI.create(proxyUrl));
                    httpPost.setHeader("X-Online-Host", onlineHost);
                }
            }
            
            if (isGet) {
                response = httpClient.execute(httpGet);
            }
            else {
                response = httpClient.execute(httpPost);
            }
            
            StatusLine statusLine = response.getStatusLine();

            if (statusLine.getStatusCode() == HttpStatus.SC_OK || statusLine.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT)
            {
                return response;
            }
            else
            {
                try
                {
                    // Draining the error body frees the pooled connection for the next request.
                    EntityUtils.toByteArray(response.getEntity());
                }
                catch (Exception e) 
                {
                    Logger.error("[ERR]", "excuteHttpRequestOne: ", e.fillInStackTrace());
                }
            }
        }
        catch (Exception e)
        {
            Logger.error("[ERR]", "excuteHttpRequestTwo: ", e.fillInStackTrace());
            // Shuts down the shared manager and clears the field; getHttpClient builds a fresh
            // client on its next call.
            if (null != client && null != client.getConnectionManager()) {
            	client.getConnectionManager().shutdown();
            	client = null;
            }
        }
        
        return null;
    }

    /**
     * Clears the static client when any instance is finalized, shutting down its connection
     * manager as executeRequest does on error.
     */
    @Override
    public void finalize() {
        if (null != client && null != client.getConnectionManager()) {
            client.getConnectionManager().shutdown();
            client = null;
        }
    }
}
