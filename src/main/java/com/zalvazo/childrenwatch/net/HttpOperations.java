/*
 * Sends the app's HTTP requests: a commons-httpclient GET and a multipart POST that each try up to
 * three times, plus plain HttpURLConnection helpers that fetch text, open a connection or post a
 * string. Both retrying calls build a new client and method on every attempt, add a User-Agent
 * that is built once and kept in a static field, and release the connection after each attempt.
 * Failures come back as ServerResultInfo objects carrying the 50xx codes below. Most of them are
 * also posted to the application's globalHandler, so a listener sees the error while the caller
 * gets the same object back.
 */
package com.zalvazo.childrenwatch.net;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HttpOperations {
	/**
	 * App-level error codes placed in ServerResultInfo when a request fails; they are separate
	 * from the HTTP status codes.
	 */
	public static final int HTTP_SERVER_ERR = 5000;
	public static final int HTTP_TIMEOUT_ERR = 5010;
	public static final int HTTP_NO_DATAS_ERR = 5011;
	public static final int HTTP_ENCRYTED_ERR = 5012;
	public static final int HTTP_ENCRYT_EXCEPTION_ERR = 5013;
	public static final int HTTP_NETWORK_UNAVAILABLE_ERR = 5014;

	/**
	 * Attempt limit shared by http_get and _post: after an I/O failure, attempts 1 and 2 sleep one
	 * second and loop again, and the third gives up.
	 */
	private static final int RETRY_TIME = 3;
	/**
	 * Shared by all calls: getCookie fills it from AppConfig's "cookie" entry, and cleanCookie
	 * resets it so the next getCookie reads the config again.
	 */
	private static String appCookie;
	private static String appUserAgent;

	/**
	 * Both timeouts are in milliseconds, so a stalled connect or read can wait up to one minute on
	 * each attempt.
	 */
	private static final int TIMEOUT_CONNECTION = 60000;
	private static final int TIMEOUT_SOCKET = 60000;

	public static void cleanCookie() {
		appCookie = "";
	}

	private static String getCookie(Context context) {
		if (appCookie == null || appCookie == "") {
			appCookie = AppConfig.getInstance(context).getConfig("cookie");
		}
		return appCookie;
	}

	/**
	 * Built on the first call, then reused for the life of the process: a fixed name,
	 * versionName_versionCode, Android, the OS release, model[manufacturer] and the device id,
	 * joined by slashes.
	 */
	private static String getUserAgent(AppApplication appContext) {
		if (appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("Acme.Co");
			ua.append('/' + appContext.getPackageInfo().versionName + '_'
					+ appContext.getPackageInfo().versionCode);// App版本
			ua.append("/Android");// 手机系统平台
			ua.append("/" + Build.VERSION.RELEASE);// 手机系统版本
			ua.append("/" + Build.MODEL + "[" + Build.MANUFACTURER + "]");// 手机型号
			ua.append("/" + appContext.getDeviceUniqueId());// 客户端唯一标识
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}

	/**
	 * A new client is made for every attempt, so no connection state carries over between
	 * attempts. The library retry handler set here is separate from the retry loops in the
	 * callers.
	 */
	private static HttpClient getHttpClient() {
		HttpClient httpClient = new HttpClient();

		httpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		// 设置 HttpClient 接收 Cookie,用与浏览器一样的策略
		// 设置 默认的超时重试处理策略
		httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		// 设置 连接超时时间
		httpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(TIMEOUT_CONNECTION);
		// 设置 读数据超时时间
		httpClient.getHttpConnectionManager().getParams()
				.setSoTimeout(TIMEOUT_SOCKET);
		// 设置 字符集
		httpClient.getParams().setContentCharset("UTF-8");
		return httpClient;
	}

	/**
	 * The method argument goes into a custom Action header and is not used as the HTTP verb; the
	 * Host, Cookie and User-Agent headers are the same for GET and POST.
	 */
	private static GetMethod getHttpGet(String url, String method,
			String cookie, String userAgent) {
		GetMethod httpGet = new GetMethod(url);
		// 设置 请求超时时间
		httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpGet.setRequestHeader("Host", "www.acme.example");
		httpGet.setRequestHeader("Connection", "Keep-Alive");
		httpGet.setRequestHeader("Cookie", cookie);
		httpGet.setRequestHeader("User-Agent", userAgent);
		httpGet.setRequestHeader("Action", method);
		return httpGet;
	}

	private static PostMethod getHttpPost(String url, String method,
			String cookie, String userAgent) {
		PostMethod httpPost = new PostMethod(url);
		// 设置 请求超时时间
		httpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpPost.setRequestHeader("Host", "www.acme.example");
		httpPost.setRequestHeader("Connection", "Keep-Alive");
		httpPost.setRequestHeader("Cookie", cookie);
		httpPost.setRequestHeader("User-Agent", userAgent);
		httpPost.setRequestHeader("Action", method);
		return httpPost;
	}

	public static String _MakeURL(String p_url, Map<String, Object> params) {
		StringBuilder url = new StringBuilder(p_url);
		if (url.indexOf("?") < 0)
			url.append('?');

		for (String name : params.keySet()) {
			url.append('&');
			url.append(name);
			url.append('=');
			url.append(String.valueOf(params.get(name)));
		}

		return url.toString().replace("?&", "?");
	}

	/**
	 * Returns the body String on a 200, or a ServerResultInfo in every other case, so callers must
	 * check which type they got.
	 */
	public static Object http_get(AppApplication appContext, String url,
			String method) {
		String userAgent = getUserAgent(appContext);
		String cookie = "";
		String responseBody = "";

		HttpClient httpClient = null;
		GetMethod httpGet = null;

		int time = 0;
		String errorStr = "";
		do {
			try {
				httpClient = getHttpClient();
				httpGet = getHttpGet(url, method, cookie, userAgent);
				Log.i("Acme_Children_Watch", "Http Get --- url : " + url);
				int statusCode = httpClient.executeMethod(httpGet);
				// A non-200 status is not retried; it is posted to globalHandler and returned at
				// once.
				if (statusCode != HttpStatus.SC_OK) {
					Log.i("Acme_Children_Watch",
							" Http Get --- Res : " + statusCode);
					Object s = new ServerResultInfo(HTTP_SERVER_ERR,
							"Http Get Error: " + statusCode);
					Message mes = Message.obtain();
					mes.obj = s;
					appContext.globalHandler.sendMessage(mes);
					return s;
				}
				responseBody = httpGet.getResponseBodyAsString();
				break;
			} catch (HttpException e) {
				time++;
				errorStr = e.getMessage();
				// Example: attempts 1 and 2 that throw sleep and continue. A third failure leaves
				// time at 3, which ends the loop with an empty body.
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
					continue;
				}
				e.printStackTrace();
			} catch (IOException e) {
				time++;
				errorStr = e.getMessage();
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
					continue;
				}
				e.printStackTrace();
			} finally {
				// Runs on every exit from the try, including the early return and each continue.
				httpGet.releaseConnection();
			}
		} while (time < RETRY_TIME);

		Log.i("Acme_Children_Watch", "url: " + url
				+ "  Http Get --- ResponseBody : " + responseBody);

		Object result = responseBody;
		// time reaches RETRY_TIME only when all three attempts threw, so that case is reported as
		// a timeout with the last exception message.
		if (time == RETRY_TIME && StringUtils.isEmpty(responseBody)) {
			Object s = new ServerResultInfo(HTTP_TIMEOUT_ERR, errorStr);
			Message mes = Message.obtain();
			mes.obj = s;
			appContext.globalHandler.sendMessage(mes);
			result = s;
		} else if (StringUtils.isEmpty(responseBody)) {

			// Reached for a 200 whose body is empty.
			Object s = new ServerResultInfo(HTTP_NO_DATAS_ERR, "No Datas...");
			Message mes = Message.obtain();
			mes.obj = s;

			result = s;
		}
		return result;
	}

	/**
	 * Sends params as UTF-8 string parts and files as file parts in a single multipart body. The
	 * device id is added to the URL as tk. With ourServer false, the raw body string is returned;
	 * otherwise parse and the path decide which ServerResultInfo parser runs.
	 */
	public static Object _post(AppApplication appContext, String url,
			String method, Map<String, Object> params,
			Map<String, File> files, boolean ourServer, boolean parse) {
		// The parser choice below compares against this URL as it was before tk was added.
		String orignalUrl = url;
		String cookie = "";
		String userAgent = getUserAgent(appContext);

		String responseBody = "";
		HttpClient httpClient = null;
		PostMethod httpPost = null;

		Map<String, Object> urlParams = new HashMap<String, Object>();
		urlParams.put("tk", appContext.getDeviceUniqueId());

		String requestUrl = null;

		int i = 0;
		// The array holds exactly one slot per entry; i fills it with params first, then with
		// files.
		int length = (params == null ? 0 : params.size())
				+ (files == null ? 0 : files.size());
		Part[] parts = new Part[length];

		requestUrl = _MakeURL(url, urlParams);

		if (params != null) {
			for (String name : params.keySet()) {
				parts[i++] = new StringPart(name, String.valueOf(params
						.get(name)), "UTF-8");
			}
		}
		if (files != null) {
			for (String file : files.keySet()) {

				try {
					parts[i++] = new FilePart(file, files.get(file));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					// A missing file stops the call before any network traffic, and globalHandler
					// is not notified.
					return new ServerResultInfo(HTTP_NO_DATAS_ERR, e.getMessage());
				}
			}
		}

		int time = 0;
		do {
			try {
				httpClient = getHttpClient();
				httpPost = getHttpPost(requestUrl, method, cookie, userAgent);
				// The same parts array builds a new request entity on each attempt.
				httpPost.setRequestEntity(new MultipartRequestEntity(parts,
						httpPost.getParams()));

				int statusCode = httpClient.executeMethod(httpPost);
				Log.i("Acme_Children_Watch", "Http Get --- Res : "
						+ requestUrl + "  statusCode:" + statusCode);
				// Unlike the GET path, the error text here comes from the app's string resources.
				if (statusCode != HttpStatus.SC_OK) {
					Object s = new ServerResultInfo(HTTP_SERVER_ERR,
							appContext.getResources().getString(
									R.string.http_server_err));
					Message mes = Message.obtain();
					mes.obj = s;
					appContext.globalHandler.sendMessage(mes);
					return s;
				} else {
					responseBody = httpPost.getResponseBodyAsString();
					break;
				}
			} catch (HttpException e) {
				Log.i("Acme_Children_Watch", "HttpException Exception: "
						+ e.getMessage());
				String msg = e.getMessage();

				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
					continue;
				}

				e.printStackTrace();
			} catch (IOException e) {
				Log.i("Acme_Children_Watch", " IOException Exception: "
						+ e.getLocalizedMessage());
				String msg = e.getMessage();

				time++;
				if (time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
					continue;
				}

				e.printStackTrace();
			} finally {
				if (httpPost != null)
					httpPost.releaseConnection();
			}
		} while (time < RETRY_TIME);

		Log.i("Acme_Children_Watch", "Http Post --- ResponseBody : "
				+ responseBody + "    RETRY_TIME: " + time);

		ServerResultInfo resultInfo = null;
		String errorStr;
		Object result = responseBody;
		// After three failed attempts, any nonzero getNetworkType result is reported as a timeout,
		// and 0 is reported as network unavailable.
		if (time == RETRY_TIME && (StringUtils.isEmpty(responseBody))) {
			if(AppUtils.getNetworkType(appContext) != 0 ) {
				errorStr = appContext.getResources().getString(R.string.http_timeout_err);
				resultInfo = new ServerResultInfo(HTTP_TIMEOUT_ERR, errorStr);
			} else {
				errorStr = appContext.getResources().getString(
						R.string.http_network_unavailable);
				resultInfo = new ServerResultInfo(HTTP_NETWORK_UNAVAILABLE_ERR,
						errorStr);
			}
			Message mes = Message.obtain();
			mes.obj = resultInfo;
			appContext.globalHandler.sendMessage(mes);
			result = resultInfo;
		} else if (StringUtils.isEmpty(responseBody)) {
			errorStr = appContext.getResources().getString(R.string.http_no_datas_err);
			result = new ServerResultInfo(HTTP_NO_DATAS_ERR, errorStr);
			Message mes = Message.obtain();
			mes.obj = result;
		} else {
			// Decoding: parse true uses the encrypted parser; otherwise the upgrade path, the
			// login path and all other paths each use their own parser.
			if (ourServer) {
				if (parse) {
					resultInfo = ServerResultInfo
							.parseEncryptedResultInfoSkipObject(appContext,
									orignalUrl, responseBody);
				} else {

					if (orignalUrl
							.equals(AppServerManager.UCLOUD_WATCH_UPGRADE_PATH)) {
						resultInfo = ServerResultInfo
								.parseUpgradeEncryptedResultInfoSkipObject(
										appContext, orignalUrl, responseBody);
					}

					else if (orignalUrl
							.equals(AppServerManager.UCLOUD_WATCH_USER_LOGIN_PATH)) {
						resultInfo = ServerResultInfo
								.parseResultInfoSkipObject(responseBody);
					} else {

						resultInfo = ServerResultInfo
								.parseResultInfo(responseBody);
					}
				}

				// A parsed result that reports failure is also posted to globalHandler, and it is
				// still returned to the caller.
				if (!resultInfo.isResultSucc()) {
					Message mes = Message.obtain();
					mes.obj = resultInfo;
					appContext.globalHandler.sendMessage(mes);
				}
				result = resultInfo;
			}

		}
		return result;
	}

	/**
	 * Joins the body lines with no separators, so line breaks are dropped. Returns null for a null
	 * URL or on any exception. Only the connect timeout is set, and the reader uses the platform
	 * default charset.
	 */
	public static String getStrFromUrl(String urlStr) {
		if (urlStr == null)
			return null;

		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			urlConn.setConnectTimeout(3000);
			buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			while (true) {
				String l = buffer.readLine();
				if (l == null)
					break;
				sb.append(l);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				buffer.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * getResponseCode has already sent the request by the time the connection is returned. After
	 * an I/O error the opened connection is still returned, and the caller must read it and
	 * disconnect it.
	 */
	public static HttpURLConnection getInputStreamFromUrl(String urlStr) {
		if (urlStr == null)
			return null;

		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(10000);
			Log.i("Acme_Children_Watch", "getInputStreamFromUrl --> "
					+ urlConn.getResponseCode());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return urlConn;
	}

	/**
	 * Sends postStr as the raw body and returns the HTTP status. Returns -1 for a null URL or when
	 * reading the response fails. Returns 0 when the exception happens before the body is fully
	 * written.
	 */
	public static int HttpPostDatas(String postUrl, String postStr) {
		int ret = 0;
		if (postUrl == null) {
			ret = -1;
			return ret;
		}
		if (postStr == null) {
			// A null body is sent as an empty one.
			postStr = new String("");
		}
		HttpURLConnection connection = null;
		try {
			Log.i("Acme_Children_Watch", "method[Post] url=" + postUrl
					+ "  str=" + postStr);
			URL url = new URL(postUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("content-type", "text/html");
			connection.setRequestProperty("Accept-Charset", "utf-8");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(30000);
			connection.connect();
			PrintWriter out = new PrintWriter(connection.getOutputStream());
			out.print(postStr);
			out.flush();
			out.close();
			ret = -1;
			ret = connection.getResponseCode();
			Log.i("Acme_Children_Watch", "method[Post] res=" + ret);
		} catch (Exception e) {
			e.printStackTrace();
			return ret;
		} finally {
			// The connection is closed on every path, including the early return from the catch.
			if (connection != null)
				connection.disconnect();
		}
		return ret;
	}

}
