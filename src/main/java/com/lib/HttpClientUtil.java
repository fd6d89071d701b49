/*
 * Hands out a fresh Apache HttpClient on every call; no client instance is cached or shared
 * between callers.
 */
package com.lib;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpClientUtil {

	/**
	 * 每次请求一个新的客户端, 调用者用完后关闭其连接管理器
	 */
	public static HttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}
}
