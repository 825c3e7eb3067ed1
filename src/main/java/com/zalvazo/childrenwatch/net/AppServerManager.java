package com.zalvazo.childrenwatch.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.AppUtils;
import com.zalvazo.childrenwatch.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AppServerManager {
	private static final String TAG = "AppServerManager";
		
	private static AppServerManager mInstance;
	
	//线程池线程数量
	private static final int DEFAULT_THREAD_POOL_SIZE = 10;	
	//创建一个可重用固定线程数的线程池,以共享的无界队列方式来运行这些线程。
	private static ThreadPoolExecutor mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
	
    private AppApplication mContext;
    
    public static final String UCLOUD_WATCH_DOMAIN = System.getProperty("childrenwatch.server", "http://watch-server.example/Ucloudwatch/");
    
    public static final String UCLOUD_WATCH_LOGIN_PATH = UCLOUD_WATCH_DOMAIN + "userController/reglogin";
    public static final String UCLOUD_WATCH_USER_LOGIN_PATH = UCLOUD_WATCH_DOMAIN + "userController/login";
    public static final String UCLOUD_WATCH_SMS_VERTIFIY_PATH = UCLOUD_WATCH_DOMAIN + "userController/sms";
    public static final String UCLOUD_WATCH_DEVICE_CHECK_PATH = UCLOUD_WATCH_DOMAIN + "watchController/checkWatch";
    public static final String UCLOUD_WATCH_BIND_UPDATE_PATH = UCLOUD_WATCH_DOMAIN + "watchController/bingOrupdateWatch";
    public static final String UCLOUD_WATCH_UNBIND_PATH = UCLOUD_WATCH_DOMAIN + "watchController/cancelBingWatch";
    public static final String UCLOUD_WATCH_CHANGE_ADMIN_PATH = UCLOUD_WATCH_DOMAIN + "watchController/changeRole";
    public static final String UCLOUD_WATCH_UPGRADE_PATH = UCLOUD_WATCH_DOMAIN + "upgrate/checkUpdate";
    public static final String UCLOUD_WATCH_GET_BIND_WATCH_PATH = UCLOUD_WATCH_DOMAIN + "watchController/userGetBingWatch";
    public static final String UCLOUD_WATCH_UPDATE_STATE_PATH = UCLOUD_WATCH_DOMAIN + "watchController/watchStoreState";
    public static final String UCLOUD_WATCH_BAIDUPUSH_PATH = UCLOUD_WATCH_DOMAIN + "pushController/baiduPushUser";
    public static final String UCLOUD_WATCH_XIAOMIPUSH_PATH = UCLOUD_WATCH_DOMAIN + "pushController/xiaomiPushUser";
	public static final String UCLOUD_WATCH_GET_BASIC_INFOR_PATH = UCLOUD_WATCH_DOMAIN + "watchController/getWatchInfo";
	public static final String UCLOUD_WATCH_GET_SECURITY_ZONES_PATH = UCLOUD_WATCH_DOMAIN + "gpsController/getFence";
	public static final String UCLOUD_WATCH_UPDATE_SECURITY_ZONES_PATH = UCLOUD_WATCH_DOMAIN + "gpsController/setFence";//修改围栏
	public static final String UCLOUD_WATCH_INSERT_SECURITY_ZONES_PATH = UCLOUD_WATCH_DOMAIN + "gpsController/insertFence";//新增一个围栏
	public static final String UCLOUD_WATCH_DELETE_SECURITY_ZONES_PATH = UCLOUD_WATCH_DOMAIN + "gpsController/delFence";//删除一个围栏
	public static final String UCLOUD_WATCH_REQUEST_LOCATION_PATH = UCLOUD_WATCH_DOMAIN + "watchController/watchState";
	public static final String UCLOUD_WATCH_GET_CHAT_MESSAGE = UCLOUD_WATCH_DOMAIN + "watchController/MsgEx";	
	public static final String UCLOUD_WATCH_GET_GUARDIANS_PATH = UCLOUD_WATCH_DOMAIN + "watchController/getLinkman";	
	public static final String UCLOUD_WATCH_WHITELIST_PATH = UCLOUD_WATCH_DOMAIN + "watchController/doWhiteList";
	public static final String UCLOUD_WATCH_UPDATE_WATCH_SIM_PATH = UCLOUD_WATCH_DOMAIN + "watchController/doWatchSIM";
	public static final String UCLOUD_WATCH_LISTEN_PATH = UCLOUD_WATCH_DOMAIN + "watchController/doWatchListen";
	public static final String UCLOUD_WATCH_GET_STEPS_PATH = UCLOUD_WATCH_DOMAIN + "watchController/getSports";
	public static final String UCLOUD_WATCH_WORKMODEL_SETTING_PATH = UCLOUD_WATCH_DOMAIN + "watchController/setWatchModel";
	public static final String UCLOUD_WATCH_ADD_ALARM_PATH = UCLOUD_WATCH_DOMAIN + "colockController/setWatchColock";
	public static final String UCLOUD_WATCH_GET_ALARM_PATH = UCLOUD_WATCH_DOMAIN + "colockController/getWatchColock";
	public static final String UCLOUD_WATCH_UPDATE_ALARM_PATH = UCLOUD_WATCH_DOMAIN + "colockController/updateWatchColock";
	public static final String UCLOUD_WATCH_DELETE_ALARM_PATH = UCLOUD_WATCH_DOMAIN + "colockController/removeWatchColock";
	public static final String UCLOUD_WATCH_ADD_DISTURB_PATH = UCLOUD_WATCH_DOMAIN + "dndtController/setWatchDNDT";
	public static final String UCLOUD_WATCH_GET_DISTURB_PATH = UCLOUD_WATCH_DOMAIN + "dndtController/getWatchDNDT";
	public static final String UCLOUD_WATCH_UPDATE_DISTURB_PATH = UCLOUD_WATCH_DOMAIN + "dndtController/updateWatchDNDT";
	public static final String UCLOUD_WATCH_DELETE_DISTURB_PATH = UCLOUD_WATCH_DOMAIN + "dndtController/delWatchDNDT";
	public static final String UCLOUD_WATCH_GET_HISTORY_LOCATIONS_PATH = UCLOUD_WATCH_DOMAIN + "gpsController/getGPSList";
	public static final String UCLOUD_WATCH_UPDATE_USER_INFO_PATH = UCLOUD_WATCH_DOMAIN + "userController/updateIcon";
	public static final String UCLOUD_WATCH_UPLOAD_WATCH_ICON_PATH = UCLOUD_WATCH_DOMAIN + "watchController/updateIcon";
	public static final String UCLOUD_WATCH_UPLOAD_AUDIO_MESSAGE = UCLOUD_WATCH_DOMAIN + "watchController/upVoiceFile";
	public static final String UCLOUD_WATCH_GET_REMINDS_PATH = UCLOUD_WATCH_DOMAIN + "remindController/getRemind";
	public static final String UCLOUD_WATCH_DELETE_REMIND_PATH = UCLOUD_WATCH_DOMAIN + "remindController/RemoveRemind";
	public static final String UCLOUD_WATCH_UPDATE_REMIND_PATH = UCLOUD_WATCH_DOMAIN + "remindController/updateRemind";
	public static final String UCLOUD_WATCH_SET_REMIND_PATH = UCLOUD_WATCH_DOMAIN + "remindController/setWatchRemind";
	public static final String UCLOUD_WATCH_SMS_QUERY_PATH = UCLOUD_WATCH_DOMAIN + "watchController/doSMSCMD";
	public static final String UCLOUD_WATCH_TOKEN_REGISTER = UCLOUD_WATCH_DOMAIN + "tokenController/swopToken";
	public static final String UCLOUD_WATCH_SYNC_DATAS_PATH =  UCLOUD_WATCH_DOMAIN + "watchController/MsgExIOS";
	public static final String UCLOUD_WATCH_FEEDBACK_PATH =  UCLOUD_WATCH_DOMAIN + "feedBack/clientFeedBack";

	
	private String loginUserId;
    private boolean isLogin = false;
    public Boolean isNext = false;
    
    public String mBaiDuAppid;
    public String mBaiDuUserId;
    public String mBaiDuChannelId;
    public String mXiaoMiRegId;

    private AppServerManager(AppApplication context) {
        mContext = context;
    }

    public static AppServerManager getInstance(AppApplication context) {
        if(null == mInstance)
        	mInstance = new AppServerManager(context);
        return mInstance;
    }    

    public void loginOut() {
        isLogin = false;
        loginUserId =  "";
        AppConfig.getInstance(mContext).removeConfig("user.id", "phone_number","concern_watch","user.headicon");
    }

    public boolean isLogining() {
        return isLogin;
    }
    
    public String getUserId() {
        return loginUserId;
    }
    
    public void setUserId(String uid) {
        loginUserId = uid;
    }
    
    public void initLoginInfo() {        
        UserInfo loginUser = UserInfo.parseFromLocal(mContext);
        if(loginUser == null || StringUtils.isEmpty(loginUser.getId())) {
        	loginOut();
        } else {
            isLogin = true;
            loginUserId = loginUser.getId();
        }
    }
        
    public void saveUserInfo(UserInfo userInfo) {
        loginUserId = userInfo.getId();
        Log.i(TAG, "loginUserId = " + loginUserId);
        isLogin = true;
		AppConfig.getInstance(mContext).setConfig(new Properties() {
			{
				setProperty("user.id", userInfo.getId());
				setProperty("user.headicon", userInfo.getHeadIcon() == null ? "" : userInfo.getHeadIcon());
				setProperty("edit_user_phone", userInfo.getPhone() == null ? "" : userInfo.getPhone());
			}
		});
		if(AppUtils.getNetworkType(mContext.getApplicationContext()) != 0 && hasBindXiaoMiPushServer()){
			bindXiaoMiPushServer(null,mXiaoMiRegId,1);//登录成功后重新绑定小米推送
		}
    }
    
	private String getConfString(String value) {
		String resulString = "";
		if(!StringUtils.isEmpty(value)) {
			resulString = value;
		}
		return resulString;
	}

    
    /**
    * 用户登录
    * @param userName
    * @param passwd
    */
    public void userLogin(final String userName, final String passwd, final PostDataCallback postCallback) {
        final Map<String, Object> params = new HashMap<String, Object>(); 
        params.put("phone", userName);
        params.put("code", passwd);
        
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					UserInfo user = (UserInfo)(msg.obj);
    					saveUserInfo(user);
    					postCallback.PostDataSucc((UserInfo)(msg.obj));
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(mContext, UCLOUD_WATCH_LOGIN_PATH, "Longin", params, null, true, true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = UserInfo.parseManual(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});    	    
    }
       
    /**
    * 短信验证
    * @param phone
    * @param postCallback
    */
    public void smsVerify(final PostDataCallback postCallback, String phone, final int type) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	String typeStr = "Register"; //注册  
    	if(type == 2)
    		typeStr = "Change_PWD";      //修改密码
    	params.put("phone", phone);
    	params.put("type", typeStr);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc((ServerResultInfo)(msg.obj));
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(mContext, UCLOUD_WATCH_SMS_VERTIFIY_PATH, "sms_verify", params, null, true, true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 设备检测
    * @param postCallback
    * @param sn
    */
    public void deviceCheck(final PostDataCallback postCallback, final String sn) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc((ServerResultInfo)(msg.obj));
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(mContext, UCLOUD_WATCH_DEVICE_CHECK_PATH, "device_check", params, null, true, true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 绑定/更新手表信息
    * @param postCallback
    * @param babyInfo
    */
    public void bindUpdateWath(final PostDataCallback postCallback, BabyInfo babyInfo) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("uid", babyInfo.getUid());
    	params.put("sn", babyInfo.getSn());
    	params.put("nickName", babyInfo.getRelative());
    	params.put("baby", babyInfo.getUserName());
    	
    	if(babyInfo.getWeight() != 0) {
    		params.put("weight", (int)(babyInfo.getWeight()));
    	}
    	
    	if(babyInfo.getHeight() != 0) {
    		params.put("height", Math.round(babyInfo.getHeight() * 100));
    	}
    	
    	if(babyInfo.getBornDate() != null) {
    		params.put("birthday", babyInfo.getBornDate());
    	}
    	
    	if(babyInfo.getSex() != -1) {
    		params.put("sex", babyInfo.getSex());
    	}
    	
    	if(babyInfo.getVertifyCode() != null) {
    		params.put("code", babyInfo.getVertifyCode());
    	}
    	
    	final Map<String, File> fileParams = null;
    	if(StringUtils.isEmpty(babyInfo.getHeadIcon()) == false) {
    		//头像文件暂不上传
    	}
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc((ServerResultInfo)(msg.obj));
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_BIND_UPDATE_PATH, 
                		"device_bind", 
                		params, 
                		fileParams, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 解绑手表
    * @param postCallback
    * @param sn
    */
    public void unbindWatch(final PostDataCallback postCallback, final String sn) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UNBIND_PATH, 
                		"unbind_watch", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }

    /**
    * 切换管理员
    * @param postCallback
    * @param sn
    * @param receiverId
    */
    public void changeAdmin(final PostDataCallback postCallback, final String sn, final String receiverId) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	params.put("receiverId", receiverId);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_CHANGE_ADMIN_PATH, 
                		"change_admin", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 获取已经绑定的手表
    * @param postCallback
    * @param uid
    */
    public void getBindWatch(final PostDataCallback postCallback, final String uid) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("uid", uid);
    	    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_GET_BIND_WATCH_PATH, 
                		"get_bind_watch", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = WatchList.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 主动向服务器发送检测 更新状态值
    * @param postCallback
    * @param sn
    */
    public void updateWatchState(final PostDataCallback postCallback, final String sn) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPDATE_STATE_PATH, 
                		"update_watch_state", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = WatchUpdateValues.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 获取最新版本信息
    * @param postCallback
    * @param upgradeType
    * @param deviceType
    */
    public void getUpgradeInfo(final PostDataCallback postCallback, final int upgradeType, String deviceType) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("id", loginUserId);
    	params.put("VersionCode", mContext.getPackageInfo().versionCode);
    	params.put("Type", upgradeType);
    	if(deviceType != null) {
    		params.put("DeviceType", deviceType);
    	}
    	    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPGRADE_PATH, 
                		"upgrade", 
                		params, 
                		null, 
                		true, 
                		false));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = UpgradeData.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }

    /**
	 * 判断是否绑定百度推送
	 */
	public boolean hasBindBaiduPushServer() {
		boolean flag = true;
		
		if(StringUtils.isEmpty(mBaiDuAppid) || StringUtils.isEmpty(mBaiDuUserId) || StringUtils.isEmpty(mBaiDuChannelId)) {
			flag = false;
		}
		
		return flag;
	}
	/**
	 * 判断是否绑定小米推送
	 */
	public boolean hasBindXiaoMiPushServer(){
		if(StringUtils.isEmpty(mXiaoMiRegId)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 设置小米推送id
	 */
	public void setXiaoMiPushServer(String xiaoMiPushId){
		mXiaoMiRegId = xiaoMiPushId;
	}
	
	public void bindXiaoMiPushServer(final PostDataCallback postCallback, final String regId,final int fb){
		final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("uid", getUserId());
    	params.put("token",regId);
    	params.put("fb",fb);//客户端类型，安卓传1
    	final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_XIAOMIPUSH_PATH, 
                		"xiaomi_user_bind", 
                		params, 
                		null, 
                		true, 
                		true));
                if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj.getResultObj();
					mXiaoMiRegId = regId;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
	}
	/**
    * 绑定百度推送
    * @param postCallback
    * @param appId
    * @param baiduUserId
    * @param baiduChannelId
    * @param fb
    */
    public void bindBaiduPushServer(final PostDataCallback postCallback, final String appId, final String baiduUserId,
    		final String baiduChannelId, final int fb) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("uid", getUserId());
    	params.put("appId", appId);
    	params.put("baiduUserId", baiduUserId);
    	params.put("baiduChannelId", baiduChannelId);
    	params.put("fb", fb);//客户端类型，安卓传1
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_BAIDUPUSH_PATH, 
                		"baidu_user_bind", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj.getResultObj();
					mBaiDuAppid = appId;
					mBaiDuUserId = baiduUserId;
					mBaiDuChannelId = baiduChannelId;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 通过服务器获取手表基本信息
    * @param postCallback
    * @param sn
    */
    public void getWatchBasicInfo(final PostDataCallback postCallback, final String sn) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_GET_BASIC_INFOR_PATH, 
                		"get_watch_basic_info", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = BabyInfo.parseManual(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 获取安全区域信息
    * @param path
    * @param postCallback
    * @param sn
    * @param uid
    */
    public void getSecurityZonesInfo(final String path, final PostDataCallback postCallback, final String sn, final String uid) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", uid);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		path, 
                		"get_security_zones_info", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = SecurityZonesList.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 修改安全区域信息
    * @param postCallback
    * @param zoneInfo
    */
    public void updateSecurityZonesInfo(final PostDataCallback postCallback, final SecurityZoneInfo zoneInfo) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("id", zoneInfo.getId());
    	params.put("longitude", zoneInfo.getLongitude());
    	params.put("latitude", zoneInfo.getLatitude());
    	params.put("safeDistance", zoneInfo.getRadius());
    	params.put("fenceName", zoneInfo.getName());
    	params.put("on_of", zoneInfo.getOnOf());
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPDATE_SECURITY_ZONES_PATH, 
                		"update_security_zones_info", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 新增安全范围
    * @param postCallback
    * @param zoneInfo
    */
    public void setSecurityZonesInfo(final PostDataCallback postCallback, final SecurityZoneInfo zoneInfo) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", zoneInfo.getSn());
    	params.put("uid", getUserId());
    	params.put("longitude", zoneInfo.getLongitude());
    	params.put("latitude", zoneInfo.getLatitude());
    	params.put("safeDistance", zoneInfo.getRadius());
    	params.put("fenceName", zoneInfo.getName());
    	params.put("on_of", zoneInfo.getOnOf());
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_INSERT_SECURITY_ZONES_PATH, 
                		"set_security_zones_info", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 删除安全范围
    * @param postCallback
    * @param sn
    * @param id
    */
    public void deleteSecurityZonesInfo(final PostDataCallback postCallback, final String sn, final String id) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	params.put("fid", id);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_DELETE_SECURITY_ZONES_PATH, 
                		"delete_security_zones_info", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    public void sendPushMessage(final PostDataCallback postCallback, String path, 
    											 String content, String file2) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("Json", content);    	
    	Map<String, File> fileParamsTemp = new HashMap<String, File>();    
    	fileParamsTemp.put("file", null);
    	if(file2 != null) {
    		fileParamsTemp.put("file2", new File(file2));
    	} else {
    		fileParamsTemp.put("file2", null);
    	}		
    	final Map<String, File> fileParams = fileParamsTemp;
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		path, 
                		"send_push_info", 
                		params, 
                		fileParams, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 请求服务器进行定位
    * @param postCallback
    * @param sn
    */
    public void requestLocation(final PostDataCallback postCallback, final String sn) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_REQUEST_LOCATION_PATH, 
                		"request_new_location", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 获取聊天消息
    * @param postCallback
    * @param sn
    * @param url
    */
    public void getChatMessage(final PostDataCallback postCallback, final String sn, final String url) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		url, 
                		"get_chat_message", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = MessageList.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
     * 获取联系人列表
     * @param postCallback
     * @param sn
     * @param type
     */
    public void getGuardians(final PostDataCallback postCallback, final String sn, final String type) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("type", type);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_GET_GUARDIANS_PATH, 
                		"get_guardians", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = GuardianList.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 调用白名单
    * @param postCallback
    * @param sn
    * @param phone
    */
    public void watchWhiteListOperation(final PostDataCallback postCallback, final String sn, final String phone,
    								final String name, final int type, String file) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	Map<String, File> fileParamsTemp = null;		
    	params.put("sn", sn);
    	params.put("phone", phone);
    	params.put("roleName", name);
    	params.put("type", type);
    	params.put("uid", getUserId());
    	if(file != null) {
    		fileParamsTemp = new HashMap<String, File>();
    		fileParamsTemp.put("file", new File(file));
    	}		
    	final Map<String, File> fileParams = fileParamsTemp;
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_WHITELIST_PATH, 
                		"watch_whitelist", 
                		params, 
                		fileParams, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 更新手表sim卡号
    * @param postCallback
    * @param sn
    * @param phone
    */
    public void watchSimOperation(final PostDataCallback postCallback, final String sn, final String phone) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);   
    	params.put("uid", getUserId());
    	params.put("sim", phone);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPDATE_WATCH_SIM_PATH, 
                		"watch_sim", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
   
    
  
    /**
     * 上传语音消息
     * @param message
     * @param postCallback
     */
    public void uploadAudioMessage(final PostDataCallback postCallback, ChatMessage message) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	Map<String, File> fileParams = new HashMap<String, File>();		
    	params.put("uid", getUserId());
    	params.put("sn", message.getSn());
    	params.put("talkTime", message.getEventContinueTime());
    	params.put("time", message.getEventBeginTime());
    	params.put("msgType", message.getMsgType());
    	params.put("phone", AppConfig.getInstance(mContext).getConfig("edit_user_phone"));
    	params.put("chatType", (int)message.getLatitude());
    	if(message.getSourceUrl() != null) {      	
    		fileParams.put("file", new File(message.getSourceUrl()));
    	}
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPLOAD_AUDIO_MESSAGE, 
                		"upload_audio_message", 
                		params, 
                		fileParams, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = ChatMessage.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 获取运动信息
    * @param postCallback
    * @param sn
    */
    public void getBabySteps(final PostDataCallback postCallback, final String sn, final String sday,
    						  final String eday, final Boolean isRefresh) {
		
		final String cacheKey = "BabySteps" + sn + "_" + sday + "_" + eday;
	   	final Map<String, Object> params = new HashMap<String, Object>(); 
	   	params.put("sn", sn);
	   	params.put("uid", getUserId());
	   	params.put("stime", sday);
	   	params.put("etime", eday);	   	
	   	
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (postCallback == null)
					return;

				switch (msg.what) {
				case 1:
					postCallback.PostDataError((ServerResultInfo) (msg.obj));
					break;
				case 2:
					postCallback.PostDataSucc(msg.obj);
					if (msg.arg1 == 10) {
						final SportsList saveObj = (SportsList) msg.obj;
						mExecutor.execute(new Runnable() {
							@Override
							public void run() {
								// 将服务器返回的信息写入本地文件缓存
								saveObject(saveObj, cacheKey);
							}
						});
					}
					break;
				}
			};
		};

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();

				if (isExistDataCache(cacheKey) && !isRefresh) { // 读取缓存文件
					SportsList sportsDatas = (SportsList) readObject(cacheKey);
					message.what = 2;
					message.obj = sportsDatas;
				} else { // 从网络读取
					ServerResultInfo responseObj = (ServerResultInfo) (HttpOperations
							._post(mContext,  UCLOUD_WATCH_GET_STEPS_PATH,
									"baby_get_steps", params, null, true, true));
					
					if (responseObj.isResultSucc()) {
						message.what = 2;
						message.arg1 = 10; // 区分成功返回的是网络得到的数据还是本地缓存文件内的数据
						message.obj = SportsList.parse(responseObj
								.getResultObj());
					} else {
						message.what = 1;
						message.obj = responseObj;

						if (isExistDataCache(cacheKey)) {
							SportsList sportsDatas = (SportsList) readObject(cacheKey);
							message.what = 2;
							message.obj = sportsDatas;
						}
					}
				}

				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 获取提醒列表
    * @param path
    * @param postCallback
    * @param sn
    */
    public void getReminds(final String path, final PostDataCallback postCallback, final String sn) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		path, 
                		"get_reminds", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = RemindDatasList.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 删除提醒列表
    * @param postCallback
    * @param sn
    * @param id
    */
    public void deleteReminds(final PostDataCallback postCallback, final String sn, final String id) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	params.put("rid", id);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_DELETE_REMIND_PATH, 
                		"delete_reminds", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 更新提醒列表
    * @param postCallback
    * @param content
    * @param file2
    * @param id
    */
    public void updateReminds(final PostDataCallback postCallback, String content, String file2, final String id) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("Json", content);
    	params.put("rid", id);
    	
    	Map<String, File> fileParamsTemp = new HashMap<String, File>();    
    	fileParamsTemp.put("file", null);
    	if(file2 != null) {
    		fileParamsTemp.put("file2", new File(file2));
    	} else {
    		fileParamsTemp.put("file2", null);
    	}
    	final Map<String, File> fileParams = fileParamsTemp;
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPDATE_REMIND_PATH, 
                		"send_push_info", 
                		params, 
                		fileParams, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 获取闹钟列表
    * @param path
    * @param postCallback
    * @param sn
    */
    public void getAlarms(final String path, final PostDataCallback postCallback, final String sn) {
    	final Map<String, Object> params = new HashMap<String, Object>();
    	params.put("sn", sn);
    	    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		path, 
                		"get_alarms", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = AlarmDatasList.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }

    /**
    * 更新闹钟列表
    * @param postCallback
    * @param content
    * @param id
    */
    public void updateAlarms(final PostDataCallback postCallback, String content, final String id) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("Json", content);
    	params.put("cid", id);
    	   	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPDATE_ALARM_PATH, 
                		"update_alarm_info", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 删除闹钟列表
    * @param postCallback
    * @param sn
    * @param id
    */
    public void deleteAlarms(final PostDataCallback postCallback, final String sn, final String id) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("cid", id);

        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_DELETE_ALARM_PATH, 
                		"delete_alarms", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }

    /**
    * 获取勿扰列表
    * @param path
    * @param postCallback
    * @param sn
    */
    public void getDisturbs(final String path, final PostDataCallback postCallback, final String sn) {
    	final Map<String, Object> params = new HashMap<String, Object>();
    	params.put("sn", sn);

        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		path, 
                		"get_disturbs", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = DisturbList.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }

    /**
    * 更新勿扰列表
    * @param postCallback
    * @param content
    * @param did
    */
    public void updateDisturbs(final PostDataCallback postCallback, String content, final String did) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("Json", content);   
    	params.put("did", did);   
    	     	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPDATE_DISTURB_PATH, 
                		"update_disturb_info", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 删除勿扰列表
    * @param postCallback
    * @param sn
    * @param did
    */
    public void deleteDisturbs(final PostDataCallback postCallback, final String sn, final String did) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("sn", sn);
    	params.put("did", did);

        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_DELETE_DISTURB_PATH, 
                		"delete_disturb", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    /**
    * 获取历史轨迹
    * @param postCallback
    * @param sn
    * @param startTime
    * @param endTime
    */
    public void getHistoryRoutes(final PostDataCallback postCallback, final String sn, String startTime, String endTime) {
    	final Map<String, Object> params = new HashMap<String, Object>();
    	params.put("sn", sn);
    	params.put("uid", getUserId());
    	params.put("mapType", 1);
    	params.put("stime", startTime);
    	params.put("etime", endTime);

        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_GET_HISTORY_LOCATIONS_PATH, 
                		"get_history_routes", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = CoordinateList.parse(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    
    
    
    /**
     * 修改用户头像
     * @param postCallback
     * @param file
     */
     public void updateUserHeadPortrait(final PostDataCallback postCallback, String file) {
     	final Map<String, Object> params = new HashMap<String, Object>(); 
     	
     	Map<String, File> fileParamsTemp = new HashMap<String, File>();
     	params.put("id", getUserId()); 
     	fileParamsTemp.put("file", new File(file));
     	
     	final Map<String, File> fileParams = fileParamsTemp;
     	
         final Handler handler = new Handler() {
     		public void handleMessage(Message msg) {   			
     			if(postCallback == null) return;
     			
     			switch(msg.what) {
     				case 1:
     					postCallback.PostDataError((ServerResultInfo)(msg.obj));
     					break;
     				case 2:
     					postCallback.PostDataSucc(msg.obj);
     					break;    			
     			}
     		};
     	};
     	
     	mExecutor.execute(new Runnable() {
 			@Override
 			public void run() {
 				Message message = Message.obtain();
                 ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                 		mContext, 
                 		UCLOUD_WATCH_UPDATE_USER_INFO_PATH, 
                 		"update_user_portrait", 
                 		params, 
                 		fileParams, 
                 		true, 
                 		true));
 				if(responseObj.isResultSucc()) {
 					message.what = 2;
 					message.obj = UserInfo.parseManual(responseObj.getResultObj());
 				} else {
 					message.what = 1;
 					message.obj = responseObj;
 				}
 				handler.sendMessage(message);
 			}
 		});
     }
     
     /**
     * 修改宝贝头像
     * @param postCallback
     * @param sn
     * @param file
     */
    public void updateWatchHeadPortrait(final PostDataCallback postCallback, String sn, String file) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	
    	Map<String, File> fileParamsTemp = new HashMap<String, File>();
    	params.put("id", getUserId()); 
    	params.put("sn", sn);
    	
    	fileParamsTemp.put("file", new File(file));
    	
    	final Map<String, File> fileParams = fileParamsTemp;
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_UPLOAD_WATCH_ICON_PATH, 
                		"update_watch_portrait", 
                		params, 
                		fileParams, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = BabyInfo.parseManual(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    } 
    
    //查询短信
    public void queryBySms(final PostDataCallback postCallback, final String sn, int type) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("uid", getUserId());
    	params.put("sn", sn);
    	params.put("type", type); 
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_SMS_QUERY_PATH, 
                		"sms_query", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    }
    /**
     *token注册   
     */
    public void tokenRegister(final PostDataCallback postCallback, final String key) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 
    	params.put("tk", mContext.getDeviceUniqueId());
    	params.put("key", key);

        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_TOKEN_REGISTER, 
                		"token_register", 
                		params, 
                		null, 
                		true, 
                		false));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    } 
    /**
     * 从服务器同步聊天信息
     */
    public void syncDatasFromServer(final PostDataCallback postCallback, final String sn, String id) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 	
    	params.put("uid", getUserId());
    	params.put("sn", sn);
    	params.put("sort", "DESC");
    	if(id != null){
    	    params.put("id", id);
    	}
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_SYNC_DATAS_PATH, 
                		"sync_datas", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = ChatMessage.parseServer(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    } 
    /**
     * 用户反馈
     */
    public void userFeedback(final PostDataCallback postCallback, String sn, String contacts, String message) {
    	final Map<String, Object> params = new HashMap<String, Object>(); 	
    	params.put("id", getUserId());
    	params.put("ContactWay", contacts);
    	params.put("Message", message);
    	params.put("sn", sn);
    	
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					postCallback.PostDataSucc(msg.obj);
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(
                		mContext, 
                		UCLOUD_WATCH_FEEDBACK_PATH, 
                		"user_feedback", 
                		params, 
                		null, 
                		true, 
                		true));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = responseObj;
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});
    } 
    /**
	 * 本地文件是否缓存过
	 */
	@SuppressWarnings("unused")
	private boolean isReadDataCache(String cachefile) {
		return readObject(cachefile) != null;
	}

	/**
	 * 判断缓存是否存在
	 * @param cachefile
	 * @return
	 */
	private boolean isExistDataCache(String cachefile) {
		boolean exist = false;
		File data = mContext.getFileStreamPath(cachefile);
		if (data.exists())
			exist = true;
		return exist;
	}

	/**
	 * 保存对象数据到指定文件
	 * @param ser
	 * @param file
	 * @return
	 */
	public boolean saveObject(Serializable ser, String file) {
		boolean saved = false;
		FileOutputStream outputStream = null;
		ObjectOutputStream objectOutputStream = null;

		try {
			// 内部存储空间且只有自身可以读取
			outputStream = mContext.openFileOutput(file, Context.MODE_PRIVATE);
			objectOutputStream = new ObjectOutputStream(outputStream); // 获取一个输出流用来输出对象
			objectOutputStream.writeObject(ser); // 将目标ser序列化
			objectOutputStream.flush();
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				objectOutputStream.close();
			} catch (Exception e) {
			}

			/* 确保资源的释放，无论是否抛出异常，程序退出，先保证资源的释放 */
			/* 关闭流的顺序:后打开的先关闭，先打开的后关闭 */
			try {
				outputStream.close();
			} catch (Exception e) {
			}
		}
		return saved;
	}

	/**
	 * 从本地读取指定文件的序列化对象
	 * @param file
	 * @return
	 */
	public Serializable readObject(String file) {
		if (!isExistDataCache(file)) {
			return null;
		}

		FileInputStream inputStream = null;
		ObjectInputStream objectIntputStream = null;
		try {
			inputStream = mContext.openFileInput(file);
			objectIntputStream = new ObjectInputStream(inputStream); // 获取一个输入流用来读取对象

			// 强转:要读取obj是一个Serializable对象
			Serializable ser = (Serializable) objectIntputStream.readObject();
			return ser;
		} catch (FileNotFoundException e) { // 文件不存在
		} catch (Exception e) {
			e.printStackTrace();
			// 反序列化失败 - 删除缓存文件
			if (e instanceof InvalidClassException) {
				File data = mContext.getFileStreamPath(file);
				data.delete();
			}
		} finally {
			/* 关闭流的顺序:后打开的先关闭，先打开的后关闭 */
			try {
				objectIntputStream.close();
				inputStream.close();
			} catch (Exception e) {
				// 关闭失败时不返回读取结果
				return null;
			}
		}
		return null;
	}

	public interface PostDataCallback {
		void PostDataSucc(Object obj);
		void PostDataError(Object obj);		
	}
	
	public interface PostDataToServerResult {
		void postDataResult(int result);
	}
	
	/**
    * 用户登录
    * @param userName
    * @param passwd
    */
    public void login(final String userName, final String passwd, final PostDataCallback postCallback) {
        final Map<String, Object> params = new HashMap<String, Object>(); 
        params.put("phone", userName);
        params.put("id", passwd);
        
        final Handler handler = new Handler() {
    		public void handleMessage(Message msg) {   			
    			if(postCallback == null) return;
    			
    			switch(msg.what) {
    				case 1:
    					postCallback.PostDataError((ServerResultInfo)(msg.obj));
    					break;
    				case 2:
    					UserInfo user = (UserInfo)(msg.obj);
    					saveUserInfo(user);
    					postCallback.PostDataSucc((UserInfo)(msg.obj));
    					break;    			
    			}
    		};
    	};
    	
    	mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Message message = Message.obtain();
                ServerResultInfo responseObj = (ServerResultInfo)(HttpOperations._post(mContext, UCLOUD_WATCH_USER_LOGIN_PATH, "Longin", params, null, true, false));
				if(responseObj.isResultSucc()) {
					message.what = 2;
					message.obj = UserInfo.parseObj(responseObj.getResultObj());
				} else {
					message.what = 1;
					message.obj = responseObj;
				}
				handler.sendMessage(message);
			}
		});    	    	
    }
    
}
