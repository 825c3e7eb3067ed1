/*
 * Holds the outcome of a server call and builds it from the server's JSON envelope, whose keys
 * code, msg, obj and success fill the result code, message, payload and success flag. Four static
 * parsers stream that envelope with Gson's JsonReader and differ only in how they treat obj: keep
 * it as a string, skip it and keep the whole response, or decrypt it with the client key held by
 * DataEncryption. The decrypting parsers also turn a missing security item or a failed decryption
 * into HttpOperations error codes and string resources, and one of them re-wraps the decrypted
 * text through getDecryptContent.
 */
package com.zalvazo.childrenwatch.net;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.zalvazo.childrenwatch.R;
import com.zalvazo.childrenwatch.security.Base64Utils;
import com.zalvazo.childrenwatch.security.DataEncryption;
import com.zalvazo.childrenwatch.security.RSAUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * @describe 封装服务器执行结果信息
 */

public class ServerResultInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public static final String RESULT_INFO_TAG = "ZalvaZo_Error";
	public static final String RESULT_CODE_TAG = "ZalvaZo_Code";
	
	public static final int ERROR_CODE_NO_REGISTER=10000;
	
	private int mResultCode;
	private String mResultMessage;
	private String mResultObj;
	/**
	 * Starts false, so a result whose JSON lacks "success", or whose parse stops on an
	 * IOException, reads as a failure.
	 */
	private boolean mResult = false;
	
	public ServerResultInfo(){}

	public ServerResultInfo(int code, String message) {
		mResultCode = code;
		mResultMessage = message;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public void setResultCode(int mResultCode) {
		this.mResultCode = mResultCode;
	}

	public String getResultMessage() {
		return mResultMessage;
	}

	public void setResultMessage(String mResultMessage) {
		this.mResultMessage = mResultMessage;
	}

	public String getResultObj() {
		return mResultObj;
	}

	public void setResultObj(String mResultObj) {
		this.mResultObj = mResultObj;
	}

	public boolean isResultSucc() {
		return mResult;
	}

	public void setResultSucc(boolean result) {
		this.mResult = result;
	}

	/**
	 * Reads the envelope key by key, skipping unknown keys; a missing key keeps its default, e.g.
	 * {"code":200,"success":true} gives code 200, null message and payload, and success true. obj
	 * is read with nextString, so it must be a string or number. The setters run only after the
	 * loop, so an IOException inside it leaves every default in place.
	 */
	public static ServerResultInfo parseResultInfo(String response){
		ServerResultInfo info = new ServerResultInfo();
		int code = 0;
		String message = null,resultObj = null;
		boolean result = false;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String key = reader.nextName();
				if(key.equals("code")){
					code = reader.nextInt();
				}else if(key.equals("msg")){
					message = reader.nextString();
				}else if(key.equals("obj")){
					resultObj = reader.nextString();
				}else if(key.equals("success")){
					result = reader.nextBoolean();
				}
				else{
					reader.skipValue();
				}
			}
			
			info.setResultCode(code);
			info.setResultMessage(message);
			info.setResultObj(resultObj);
			info.setResultSucc(result);
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}
	/**
	 * Same walk as parseResultInfo, but the obj value is skipped, so it may be any JSON type. The
	 * whole raw response is stored as the payload for the caller to parse again.
	 */
	public static ServerResultInfo parseResultInfoSkipObject(String response){
		ServerResultInfo info = new ServerResultInfo();
		int code = 0;
		String message = null;
		boolean result = false;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String key = reader.nextName();
				if(key.equals("code")){
					code = reader.nextInt();
				}else if(key.equals("msg")){
					message = reader.nextString();
				}else if(key.equals("obj")){
					reader.skipValue();
				}else if(key.equals("success")){
					result = reader.nextBoolean();
				}
				else{
					reader.skipValue();
				}
			}
			
			info.setResultCode(code);
			info.setResultMessage(message);
			info.setResultObj(response);
			info.setResultSucc(result);
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * After the plain parse, the payload is settled by three cases. With a security item and a
	 * non-null obj, obj is Base64-decoded and decrypted with the item's client key. Without them,
	 * a non-null obj on any request but the push path becomes an HTTP_ENCRYTED_ERR result.
	 * Otherwise the plain fields stand. The decrypted text replaces obj as is.
	 */
	public static ServerResultInfo parseUpgradeEncryptedResultInfoSkipObject(Context mContext, String httpRequest, String response){
		ServerResultInfo info = new ServerResultInfo();
		int code = 0;
		String message = null,resultObj = null,decryptResponse = null;
		boolean result = false;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String key = reader.nextName();
				if(key.equals("code")){
					code = reader.nextInt();
				}else if(key.equals("msg")){
					message = reader.nextString();
				}else if(key.equals("obj")){
					resultObj = reader.nextString();
				}else if(key.equals("success")){
					result = reader.nextBoolean();
				}
				else{
					reader.skipValue();
				}
			}
			
			info.setResultCode(code);
			info.setResultMessage(message);
			info.setResultObj(resultObj);
			info.setResultSucc(result);
			if(DataEncryption.getInstance(mContext).getSecurityItem() != null &&resultObj != null ){
				try {
					decryptResponse = new String(RSAUtils.decryptByPrivateKey(
							Base64Utils.decode(resultObj), DataEncryption.getInstance(mContext).getSecurityItem().getClientPvKey()));
				} catch (Exception e) {
					e.printStackTrace();
					// decryptResponse stays null on this path, so the error set here is not
					// overwritten at the end.
					info.setResultCode(HttpOperations.HTTP_ENCRYT_EXCEPTION_ERR);
					info.setResultMessage(mContext.getResources().getString(R.string.http_encryted_exception_err)); // decrypt data failed.
					info.setResultSucc(false);
				}
			}else{
				// A null httpRequest or the push path skips this check, so their plain obj passes
				// through unchanged.
				if(httpRequest != null && !httpRequest.equals(AppServerManager.UCLOUD_WATCH_XIAOMIPUSH_PATH))
					if(resultObj != null ){	// 加密参数为空，未加密，当做非法操作
						info.setResultCode(HttpOperations.HTTP_ENCRYTED_ERR);
						info.setResultMessage(mContext.getResources().getString(R.string.http_encryted_err));
						info.setResultSucc(false);
				}
			}
			
			// Reached only after a successful decryption; puts the decrypted text in the payload
			// beside the envelope's own code, message and flag.
			if(decryptResponse != null){
					info.setResultCode(code);
					info.setResultMessage(message);
					info.setResultObj(decryptResponse);
					info.setResultSucc(result);
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Same cases as parseUpgradeEncryptedResultInfoSkipObject, but a successful decryption is
	 * re-wrapped by getDecryptContent. The payload then keeps the code, msg, obj and success shape
	 * that WatchList.parse, SportsList.parse and UserInfo.parseManual read, with obj as a string.
	 */
	public static ServerResultInfo parseEncryptedResultInfoSkipObject(Context mContext, String httpRequest, String response){
		ServerResultInfo info = new ServerResultInfo();
		int code = 0;
		String message = null,resultObj = null,decryptResponse = null;
		boolean result = false;
		JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(response.getBytes())));
		try {
			reader.beginObject();
			while(reader.hasNext()){
				String key = reader.nextName();
				if(key.equals("code")){
					code = reader.nextInt();
				}else if(key.equals("msg")){
					message = reader.nextString();
				}else if(key.equals("obj")){
					resultObj = reader.nextString();
				}else if(key.equals("success")){
					result = reader.nextBoolean();
				}
				else{
					reader.skipValue();
				}
			}
			
			info.setResultCode(code);
			info.setResultMessage(message);
			info.setResultObj(resultObj);
			info.setResultSucc(result);
			if(DataEncryption.getInstance(mContext).getSecurityItem() != null &&resultObj != null ){
				try {
					decryptResponse = new String(RSAUtils.decryptByPrivateKey(
							Base64Utils.decode(resultObj), DataEncryption.getInstance(mContext).getSecurityItem().getClientPvKey()));
				} catch (Exception e) {
					e.printStackTrace();
					info.setResultCode(HttpOperations.HTTP_ENCRYT_EXCEPTION_ERR);
					info.setResultMessage(mContext.getResources().getString(R.string.http_encryted_exception_err)); // decrypt data failed.
					info.setResultSucc(false);
				}
			}else{
				if(httpRequest != null && !httpRequest.equals(AppServerManager.UCLOUD_WATCH_XIAOMIPUSH_PATH))
					if(resultObj != null ){	// 加密参数为空，未加密，当做非法操作
						info.setResultCode(HttpOperations.HTTP_ENCRYTED_ERR);
						info.setResultMessage(mContext.getResources().getString(R.string.http_encryted_err));
						info.setResultSucc(false);
				}
			}
			
			if(decryptResponse != null){
				info.setResultCode(code);
				info.setResultMessage(message);
				info.setResultObj(getDecryptContent(code,message,decryptResponse,result));
				info.setResultSucc(result);
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	@Override
	public String toString() {
		return "ServerResultInfo [mResultCode=" + mResultCode + ", mResultMessage=" + mResultMessage + ", mResultObj=" + mResultObj + ", mResult=" + mResult + "]";
	}
	
	/**
	 * Rebuilds the envelope as a JSON string, e.g. 200, "ok", "[...]" and true give
	 * {"code":200,"msg":"ok","obj":"[...]","success":true}. addProperty stores obj as a JSON
	 * string, so any JSON inside it is escaped, not embedded.
	 */
	private static String getDecryptContent(int code, String message, String resultObj, boolean success){
		// encapsulate decry response
		JsonObject json = new JsonObject();
		json.addProperty("code",code);
		json.addProperty("msg",message);
		json.addProperty("obj",resultObj);
		json.addProperty("success",success);
		return json.toString();
	}
}
