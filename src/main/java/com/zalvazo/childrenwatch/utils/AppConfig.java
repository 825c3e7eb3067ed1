/*
 * Stores app settings as string key/value pairs in one Java properties file, reached through a
 * single shared instance. The constructor resolves the config directory and makes sure a file
 * named config exists inside it. The first time that file is created, it seeds the file with
 * defaults. Every read loads the whole file afresh into a new Properties object, and every write
 * loads it, changes that copy and rewrites the whole file, so no values are cached in memory
 * between calls. The typed getters parse the stored string and fall back to zero or false when the
 * key is missing or its value counts as empty.
 */
package com.zalvazo.childrenwatch.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 应用程序配置类：用于保存用户相关信息及设置
 */
public class AppConfig {
	/** 全局配置 */
	public static final String CONF_USERBORN_DATE = "user.born.date";
	public static final String CONF_USERID = "user.id";
	public static final String CONF_USERNAME = "user.name";
	public static final String CONF_USEREMAIL = "user.email";
	public static final String CONF_USERSEX = "user.sex";
	public static final String CONF_USERWEIGHT = "user.weight";
	public static final String CONF_USERHEIGHT = "user.height";
	public static final String CONF_COOKIE = "cookie";
	public static final String CONF_HEADICON = "user.headicon";
	public static final String CONF_USERREMEMBER = "user.isRemember";
	public static final String CONF_LANUAGE = "application_lanuage";
	public static final String CONF_CONCERN_WATCH = "concern_watch";
	public static final String CONF_VIGOR_VERSION = "remote.version";
	public static final String CONF_APPLICATION_GOAL_CALORIC = "application_goal_caloric";
	public static final String CONF_CITY_NAME = "city_name";
	public static final String CONF_CITY_ID = "city_id";
	public static final String CONF_APPLICATION_TIME_SYNC = "application_time_sync";

	/** 用户手机信息 */
	public static final String CONF_USER_PHONE_NUMBER = "phone_number";

	public static final String CONF_NEW_VERSION = "app_version";
	public static final String CONF_WATCH_GPS_MODE = "watch_gps_mode"; 
			
	/* Person Info */
	public static final String CONF_USER_INFORMATION_PHONE = "user_information_phone";
	public static final String CONF_USER_INFORMATION_NAME = "user_information_name";
	public static final String CONF_PUSH_GROUP_MESSAGE = "push_group_message";
	public static final String CONF_PUSH_DATA_CENTER = "push_data_center";
	public static final String CONF_PUSH_MESSAGE = "push_message";
	/** 设置 */
	public static final String CONF_KEY_ENABLE_PREFERENCE = "enable_notification";
	public static final String CONF_KEY_CALL_PREFERENCE = "call_notification";
	public static final String CONF_KEY_SMS_PREFERENCE = "sms_notification";
	public static final String CONF_KEY_IM_PREFERENCE = "im_notification";
	public static final String CONF_KEY_EMAIL_PREFERENCE = "email_notification";
	public static final String CONF_KEY_BRIGHT_PREFERENCE = "bright_switch";
	public static final String CONF_KEY_LOSS_PREFERENCE = "loss_switch";
	public static final String CONF_KEY_AUDIO_LAN = "aduio_lan_preference";
	public static final String CONF_KEY_PROGRESS = "progress_preference";
	public static final String CONF_KEY_LOSS_DISTANCE = "loss_distance";
	
	public static final String CONF_KEY_USER_NAME = "edit_user_name";
	public static final String CONF_KEY_USER_PHONE = "edit_user_phone";


	public static final String TEST_CONFIG = "NetType";
	/**
	 * Created on the first getInstance call and reused afterwards; the Context passed on later
	 * calls is ignored.
	 */
	private static AppConfig mInstance;
	/**
	 * Holds the config directory path during construction and the config file's path afterwards;
	 * every read and write opens this path.
	 */
	private String mConfigPath;

	private AppConfig(Context context) {

		// Starts as the directory path; mkdirs creates it and any missing parent directories.
		mConfigPath = AppUtils.getAppConfigFilePath(context, "App_Config");
		File configFile = new File(mConfigPath);
		if (!configFile.exists()) {
			configFile.mkdirs();
		}
		File newConfigFile = new File(mConfigPath + File.separator + "config");
		if (!newConfigFile.exists()) {
			try {
				newConfigFile.createNewFile();
				// Must point at the file before initProperties runs, because the setters it calls
				// write through setProperties to mConfigPath, which still names the directory at
				// this point.
				mConfigPath = newConfigFile.getPath();
				initProperties();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Set again here because the branch above is skipped when the file already exists.
		mConfigPath = newConfigFile.getPath();
	}

	public static AppConfig getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppConfig(context);
		}
		return mInstance;
	}

	/**
	 * 加载配置文件
	 */
	public Properties getProperties() {
		// A missing or unreadable file is logged and yields an empty Properties, so callers then
		// get null for every key instead of an exception.
		Properties properties = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(mConfigPath));
			properties.load(fis);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return properties;
	}

	/**
	 * 获取String类型的配置信息
	 */
	public String getConfig(String key) {
		Properties pos = getProperties();
		// Returns null when the key is not in the file.
		return pos == null ? null : pos.getProperty(key);
	}

	/**
	 * 获取Int类型的配置信息，默认返回初始值0
	 */
	public int getConfigInt(String key) {
		// Example: a stored "42" returns 42, and a missing key returns 0. A non-numeric value
		// makes Integer.valueOf throw NumberFormatException.
		int ret = 0;
		String value = getConfig(key);
		if (!StringUtils.isEmpty(value)) {
			ret = Integer.valueOf(value);
		}
		return ret;
	}

	/**
	 * 获取Float类型的配置信息，默认返回初始值0
	 */
	public float getConfigFloat(String key) {
		float ret = 0;
		String value = getConfig(key);
		if (!StringUtils.isEmpty(value)) {
			ret = Float.valueOf(value);
		}
		return ret;
	}

	/**
	 * 获取Long类型的配置信息，默认返回初始值0
	 */
	public long getConfigLong(String key) {
		long ret = 0;
		String value = getConfig(key);
		if (!StringUtils.isEmpty(value)) {
			ret = Long.valueOf(value);
		}
		return ret;
	}

	/**
	 * 获取Boolean类型的配置信息
	 */
	public boolean getConfigBoolean(String key) {
		// Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
		// reads as false.
		boolean ret = false;
		String value = getConfig(key);
		if (!StringUtils.isEmpty(value)) {
			ret = Boolean.valueOf(value);
		}
		return ret;
	}

	/**
	 * 将存储一个配置
	 */
	public void setConfig(Properties properties) {
		Properties pos = getProperties();
		// Entries in the argument overwrite keys of the same name; keys absent from it are kept.
		pos.putAll(properties);
		setProperties(pos);
	}

	/**
	 * 将存储一个布尔型配置
	 */
	public void setConfigBoolean(String key, boolean value) {
		setConfig(key, String.valueOf(value));
	}

	/**
	 * 将存储一个Int型配置
	 */
	public void setConfigInt(String key, int value) {
		setConfig(key, String.valueOf(value));
	}

	/**
	 * 将存储一个String类型的数据，不建议使用，使用具体类型如setConfigBoolean，setConfigInt等
	 */
	public void setConfig(String key, String value) {
		// A null value is dropped with no write, so this cannot clear a key; removeConfig does
		// that.
		if (value != null) {
			Properties pos = getProperties();
			pos.put(key, value);
			setProperties(pos);
		}
	}

	/**
	 * 移除某个配置信息，不建议直接调用
	 */
	public void removeConfig(String... keys) {
		Properties pos = getProperties();
		// Keys that are not present are skipped without error, and the file is rewritten even if
		// nothing was removed.
		for (String key : keys) {
			pos.remove(key);
		}
		setProperties(pos);
	}
	/**
	 * Called only when the file has just been created.
	 */
	private void initProperties() {
		// Seeds these two keys with 0 so a fresh file holds explicit values for them.
		setConfigInt(CONF_CONCERN_WATCH, 0);
		setConfigInt(CONF_WATCH_GPS_MODE, 0);
	}
	
	private void setProperties(Properties properties) {
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates the file, so only the full set passed in remains
			// afterwards.
			fos = new FileOutputStream(new File(mConfigPath));

			// 把config建立到file中
			properties.store(fos, "utf-8");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
