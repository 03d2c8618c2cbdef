package com.landavia.mobile.user.services;

import com.google.gson.Gson;
import com.landavia.lib.android.network.NetworkHttp;
import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.network.NetworkParameters;
import com.landavia.lib.android.utils.VoiceUtils;
import com.landavia.mobile.user.models.HealthRecordDet;
import com.landavia.mobile.user.models.User;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class LandaviaApi {
	public static void AgreeOrCancelAddedRelative(int id, NetworkListener listener,String relativeId, String state) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("relativeId", relativeId);
		param.add("state", state);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/AgreeOrCancelAddedRelative", param, "POST", listener, id);
	}
	public static void requestAddRelative(int id, NetworkListener listener,
			String value) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("relativeId", value);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/requestAddRelative", param, "POST", listener, id);
	}
	public static void getNotAddRelatives(int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getNotAddRelatives", param, "POST", listener, id);
	}
	public static void addDoctor(int id, NetworkListener listener,
			String doctorId) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("doctorId", doctorId);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/addDoctor", param, "POST", listener, id);
	}
	public static void userRegistration(int id, NetworkListener listener,
			String doctor_Id, String hospital_Id, String department_Id,
			String treat_time) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("doctor_Id", doctor_Id);
		param.add("hospital_Id", hospital_Id);
		param.add("department_Id", department_Id);
		param.add("treat_time", treat_time);
		NetworkHttp.request("https://www.healthapp.example/guaHao/Doguahaoapp", param, "POST", listener, id);
	}
	public static void getDiviceList(int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("platform", "2");
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getProductBindList", param, "POST", listener, id);
	}
	public static void getMsgList(String updateTimeAfter, String updateTimeBefore, int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("updateTimeAfter", updateTimeAfter);
		param.add("updateTimeBefore", updateTimeBefore);
		param.add("limit", 20);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/msgList", param, "POST", listener, id);
	}
	public static void addMsg(String msg, int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("msg", msg);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/addMsg", param, "POST", listener, id);
	}
	public static void getCustomerInfo(int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/customerInfo", param, "POST", listener, id);
	}
	
	public static void changeSuggestStatus(String doctorID, int id, String platform, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("doctorID", doctorID);
		param.add("platform", platform);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/changeDlFxStatus", param, "POST", listener, id);
	}
	
	public static void changeMessageStatus(String doctorID, int id,
			String platform, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("token", User.getToken());
		param.add("userID", User.getId());
		param.add("doctorID", doctorID);
		param.add("platform", platform);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/changeDlFxStatus", param, "POST", listener, id);
		
	}
	public static void sendMobileVerify(String mobile, int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("mobile", mobile);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/sendMobileVerify", param, "POST", listener, id);
	}
	
	public static void checkMobileVerify(String mobile, String verifyCode, int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("mobile", mobile);
		param.add("verifyCode", verifyCode);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/isPassVerify", param, "POST", listener, id);
	}
	
	public static void phoneIsReg(String mobile, int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("mobile", mobile);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/phoneIsReg", param, "POST", listener, id);
	}
	
	public static void login(String userName, String password, String isDemoLogin, int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("account", userName);
		param.add("password", password);
		param.add("isDemoLogin", isDemoLogin);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/login", param, "POST", listener, id);
	}
	
	public static void logout(int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("userID", User.getId());
		params.add("token", User.getToken());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/logout", params, "POST", listener, id);
	}
	
	public static void getUserInfo(String userID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("userID", userID);
		params.add("token", User.getToken());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/userInfo", params, "POST", listener, id);
	}
	
	public static void updatePassword(String userID, String token, String oldPassword ,
			String newPassword, int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("userID", userID);
		param.add("token", token);
		param.add("oldPwd", oldPassword);
		param.add("newPwd", newPassword);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/updatePwd", param, "POST", listener, id);
	}
	public static void updateAvatar(String userID, String subUserID, String token, String filename, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("userID",userID);
		params.add("subUserID",subUserID);
		params.add("token",token);
		if(!"".equals(filename) && filename != null) {
			NetworkParameters imgPathParam = new NetworkParameters();
			imgPathParam.add("Filedata", filename);
			NetworkHttp.uploadhasfileRequest("https://api.healthapp.example/api.php/daApiV1/updateAvatar", params,
					imgPathParam, null, listener, id);
		}
	}
	
	public static void measureList(String userID, String subUserID, int dataCode, String startTime, String endTime, int daysOrMonthNum, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		params.add("subUserID", subUserID);
		params.add("chartType", dataCode);
		params.add("beginTime", startTime);
		params.add("endTime", endTime);
		params.add("timeType", daysOrMonthNum);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/measureList", params, "POST", listener, id);
	}
	
	
	public static void userRegister(String mobile, String password, int id, NetworkListener listener, String referee) {
		NetworkParameters params = new NetworkParameters();
		params.add("mobile", mobile);
		params.add("password", password);
		params.add("platform", 0);
		params.add("referee", referee);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/addUser", params, "POST", listener, id);
	}
	
	public static void userMeasureDate(String userID, String subUserID, int type, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		params.add("subUserID", subUserID);
		params.add("type", type);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/userMeasureDate", params, "POST", listener, id);
	}
	
	public static void lastMeasureData(String userID, String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/lastMeasureData", params, "POST", listener, id);
	}

	public static void deleteRecord(String userID, String subUserID, String RecordID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		params.add("subUserID", subUserID);
		params.add("recordID", RecordID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/deleteHrInfo", params, "POST", listener, id);
		
	}

	public static void getShareList(String userID, String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getShareList", params, "POST", listener, id);
		
	}

	public static void addPhoneUserinfo(String username, String userPhone, String unionId, int id, NetworkListener listener) {
		NetworkParameters param = new NetworkParameters();
		param.add("name", username);
		param.add("userPhone", userPhone);
		param.add("union_id", unionId);
		NetworkHttp.request("https://api.healthapp.example/sun.php?op=add_phone_userinfo", param, "POST", listener, id);
	}

	public static void getfavoritesList(String userID, String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/favoritesList", params, "POST", listener, id);
	}
	
	public static void addShare(String subUserID, String mobile, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("mobile", mobile);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/addShare", params, "POST", listener, id);
	}
	
	public static void delShare(String shareID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("shareID", shareID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/delShare", params, "POST", listener, id);
	}
	
	public static void subUserList(String userID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/subUserList", params, "POST", listener, id);
	}
	
	public static void subUserList(String userID, String type, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		params.add("type", type);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/subUserList", params, "POST", listener, id);
	}
	
	public static void getHrhistoryList(String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/hrHistoryList", params, "POST", listener, id);
	}
	
	public static void getAddHrInfo(String subUserID, String json, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("json", json);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/addHrInfo", params, "POST", listener, id);
	}
	
	public static void getItemsList(String classID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("classID", classID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getItemsList", params, "POST", listener, id);
	}
	
	public static void hrUserInfo(String userID, String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("subUserID", subUserID);
		params.add("userID", userID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/hrUserInfo", params, "POST", listener, id);
	}
	
	public static void updateHrUserInfo(String userID, String subUserID, String userName, String gender,
										String birthday, String height, String weight, String waistline, String messageReceiveMobile,
										String referee, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", userID);
		params.add("subUserID", subUserID);
		params.add("real_name", userName);
		params.add("gender", gender);
		params.add("birthday", birthday);
		params.add("height", height);
		params.add("weight", weight);
		params.add("waistline", waistline);
		params.add("messageReceiveMobile", messageReceiveMobile);
		params.add("referee", referee);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/updateHrUserInfo", params, "POST", listener, id);
	}
	
	public static void getVersion(NetworkListener listener, int id) {
		NetworkParameters params = new NetworkParameters();
		NetworkHttp.request("http://mobile.healthapp.example/android/user/version_blue.json", params, "POST", listener, id);
	}
	
	public static void resetPassword(String mobile, String verifyCode, String password, NetworkListener listener, int id) {
		NetworkParameters params = new NetworkParameters();
		params.add("mobile", mobile);
		params.add("verifyCode", verifyCode);
		params.add("password", password);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/resetPwd", params, "POST", listener, id);
	}
	
	public static void operateDevice(String subUserID, String opType, String deviceSN,
			int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("opType", opType);
		params.add("deviceSN", deviceSN);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/operateDevice", params, "POST", listener, id);
	}

	public static void getHabitsData(String subUserID, int classID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("classID", classID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getHabitsData", params, "POST", listener, id);
	}

	public static void addHabitsData(String subUserID, String json, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("json", json);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/addHabitsData", params, "POST", listener, id);
	}

	public static void updateUserExtensionInfo(String address, double longitude, double latitude, String platform, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("address", address);
		params.add("longitude", Double.toString(longitude));
		params.add("latitude", Double.toString(latitude));
		params.add("platform", platform);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/updateUserExtensionInfo", params, "POST", listener, id);
	}

	public static void setOnlineState(String appState, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("appState", appState);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/setOnlineState", params, "POST", listener, id);
	}

	public static void bloodDetectionList(String subUserID, int start, int limit,
													   int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("start", start);
		params.add("limit", limit);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/bloodDetectionList", params, "POST", listener, id);
	}
	
	public static void bloodDetectionInfo(String subUserID, String ID,
			int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("ID", ID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/bloodDetectionInfo", params, "POST", listener, id);
	}

	public static void getSunCenterInfo(int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getSunCenterInfo", params, "POST", listener, id);
	}

	public static void getJKDXURL(int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("userID", User.getId());
		params.add("token", User.getToken());
		params.add("platformType", "1");
		params.add("isForAppStore", "0");
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getJKDXURL", params, "POST", listener, id);
	}


	public static void drugType(String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/DrugType", params, "POST", listener, id);
	}

	public static void drugClassList(String subUserID, String drugType,
				int inOut, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("drugType", drugType);
		params.add("drugClassID", inOut);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/drugClassList", params, "POST", listener, id);
	}

	public static void medicationTime(String subUserID, String subClassID,
									  int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("subClassID", subClassID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/medicationTime", params, "POST", listener, id);
	}

	public static void drugUnit(String subUserID, String subClassID,
									  int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("subClassID", subClassID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/drugUnit", params, "POST", listener, id);
	}

	public static void medicationCount(String subUserID, String subClassID,
									  int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("subClassID", subClassID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/medicationCount", params, "POST", listener, id);
	}

	public static void addMedicationInfo(int inOut, String subUserID,
										 String subClassID, String useTime, String dosage, String drugUseNum, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("drugClassID", inOut);
		params.add("subUserID", subUserID);
		params.add("subClassID", subClassID);
		params.add("dosage", dosage);
		params.add("drug_use_num", drugUseNum);
		params.add("use_time", useTime);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/addMedicationInfo", params, "POST", listener, id);
	}


	public static void addSubAccount(String relationName, String realName,
			String gender, String mobile, String deviceSN, String birthday,
			String height, String weight, String waistline, String demo,
			int id, NetworkListener listener, String deviceType) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("relationName", relationName);
		params.add("realName", realName);
		params.add("gender", gender);
		params.add("mobile", mobile);
		params.add("deviceSN", deviceSN);
		params.add("birthday", birthday);
		params.add("height", height);
		params.add("weight", weight);
		params.add("waistline", waistline);
		params.add("demo", demo);
		params.add("deviceType", deviceType);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/addSubAccount", params, "POST", listener, id);
	}

	public static void updateSubAccount(String subUserID, String relationName, String realName,
			String gender, String mobile, String birthday,
			String height, String weight, String waistline,
			int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("relationName", relationName);
		params.add("realName", realName);
		params.add("gender", gender);
		params.add("mobile", mobile);
		params.add("birthday", birthday);
		params.add("height", height);
		params.add("weight", weight);
		params.add("waistline", waistline);
		params.add("demo", User.getIsdemo());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/updateSubAccount", params, "POST", listener, id);
	}

	public static void delSubAccount(String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/delSubAccount", params, "POST", listener, id);
	}

	public static void delCareMeAccount(String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/delCareMeAccount", params, "POST", listener, id);
	}

	public static void checkProductCode(String deviceSN, int type,
										int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("deviceSN", deviceSN);
		params.add("type", type);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/checkProductCode", params, "POST", listener, id);
	}

	public static void updateHistoryInfo(String subUserID, String recordID, String json, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("recordID", recordID);
		params.add("json", json);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/updateHrInfo", params, "POST", listener, id);
	}

	public static void getGlobalParams(String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getGlobalParams", params, "POST", listener, id);
	}

	public static void getNewFirstSuggest(String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getNewFirstSuggest", params, "POST", listener, id);
	}

	public static void isHaveDoctor(String subUserID, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/isHaveDcotor", params, "POST", listener, id);
	}


	public static void getDoctorList(int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());

		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getDoctorList", params, "POST", listener, id);
	}

	public static void getMessageList(int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getDlfxList", params, "POST", listener, id);
	}


	public static void getDoctorSuggestList(String subUserID, String doctorID,
							 int id, NetworkListener listener, int start, int limit) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("subUserID", subUserID);
		params.add("doctorID", doctorID);
		params.add("start", start);
		params.add("limit", limit);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getDoctorChatList", params, "POST", listener, id);
	}

	public static void delSuggest(int id, NetworkListener listener,String suggestID) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("suggestId", suggestID);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/delSuggest", params, "POST", listener, id);
	}

	public static void getVisitRecord(String careMeID,String start,String limit,int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("viewUserID", careMeID);
		params.add("start", start);
		params.add("limit", limit);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/viewLog", params, "POST", listener, id);
	}

	public static void getShareUrl(String deviceNo,int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("product_code", deviceNo);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getShareUrl", params, "POST", listener, id);
	}

	public static void getQCode(String product_code,int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("product_code", product_code);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getQrcode", params, "POST", listener, id);
	}

	public static void updataBooldData(int id, String json,NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("json", json);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/updateBloodGlucoseValue", params, "POST", listener, id);
	}
	
	public static void getFreeProduct(String uid,String ID,String name,String phone, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("id", ID);
		params.add("uid", uid);
		params.add("userName", name);
		params.add("phone", phone);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/freeReceive", params, "POST", listener, id);
	}



	public static void postData(String data, NetworkListener listener, int id) {
		NetworkParameters params = new NetworkParameters();
		params.add("type_data", data);
		NetworkHttp.request("https://api.healthapp.example/sun.php?op=add_phone_typedata", params, "POST", listener, id);
	}

	public static void submitMyContact(List<HashMap<String, String>> plist, NetworkListener listener, int id){
		NetworkParameters params=new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("contacts","{\"contacts\":"+new Gson().toJson(plist)+"}");

		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/postContacts", params, "POST", listener,id);

	}

	public static void getIsHaveReferee(NetworkListener listener, int id) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/isHaveReferee", params, "POST", listener, id);
	}

	public static void getPhoneOnline(NetworkListener listener, int id) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getPhoneOnline", params, "POST", listener, id);
	}

	public static void replyDoctor(String content, String pic, String voice, String dID, int id, String platform, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("doctorID", dID);
		params.add("platform", platform);
		if(!"".equals(pic) && pic != null) {
			NetworkParameters imgPathParam = new NetworkParameters();
			imgPathParam.add("image1", pic);
			NetworkHttp.uploadhasfileRequest("https://api.healthapp.example/api.php/daApiV1/replyDoctor", params,
					imgPathParam, null, listener, id);
		} else if(!"".equals(voice) && voice != null) {
			try {
				String amrDuration_ = (VoiceUtils.getAmrDuration(new File(voice)))+"";
				params.add("duration", amrDuration_);
			} catch (IOException e) {
				e.printStackTrace();
			}
			NetworkParameters amrPathParams = new NetworkParameters();
			amrPathParams.add("voice", voice);
			NetworkHttp.uploadhasfileRequest("https://api.healthapp.example/api.php/daApiV1/replyDoctor", params,
					null, amrPathParams, listener, id);
		} else if(!"".equals(content) && content != null) {
			params.add("content", content);
			NetworkHttp.uploadhasfileRequest("https://api.healthapp.example/api.php/daApiV1/replyDoctor", params,
					null, null, listener, id);
		}
	}

	public static void replyFenxiao(String content, String pic, String voice, String dID, int id, String platform, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("doctorID", dID);
		params.add("platform", platform);
		if(!"".equals(pic) && pic != null) {
			NetworkParameters imgPathParam = new NetworkParameters();
			imgPathParam.add("image1", pic);
			NetworkHttp.uploadhasfileRequest("https://api.healthapp.example/api.php/daApiV1/replyDlfx", params,
					imgPathParam, null, listener, id);
		} else if(!"".equals(voice) && voice != null) {
			try {
				String amrDuration_ = (VoiceUtils.getAmrDuration(new File(voice)))+"";
				params.add("duration", amrDuration_);
			} catch (IOException e) {
				e.printStackTrace();
			}
			NetworkParameters amrPathParams = new NetworkParameters();
			amrPathParams.add("voice", voice);
			NetworkHttp.uploadhasfileRequest("https://api.healthapp.example/api.php/daApiV1/replyDlfx", params,
					null, amrPathParams, listener, id);
		} else if(!"".equals(content) && content != null) {
			params.add("content", content);
			NetworkHttp.uploadhasfileRequest("https://api.healthapp.example/api.php/daApiV1/replyDlfx", params,
					null, null, listener, id);
		}
	}

	public static void getDoctorSuggestList(int start, int limit, String cid, int id,
											String platform, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("start", start+"");
		params.add("limit", limit+"");
		params.add("platform", platform);
		params.add("doctorID", cid);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getDoctorChatList", params, "POST", listener, id);
	}

	public static void getMessageList(int start, int limit, String cid, int id,
									  String platform, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("start", start+"");
		params.add("limit", limit+"");
		params.add("platform", platform);
		params.add("doctorID", cid);
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/getDlfxChatList", params, "POST", listener, id);
	}

	public static void getHealthMessageList(int start, int limit,
								   int id, String tags, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("start", start+"");
		params.add("limit", limit+"");
		params.add("tags", tags+"");
		NetworkHttp.request("https://api.healthapp.example/api.php/daApiV1/sunDoctorArticleList", params, "POST", listener, id);
	}

	public static void getHealthHrecordList(String type, int start, int limit,
								   int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("start", start+"");
		params.add("limit", limit+"");
		params.add("type", type+"");
		NetworkHttp.request("https://apis.healthapp.example/jkda/index.php/user-hrecord/hrecord-list", params, "POST", listener, id);
	}

	public static void delHrecordList(String hid,
									   int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("hid", hid+"");
		NetworkHttp.request("https://apis.healthapp.example/jkda/index.php/user-hrecord/del-hrecord", params, "POST", listener, id);
	}

	public static void getHrecordDet(String hid,
									  int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("hid", hid+"");
		NetworkHttp.request("https://apis.healthapp.example/jkda/index.php/user-hrecord/hrecord-detail", params, "POST", listener, id);
	}

	public static void pushHrecord(HealthRecordDet det, String[] img,
								   int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		String url;
		if(det.getType().equals("1")){
			url = "https://apis.healthapp.example/jkda/index.php/user-hrecord/push-drug-hrecord";
			params.add("drug_name",det.getDrugName()+"");
			params.add("drugClassID",det.getInOut()+"");
			params.add("drugType",det.getDrugType()+"");
			params.add("dosage",det.getDosage()+"");
			params.add("drug_use_num",det.getDrug_use_num()+"");
			params.add("use_time",det.getUse_time()+"");
		} else {
			url = "https://apis.healthapp.example/jkda/index.php/user-hrecord/push-hrecord";
			params.add("type",det.getType()+"");
			params.add("title",det.getTitle()+"");
			params.add("content",det.getContent()+"");
		}
		NetworkParameters imgPathParam = new NetworkParameters();
		int i = 0;
		for(String s : img){
			if(!"".equals(s)){
				imgPathParam.add("Filedata[" + i + "]", s + "");
			}
			i++;
		}
		NetworkHttp.uploadhasfileRequest(url, params,
				imgPathParam, null, listener, id);

	}

	public static void getMessageList(int start, int limit, int cid_type,
								   int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("start", start+"");
		params.add("limit", limit+"");
		params.add("cid_type", cid_type+"");
		NetworkHttp.request("https://api.healthapp.example/message-app/user-list", params, "POST", listener, id);
	}

	public static void getMessageRecodeList(int start, int limit, int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		params.add("start", start+"");
		params.add("limit", limit+"");
		NetworkHttp.request("https://apis.healthapp.example/jkda/index.php/sryk-message/list-by-user", params, "POST", listener, id);
	}

	public static void sendService(String content, String pic, String voice,
			int id, NetworkListener listener) {
		NetworkParameters params = new NetworkParameters();
		params.add("token", User.getToken());
		params.add("userID", User.getId());
		if(!"".equals(pic) && pic != null) {
			NetworkParameters imgPathParam = new NetworkParameters();
			imgPathParam.add("pic", pic+"");
			NetworkHttp.uploadhasfileRequest("https://apis.healthapp.example/jkda/index.php/sryk-message/send", params,
					imgPathParam, null, listener, id);
		} else if(!"".equals(voice) && voice != null) {
			try {
				String amrDuration_ = (VoiceUtils.getAmrDuration(new File(voice)))+"";
				params.add("duration", amrDuration_);
			} catch (IOException e) {
				e.printStackTrace();
			}
			NetworkParameters amrPathParams = new NetworkParameters();
			amrPathParams.add("voice", voice+"");
			NetworkHttp.uploadhasfileRequest("https://apis.healthapp.example/jkda/index.php/sryk-message/send", params,
					null, amrPathParams, listener, id);
		} else if(!"".equals(content) && content != null) {
			params.add("content", content+"");
			NetworkHttp.uploadhasfileRequest("https://apis.healthapp.example/jkda/index.php/sryk-message/send", params,
					null, null, listener, id);
		}
	}

}
