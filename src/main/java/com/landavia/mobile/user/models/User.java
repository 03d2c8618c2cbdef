/*
 * Keeps the signed-in account's session in static fields shared by the whole process, and moves
 * part of it to and from a DataSaveToXml store. init loads the account, the password, the
 * remember-password flag and a first-launch marker. save writes them back, and writes the password
 * only when remembering is on. clear wipes the store but keeps the account and the marker.
 * createSubUser and getString read mInfo and the id, so setUserID and setInfo must be called
 * before them; getString also needs setCurrentUser.
 */
package com.landavia.mobile.user.models;

import android.content.Context;

import com.landavia.lib.android.utils.DataSaveToXml;
import com.landavia.mobile.user.R;

/**
 * <h3>
 * 作用：保存用户信息<h3>
 * 
 */

public final class User {

	/**
	 * Account name, loaded by init, written by save and kept by clear.
	 */
	private static String mAccounts;
	private static String mPass;
	private static String mId;
	/**
	 * Session-level demo flag, separate from the isdemo held in UserInfoModel; it is only set and
	 * read through its accessors and getString.
	 */
	private static String isdemo;

	public static String getIsdemo() {
		return isdemo;
	}

	public static void setIsdemo(String isdemo) {
		User.isdemo = isdemo;
	}

	private static String mToken;
	private static UserInfoModel mInfo;
	/**
	 * Stays null until setCurrentUser is called, and getString dereferences it.
	 */
	private static SubUserModel mCurrentUser = null;
	/**
	 * Decides whether save writes the real password or an empty string, and which flag value it
	 * stores.
	 */
	private static boolean mIsSave;
	/**
	 * Set by init only; true when the "cao" key was empty.
	 */
	private static boolean mIsFirst = false;

	/**
	 * 当前用户
	 * 
	 * @return
	 */
	public static SubUserModel getCurrentUser() {
		return mCurrentUser;
	}

	/**
	 * 当前用户
	 * 
	 * @param mCurrentUser
	 */
	public static void setCurrentUser(SubUserModel mCurrentUser) {
		User.mCurrentUser = mCurrentUser;
	}

	/**
	 * 获取用户ID
	 * 
	 * @return
	 */
	public static String getId() {
		return mId;
	}

	/**
	 * 给用户的userID赋值
	 * 
	 * @param id
	 */
	public static void setUserID(String id) {
		User.mId = id;
	}

	/**
	 * 获取用户信息
	 * 
	 * @return
	 */
	public static UserInfoModel getInfo() {
		return mInfo;
	}

	/**
	 * 给用户信息赋值
	 * 
	 * @param info
	 */
	public static void setInfo(UserInfoModel info) {
		User.mInfo = info;
	}

	/**
	 * 获取Token
	 * 
	 * @return
	 */
	public static String getToken() {
		return mToken;
	}

	/**
	 * 给Token赋值
	 * 
	 * @param token
	 */
	public static void setToken(String token) {
		User.mToken = token;
	}

	/**
	 * 初始化，从xml文件读取账号密码和记住密码标记<br>
	 * 并判断是否首次启动<br>
	 * 
	 * @param dataSave
	 */
	public static void init(DataSaveToXml dataSave) {
		//在xml里面找出我们存储的参数,不给定默认值
		mAccounts = dataSave.read("diaosi");
		mPass = dataSave.read("nimei");
		//判断用户是否按下记住密码
		if (dataSave.read("fuck").equals("diaosi")) {
			mIsSave = true;
		}else {
			mIsSave = false;
		}
		
		if (!dataSave.read("cao").equals("")) {
			mIsFirst = false;
		}else {
			mIsFirst = true;
		}
		dataSave.add("cao", "1");	
		// Commit persists the marker immediately, so first launch is reported only once even if
		// save is never called.
		dataSave.commit();
	}

	/**
	 * 把账户信息放到xml中并提交，密码只在记住密码时保存
	 * 
	 * @param dataSave
	 */
	public static void save(DataSaveToXml dataSave) {
		if (dataSave != null) {
			dataSave.add("diaosi", mAccounts);
			// When not remembering, the empty string overwrites any earlier password, so the next
			// init loads an empty mPass.
			dataSave.add("nimei", mIsSave ? mPass : "");
			dataSave.add("token", mToken);

			// These are the two values init compares against: "diaosi" restores mIsSave as true,
			// and "nimei" restores it as false.
			if (mIsSave) {
				dataSave.add("fuck", "diaosi");
			} else {
				dataSave.add("fuck", "nimei");
			}
			// Nothing is persisted until commit; if the store is null the whole method does
			// nothing.
			dataSave.commit();
		}
	}

	public static void saveByContact(DataSaveToXml dataSave, String contact) {
		if (dataSave != null) {
			// Stores the contact under its own key, independent of the account fields written by
			// save.
			dataSave.add("nima", contact);
			dataSave.commit();
		}
	}
	/**
	 * 获取用户账号<br>
	 * 
	 * @return
	 */
	public static String getAccounts() {
		return mAccounts;
	}

	/**
	 * 设置用户账号<br>
	 * 
	 * @param accounts
	 */
	public static void setAccounts(String accounts) {
		User.mAccounts = accounts;
	}

	/**
	 * 清空xml中的数据，只保留账号和首次启动标记<br>
	 * 
	 * @param dataSave
	 */
	public static void clear(DataSaveToXml dataSave) {
		// The two keys are rewritten after the wipe, so the next init keeps the account and
		// non-first-launch state but reads an empty password and a false remember flag.
		dataSave.clear();
		dataSave.add("cao", "1");
		dataSave.add("diaosi", mAccounts);
		dataSave.commit();
	}

	public static String getPass() {
		return mPass;
	}

	public static void setPass(String mPass) {
		User.mPass = mPass;
	}

	/**
	 * 设置是否记住密码
	 * 
	 * @param isSave
	 */
	public static void setSave(boolean isSave) {
		mIsSave = isSave;
	}

	/**
	 * 是否记住密码
	 * 
	 * @return
	 */
	public static boolean isSave() {
		return mIsSave;
	}

	/**
	 * 用当前用户的信息创建代表自己的SubUser对象
	 * 
	 * @param context
	 * @return
	 */
	public static SubUserModel createSubUser(Context context) {
		// Builds the entry for the user themself: the relation name comes from a string resource,
		// the ID from setUserID, and the rest from mInfo.
		SubUserModel result = new SubUserModel();

		result.setRelationName(context.getString(R.string.myselt_relation));
		result.setSubUserID(getId());
		result.setSubUserName(getInfo().getUserName());
		result.setSubUserAvatar(getInfo().getAvatarBig());
		result.setUserLevel(getInfo().getUserLevel());
		// The boolean binding flag becomes the string "1" or "0" that SubUserModel takes.
		result.setHasBindDevice((getInfo().getHasBindDevice()) ? "1" : "0");
		result.setDeviceSN(getInfo().getDeviceSN());
		result.setDeviceSN_last(getInfo().getDeviceSN_last());
		result.setBindDeviceLevel(getInfo().getBindDeviceLevel());

		return result;
	}

	public static String getString() {
		// Built by plain concatenation with every value quoted as a string, so booleans appear as
		// "true"/"false" and unset fields as the text null. The UserInfoModel block leaves out
		// deviceSN and deviceSN_last.
		String json = "{"
				+ "\"mAccounts\":\"" + mAccounts + "\","
				+ "\"mPass\":\"" + mPass + "\","
				+ "\"mId\":\"" + mId + "\","
				+ "\"isdemo\":\"" + isdemo + "\","
				+ "\"mToken\":\"" + mToken + "\","
				+ "\"mIsSave\":\"" + mIsSave + "\","
				+ "\"mIsFirst\":\"" + mIsFirst + "\","
				+ "\"UserInfoModel\":{"
					+ "\"userName\":\"" + mInfo.getUserName() + "\","
					+ "\"gender\":\"" + mInfo.getGender() + "\","
					+ "\"avatarSmall\":\"" + mInfo.getAvatarSmall() + "\","
					+ "\"avatarBig\":\"" + mInfo.getAvatarBig() + "\","
					+ "\"balance\":\"" + mInfo.getBalance() + "\","
					+ "\"mobile\":\"" + mInfo.getMobile() + "\","
					+ "\"address\":\"" + mInfo.getAddress() + "\","
					+ "\"registerDate\":\"" + mInfo.getRegisterDate() + "\","
					+ "\"hasBindDevice\":\"" + mInfo.getHasBindDevice() + "\","
					+ "\"bindDeviceLevel\":\"" + mInfo.getBindDeviceLevel() + "\","
					+ "\"userLevel\":\"" + mInfo.getUserLevel() + "\","
					+ "\"messageReceiveMobile\":\"" + mInfo.getMessageReceiveMobile() + "\","
					+ "\"canAddFriendMaxNum\":\"" + mInfo.getCanAddFriendMaxNum() + "\","
					+ "\"isdemo\":\"" + mInfo.getIsdemo() + "\","
					+ "\"userVipLevel\":\"" + mInfo.getUserVipLevel() + "\""
					+ "},"
				+ "\"SubUserModel\":{"
					+ "\"subUserID\":\"" + mCurrentUser.getSubUserID() + "\","
					+ "\"subUserName\":\"" + mCurrentUser.getSubUserName() + "\","
					+ "\"subUserAvatar\":\"" + mCurrentUser.getSubUserAvatar() + "\","
					+ "\"relationName\":\"" + mCurrentUser.getRelationName() + "\","
					+ "\"gender\":\"" + mCurrentUser.getGender() + "\","
					+ "\"mobile\":\"" + mCurrentUser.getMobile() + "\","
					+ "\"deviceSN\":\"" + mCurrentUser.getDeviceSN() + "\","
					+ "\"deviceSN_last\":\"" + mCurrentUser.getDeviceSN_last() + "\","
					+ "\"hasBindDevice\":\"" + mCurrentUser.getHasBindDevice() + "\","
					+ "\"updateTime\":\"" + mCurrentUser.getUpdateTime() + "\","
					+ "\"birthday\":\"" + mCurrentUser.getBirthday() + "\","
					+ "\"weight\":\"" + mCurrentUser.getWeight() + "\","
					+ "\"height\":\"" + mCurrentUser.getHeight() + "\","
					+ "\"waistline\":\"" + mCurrentUser.getWaistline() + "\","
					+ "\"bindDeviceLevel\":\"" + mCurrentUser.getBindDeviceLevel() + "\","
					+ "\"hasSee\":\"" + mCurrentUser.isHasSee() + "\","
					+ "\"friendMobile\":\"" + mCurrentUser.getFriendMobile() + "\","
					+ "\"userLevel\":\"" + mCurrentUser.getUserLevel() + "\","
					+ "\"userVipLevel\":\"" + mCurrentUser.getUserVipLevel() + "\""
					+ "}"
				+ "}";
	       return json;
}
}
