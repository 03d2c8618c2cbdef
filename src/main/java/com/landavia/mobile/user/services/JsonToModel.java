/*
 * Turns server responses, given as org.json JSONObject instances, into the app's model objects,
 * with one static method per kind of response and no state of its own. Most methods read each
 * field by key with opt calls, so a missing key gives an empty string, zero or a stated default
 * rather than an exception, and build models by hand through setters. Others pass a JSON array's
 * text to Gson with a TypeToken for LinkedList. Three methods fill a list or model the caller
 * passes in, and two also write through User's static methods. Null handling differs per method:
 * many guard the input and nested nodes, while others need them present and throw
 * NullPointerException when they are absent.
 */
package com.landavia.mobile.user.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landavia.mobile.user.models.BloodDetectionModel;
import com.landavia.mobile.user.models.CenterUrlModel;
import com.landavia.mobile.user.models.ClassListModel;
import com.landavia.mobile.user.models.CustomerChatModel;
import com.landavia.mobile.user.models.CustomerInfoModel;
import com.landavia.mobile.user.models.DiseaseListModel;
import com.landavia.mobile.user.models.DiseaseModel;
import com.landavia.mobile.user.models.DoctorFirstAdvised;
import com.landavia.mobile.user.models.DoctorSuggestModel;
import com.landavia.mobile.user.models.DrugClassModel;
import com.landavia.mobile.user.models.DrugRecordModel;
import com.landavia.mobile.user.models.DrugTypeModel;
import com.landavia.mobile.user.models.FavoritesModel;
import com.landavia.mobile.user.models.HabitClassModel;
import com.landavia.mobile.user.models.HabitItemModel;
import com.landavia.mobile.user.models.HabitItemSelectionModel;
import com.landavia.mobile.user.models.HabitSubClassModel;
import com.landavia.mobile.user.models.HabitsModel;
import com.landavia.mobile.user.models.HealthMeasureModel;
import com.landavia.mobile.user.models.HealthMessage;
import com.landavia.mobile.user.models.HealthRecordDet;
import com.landavia.mobile.user.models.HrUserInfoModel;
import com.landavia.mobile.user.models.ItemsModel;
import com.landavia.mobile.user.models.LastMeasureDataModel;
import com.landavia.mobile.user.models.LinkBindDeviceModel;
import com.landavia.mobile.user.models.LoginModel;
import com.landavia.mobile.user.models.MeasureInfoModel;
import com.landavia.mobile.user.models.NotAddFriendModel;
import com.landavia.mobile.user.models.OnLineMessageListModel;
import com.landavia.mobile.user.models.ProductModel;
import com.landavia.mobile.user.models.Record;
import com.landavia.mobile.user.models.RecordDet;
import com.landavia.mobile.user.models.RecordModel;
import com.landavia.mobile.user.models.ServiceModel;
import com.landavia.mobile.user.models.ShareModel;
import com.landavia.mobile.user.models.ShareMsgModel;
import com.landavia.mobile.user.models.SubFriendInfoModel;
import com.landavia.mobile.user.models.SubUserModel;
import com.landavia.mobile.user.models.Suggest;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.models.UserFriendInfoModel;
import com.landavia.mobile.user.models.UserInfoModel;
import com.landavia.mobile.user.models.VisitRecordModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// JSON解析服务类
// 用于解析从服务器返回的JSON数据,并返回对应的数据模型
public class JsonToModel {

    // 获取未添加的好友列表
    public static List<NotAddFriendModel> getNotAddFriend(JSONObject networkJson) {
        // The friend list sits under relativestList. When that key is missing or is not an array,
        // the method returns null rather than an empty list, so callers must check for null.
        // networkJson itself must not be null.
        JSONArray jsonObject = networkJson.optJSONArray("relativestList");
        Gson gson = new Gson();
        List<NotAddFriendModel> notAddFriendList = null;
        if (jsonObject != null) {
            // The anonymous TypeToken subclass keeps the generic element type available at
            // runtime, so Gson builds NotAddFriendModel elements instead of generic maps. Gson
            // matches JSON keys to field names, and the result is a LinkedList.
            notAddFriendList = gson.fromJson(jsonObject.toString(),
                    new TypeToken<LinkedList<NotAddFriendModel>>() {
                    }.getType());
        }
        return notAddFriendList;
    }

    // 登陆返回用户数据
    public static LoginModel getUserID(JSONObject networkJson) {
        // A LoginModel is always returned. With null input, its fields keep whatever the
        // constructor set.
        LoginModel lm = new LoginModel();
        if (networkJson != null) {
            lm.setUserID(networkJson.optString("userID"));
            lm.setToken(networkJson.optString("token"));

            // Besides filling lm, this stores the isdemo flag and the token through User's static
            // setters. The token therefore ends up both in the returned model and on User.
            User.setIsdemo(networkJson.optString("isdemo"));
            User.setToken(networkJson.optString("token"));
        }
        return lm;
    }

    // 回访记录
    public static List<VisitRecordModel> getVisitRecordList(JSONObject networkJson) {
        // There is no null check on networkJson or on the data array, so both must be present. A
        // missing array makes optJSONArray return null, and the loop header then throws.
        List<VisitRecordModel> list = new ArrayList<VisitRecordModel>();
        JSONArray jsonArray = networkJson.optJSONArray("data");
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject returns null for an element that is not an object, and the optString
            // calls below would then throw.
            JSONObject json = jsonArray.optJSONObject(i);
            VisitRecordModel vrm = new VisitRecordModel();
            vrm.setContent(json.optString("content"));
            vrm.setTime(json.optString("time"));
            list.add(vrm);
        }
        return list;
    }

    // 用户登录后获取的首页用户信息
    public static UserInfoModel getUserInfo(JSONObject networkJson) {

        // A model is always returned. With null input, every field keeps its constructor value.
        UserInfoModel userInfoModel = new UserInfoModel();

        if (null != networkJson) {
            userInfoModel.setUserLevel(networkJson.optString("userLevel"));

            userInfoModel.setAddress(networkJson.optString("address"));

            userInfoModel.setAvatarBig(networkJson.optString("avatarBig"));

            userInfoModel.setAvatarSmall(networkJson.optString("avatarSmall"));

            userInfoModel.setBalance(networkJson.optString("balance"));

            userInfoModel.setDeviceSN(networkJson.optString("deviceSN"));

            userInfoModel.setDeviceSN_last(networkJson.optString("deviceSN_last"));

            // optString turns a missing key into "" and a number into its text, so only a value of
            // "1" or the number 1 gives 男. For example, "0", "2" and a missing gender all give 女.
            boolean isMale = networkJson.optString("gender").equals("1");
            userInfoModel.setGender(isMale ? "男" : "女");

            // This uses the same text comparison. "1" gives true, and any other value, including a
            // missing key, gives false.
            boolean isBind = networkJson.optString("hasBindDevice").equals("1");
            userInfoModel.setHasBindDevice(isBind);

            userInfoModel.setMobile(networkJson.optString("mobile"));

            userInfoModel.setUserName(networkJson.optString("userName"));

            userInfoModel.setRegisterDate(networkJson.optString("registerDate"));

            // A missing or non-numeric bindDeviceLevel falls back to 2. subUserList and
            // setUserBingStatus use the same default.
            userInfoModel.setBindDeviceLevel(networkJson.optInt("bindDeviceLevel", 2));

            userInfoModel.setCanAddFriendMaxNum(networkJson.optString("canAddFriendMaxNum"));

            userInfoModel.setMessageReceiveMobile(networkJson.optString("messageReceiveMobile"));
            userInfoModel.setUserVipLevel(networkJson.optString("userVipLevel"));
        }

        return userInfoModel;
    }

    // 获取最新测量数据列表,按测量类型排序
    public static List<LastMeasureDataModel> getLastMeasureDataList(JSONObject networkJson) {
        // The method returns an empty list, not null, when the input or healthInfo is missing.
        List<LastMeasureDataModel> list = new ArrayList<LastMeasureDataModel>();
        if (null != networkJson) {
            JSONArray askObj = networkJson.optJSONArray("healthInfo");
            if (null != askObj) {
                for (int i = 0; i < askObj.length(); i++) {
                    LastMeasureDataModel lmm = new LastMeasureDataModel();
                    // opt returns the raw element before the cast. A null element passes the cast
                    // and is skipped below, but an element of another type, such as a string,
                    // would throw ClassCastException.
                    JSONObject jsonObj = (JSONObject) askObj.opt(i);
                    if (null != jsonObj) {
                        lmm.setId(jsonObj.optString("id"));
                        lmm.setMeasure_value(jsonObj.optString("measure_value"));
                        lmm.setMeasure_type(jsonObj.optInt("measure_type"));
                        lmm.setTime(jsonObj.optString("time"));
                        lmm.setFriendlyTime(jsonObj.optString("friendlyTime"));
                        // level and percentage become 0 when they are missing or not numeric.
                        lmm.setLevel(jsonObj.optInt("level", 0));
                        lmm.setPercentage(jsonObj.optInt("percentage", 0));
                        list.add(lmm);
                    }
                }

                if (!list.isEmpty()) {
                    // Sorting makes the result order depend only on measure_type, not on the order
                    // the server sent. Collections.sort is stable, so entries with equal types
                    // keep their server order. For example, types arriving as 3, 1, 2 come out as
                    // 1, 2, 3.
                    Collections.sort(list, new Comparator<LastMeasureDataModel>() {

                        @Override
                        public int compare(LastMeasureDataModel lhs, LastMeasureDataModel rhs) {
                            // The result is negative when lhs has the smaller type. For example,
                            // lhs 1 and rhs 3 give -2, so type 1 is placed before type 3.
                            return lhs.getMeasure_type() - rhs.getMeasure_type();
                        }
                    });
                }
            }
        }
        return list;
    }

    // 获取分享列表
    public static List<ShareModel> getShareList(JSONObject networkJson) {
        // The method returns an empty list when the input or shareList is missing. Null elements
        // are skipped, so the list can be shorter than the array.
        List<ShareModel> list = new ArrayList<ShareModel>();
        if (null != networkJson) {
            JSONArray askObj = networkJson.optJSONArray("shareList");
            if (null != askObj) {
                for (int i = 0; i < askObj.length(); i++) {
                    JSONObject jsonObj = (JSONObject) askObj.opt(i);

                    if (null != jsonObj) {
                        ShareModel sm = new ShareModel();
                        sm.setShareID(jsonObj.optString("shareID"));
                        sm.setUserName(jsonObj.optString("userName"));
                        sm.setUserAvatar(jsonObj.optString("userAvatar"));
                        list.add(sm);
                    }
                }
            }
        }
        return list;
    }

    // 获取关心列表
    public static List<FavoritesModel> getfavoritesList(JSONObject networkJson) {
        // This follows the same pattern as getShareList but reads favoritesList and keeps a url
        // instead of a shareID for each entry. The result is empty, never null, when data is
        // missing.
        List<FavoritesModel> list = new ArrayList<FavoritesModel>();
        if (null != networkJson) {
            JSONArray askObj = networkJson.optJSONArray("favoritesList");
            if (null != askObj) {
                for (int i = 0; i < askObj.length(); i++) {
                    JSONObject jsonObj = (JSONObject) askObj.opt(i);

                    if (null != jsonObj) {
                        FavoritesModel fm = new FavoritesModel();
                        fm.setUrl(jsonObj.optString("url"));
                        fm.setUserName(jsonObj.optString("userName"));
                        fm.setUserAvatar(jsonObj.optString("userAvatar"));
                        list.add(fm);
                    }
                }
            }

        }
        return list;
    }

    // 获取子用户信息
    public static List<SubUserModel> subUserList(JSONObject networkJson) {
        // The method returns one SubUserModel per non-null object under subUserList, or an empty
        // list when the input or the key is missing.
        List<SubUserModel> list = new ArrayList<SubUserModel>();
        if (null != networkJson) {
            JSONArray askObj = networkJson.optJSONArray("subUserList");
            if (null != askObj) {
                for (int i = 0; i < askObj.length(); i++) {
                    JSONObject jsonObj = (JSONObject) askObj.opt(i);

                    if (null != jsonObj) {
                        SubUserModel sum = new SubUserModel();
                        sum.setDeviceSN(jsonObj.optString("deviceSN"));
                        sum.setGender(jsonObj.optString("gender"));
                        sum.setMobile(jsonObj.optString("mobile"));
                        sum.setRelationName(jsonObj.optString("relationName"));
                        sum.setSubUserID(jsonObj.optString("subUserID"));
                        sum.setSubUserName(jsonObj.optString("subUserName"));
                        sum.setUpdateTime(jsonObj.optString("updateTime"));
                        // hasBindDevice is kept as the raw string here, while getUserInfo turns
                        // the same key into a boolean. Callers compare the text themselves.
                        sum.setHasBindDevice(jsonObj.optString("hasBindDevice"));
                        sum.setSubUserAvatar(jsonObj.optString("subUserAvatar"));
                        sum.setBirthday(jsonObj.optString("birthday"));
                        sum.setHeight(jsonObj.optString("height"));
                        sum.setWeight(jsonObj.optString("weight"));
                        sum.setWaistline(jsonObj.optString("waistline"));
                        // A missing or non-numeric bindDeviceLevel becomes 2, the same default
                        // getUserInfo uses.
                        sum.setBindDeviceLevel(jsonObj.optInt("bindDeviceLevel", 2));
                        sum.setUserLevel(jsonObj.optString("userLevel"));
                        sum.setUserVipLevel(jsonObj.optString("userVipLevel"));
                        sum.setHasSee(jsonObj.optString("hasSee"));
                        sum.setFriendMobile(jsonObj.optString("friendMobile"));
                        list.add(sum);
                    }
                }
            }

        }
        return list;
    }

    // 体检历史信息列表
    public static void getHrHistoryList(JSONObject networkJson, DiseaseListModel dlm) {
        // Results are appended to the caller's dlm, and its existing contents stay. The method
        // walks three levels, disease classes, their records and each record's items, and returns
        // nothing.
        if (null != networkJson) {
            JSONArray diseaseArray = networkJson.optJSONArray("diseaseClasses");
            if (null != diseaseArray) {
                for (int i = 0; i < diseaseArray.length(); i++) {
                    DiseaseModel disease = new DiseaseModel();
                    JSONObject jsonObj = (JSONObject) diseaseArray.opt(i);
                    if (null != jsonObj) {
                        disease.setClassID(jsonObj.optString("classID"));
                        disease.setClassName(jsonObj.optString("className"));

                        JSONArray recordArray = jsonObj.optJSONArray("records");
                        if (null != recordArray) {

                            for (int j = 0; j < recordArray.length(); j++) {

                                // The record is created before the null check, but only records
                                // from non-null JSON objects are added.
                                RecordModel record = new RecordModel();
                                JSONObject recordJson = (JSONObject) recordArray.opt(j);
                                if (null != recordJson) {
                                    record.setRecordID(recordJson.optString("recordID"));

                                    JSONArray itemArray = recordJson.optJSONArray("items");
                                    if (null != itemArray) {
                                        for (int n = 0; n < itemArray.length(); n++) {
                                            ItemsModel itemModel = new ItemsModel();
                                            JSONObject itemJson = (JSONObject) itemArray.opt(n);
                                            if (null != itemJson) {
                                                itemModel.setItemID(itemJson.optString("itemID"));
                                                itemModel.setItemName(itemJson.optString("itemName"));
                                                itemModel.setItemValue(itemJson.optString("itemValue"));
                                                record.getItems().add(itemModel);
                                            }
                                        }
                                    }
                                    // A record is added even when its items array is missing or
                                    // empty, so records with zero items can appear.
                                    disease.getRecords().add(record);
                                }
                            }
                        }
                        // A disease is added once all its records are read, even when its records
                        // array is missing, which leaves it with no records.
                        dlm.add(disease);
                    }
                }
            }
        }
    }

    // 体检列表中，体检项目的内容
    public static ClassListModel getItemsList(JSONObject networkJson) {
        // The method reads two levels: each entry under items becomes a ClassModel holding its
        // itemSelections. An empty ClassListModel comes back when the input or the array is
        // missing.
        ClassListModel classList = new ClassListModel();
        if (null != networkJson) {
            JSONArray classArray = networkJson.optJSONArray("items");
            if (null != classArray) {
                for (int i = 0; i < classArray.length(); i++) {
                    JSONObject jsonObj = (JSONObject) classArray.opt(i);
                    if (null != jsonObj) {
                        ClassListModel.ClassModel classModel = new ClassListModel.ClassModel();
                        classModel.setItemID(jsonObj.optString("itemID"));
                        classModel.setItemName(jsonObj.optString("itemName"));
                        // itemType becomes 0 when it is missing or not numeric.
                        classModel.setItemType(jsonObj.optInt("itemType"));

                        JSONArray selectionArray = jsonObj.optJSONArray("itemSelections");
                        if (null != selectionArray) {
                            for (int j = 0; j < selectionArray.length(); j++) {
                                JSONObject selectionJson = (JSONObject) selectionArray.opt(j);
                                if (null != selectionJson) {
                                    ClassListModel.SelectionModel selectionModel = new ClassListModel.SelectionModel();
                                    selectionModel.setSelectionName(selectionJson.optString("selectionName"));
                                    selectionModel.setSelectionValue(selectionJson.optString("selectionValue"));

                                    classModel.add(selectionModel);
                                }
                            }
                        }
                        // The class is added after its selections, so a class with a missing
                        // itemSelections array is still listed, just with no selections.
                        classList.add(classModel);
                    }
                }
                return classList;
            }
        }
        return classList;
    }

    // 保存体检内容列表要用的数据
    public static DiseaseModel getAddRecordModel(JSONObject networkJson) {
        // Only a null networkJson is guarded. classDetail, its records array, each record's items
        // array and every element must all be present as objects, or the nested calls throw
        // NullPointerException.
        DiseaseModel model = new DiseaseModel();
        if (null != networkJson) {
            JSONObject diseaseObject = networkJson.optJSONObject("classDetail");
            model.setClassID(diseaseObject.optString("classID"));
            model.setClassName(diseaseObject.optString("className"));

            JSONArray recordsArray = diseaseObject.optJSONArray("records");
            for (int i = 0; i < recordsArray.length(); i++) {
                RecordModel recordModel = new RecordModel();
                JSONObject recordObject = (JSONObject) recordsArray.opt(i);
                recordModel.setRecordID(recordObject.optString("recordID"));

                JSONArray itemsArray = recordObject.optJSONArray("items");
                for (int j = 0; j < itemsArray.length(); j++) {
                    ItemsModel itemModel = new ItemsModel();
                    JSONObject itemObject = (JSONObject) itemsArray.opt(j);
                    itemModel.setItemID(itemObject.optString("itemID"));
                    itemModel.setItemName(itemObject.optString("itemName"));
                    itemModel.setItemValue(itemObject.optString("itemValue"));

                    recordModel.getItems().add(itemModel);
                }
                // Each record is attached to the model only after all its items are added.
                model.getRecords().add(recordModel);
            }
            return model;
        }
        return model;
    }

    // 保存体检列表要用的用户数据
    public static HrUserInfoModel getHrUserInfo(JSONObject networkJson) {
        // The fields come from the nested usersInfo object. If it or the input is missing, an
        // empty model is returned.
        HrUserInfoModel model = new HrUserInfoModel();
        if (networkJson != null) {
            JSONObject jsonObj = networkJson.optJSONObject("usersInfo");
            if (jsonObj != null) {
                model.setBirthday(jsonObj.optString("birthday"));
                // The JSON key blood_type feeds setBooldType, while blood_type_id is stored
                // separately through its own setter.
                model.setBooldType(jsonObj.optString("blood_type"));
                model.setBlood_type_id(jsonObj.optString("blood_type_id"));
                model.setHearing(jsonObj.optString("hearing"));
                model.setHeight(jsonObj.optString("height"));
                model.setHip(jsonObj.optString("hip"));
                model.setPhysique(jsonObj.optString("physique"));
                model.setSight(jsonObj.optString("sight"));
                model.setWaistline(jsonObj.optString("waistline"));
                model.setWeight(jsonObj.optString("weight"));
                model.setRealName(jsonObj.optString("real_name"));
                model.setGender(jsonObj.optString("gender"));
                model.setMessageReceiveMobile(jsonObj.optString("messageReceiveMobile"));
            }
        }
        return model;
    }

    // 获取用户有血糖测量记录的年、月、日（排序后）
    public static MeasureInfoModel getUserMeasureData(JSONObject networkJson) {
        // dateInfo holds nested objects keyed by year, then by month, then by day. Only the keys
        // are used, and the day values are never read. For example, {"2015":{"3":{"7":…,"12":…}}}
        // yields year 2015 holding month 3 with days 7 and 12.
        JSONObject jsonObject = networkJson;
        MeasureInfoModel measureDataModel = new MeasureInfoModel();
        MeasureInfoModel.YearModel yearModel;
        MeasureInfoModel.MonthModel monthModel;
        
        if (null != jsonObject) {
            JSONObject yearJsonObject = jsonObject.optJSONObject("dateInfo");
            // Without dateInfo the model is returned with no years.
            if( null!=yearJsonObject){
                JSONObject monthJsonObject;
                JSONObject dayJsonObject;
                
                Iterator<?> yearIter;
                Iterator<?> monthIter;
                Iterator<?> dayIter;
                
                String keyYear, keyMonth, keyDay; // 年月日

                yearIter = yearJsonObject.keys();

                while (yearIter.hasNext()) {// 年循环
                    keyYear = (String) yearIter.next();
                    yearModel = new MeasureInfoModel.YearModel();
                    // Integer.parseInt throws NumberFormatException for any non-numeric key at any
                    // of the three levels. Nothing here catches it, so it reaches the caller.
                    yearModel.setValue(Integer.parseInt(keyYear));
    
                    monthJsonObject = yearJsonObject.optJSONObject(keyYear);
                    // Each year value must itself be a JSON object. Otherwise optJSONObject
                    // returns null and keys() throws NullPointerException. The same holds for each
                    // month's value at the day level.
                    monthIter = monthJsonObject.keys();
                    while (monthIter.hasNext()) {// 月循环
                        keyMonth = (String) monthIter.next();
                        monthModel = new MeasureInfoModel.MonthModel();
                        monthModel.setValue(Integer.parseInt(keyMonth));   
                        
                        dayJsonObject = monthJsonObject.optJSONObject(keyMonth);
                        
                        dayIter = dayJsonObject.keys();
                        while (dayIter.hasNext()) {// 日循环
                            keyDay = (String) dayIter.next();
                            monthModel.add(Integer.parseInt(keyDay)); 
                        }
                        // sort is called on each model only after all its children have been
                        // added: days within a month, then months within a year, then the years on
                        // the top model.
                        monthModel.sort();
                        yearModel.add(monthModel);
                    }
                    yearModel.sort();
                    measureDataModel.add(yearModel);
                }
                measureDataModel.sort();
            }
        }
        return measureDataModel;
    }

    // 获取商城产品
    public static List<ProductModel> getProductInfoList(JSONObject networkJson) {
        // The method returns one ProductModel per non-null object under productList, or an empty
        // list when the input or the key is missing.
        List<ProductModel> list = new ArrayList<ProductModel>();
        if (null != networkJson) {
            JSONArray askObj = networkJson.optJSONArray("productList");
            if (null != askObj) {
                for (int i = 0; i < askObj.length(); i++) {
                    JSONObject jsonObj = (JSONObject) askObj.opt(i);

                    if (null != jsonObj) {
                        ProductModel pm = new ProductModel();

                        pm.setProductID(jsonObj.optString("productID"));
                        pm.setProductName(jsonObj.optString("productName"));
                        pm.setProductImageBig(jsonObj.optString("productImageBig"));
                        pm.setProductImageSmall(jsonObj.optString("productImageSmall"));
                        pm.setProductIntro(jsonObj.optString("productIntro"));
                        pm.setProductPrice(jsonObj.optString("productPrice"));
                        // isLimited is read as an int and becomes 0 when it is missing or not
                        // numeric.
                        pm.setIsLimited(jsonObj.optInt("isLimited"));

                        list.add(pm);
                    }
                }
            }

        }
        return list;
    }

    // 获取血糖测量图表数据
    public static HealthMeasureModel getHealthMeasureList(JSONObject networkJson) {
        // The chart data sits under measureDate. The method fills its scalar fields, then one list
        // of YBandModel from yBand and one of SeriesModel from data. An empty model is returned
        // when measureDate or the input is missing.
        HealthMeasureModel model = new HealthMeasureModel();
        if (null != networkJson) {
            JSONObject data = networkJson.optJSONObject("measureDate");
            if (null != data) {
                model.setShowName(data.optString("showName"));
                // maxnum, minnum and count use optInt, so a missing value reads as 0, not as an
                // absent bound.
                model.setMaxnum(data.optInt("maxnum"));
                model.setMinnum(data.optInt("minnum"));
                model.setCount(data.optInt("count"));
                model.setLastDate(data.optString("lastDate"));

                // 设置YBand显示
                JSONArray yBandArray = data.optJSONArray("yBand");
                // Each band or series array is optional on its own. A missing yBand still lets the
                // series be read, and the reverse.
                if (null != yBandArray) {
                    for (int i = 0; i < yBandArray.length(); i++) {
                        JSONObject json = (JSONObject) yBandArray.opt(i);
                        if (null != json) {
                            HealthMeasureModel.YBandModel yBandModel = new HealthMeasureModel.YBandModel();
                            yBandModel.setColor(json.optString("color"));
                            yBandModel.setHeight(json.optInt("height"));
                            yBandModel.setLabel(json.optString("label"));
                            yBandModel.setValue(json.optInt("value"));
                            model.addYBands(yBandModel);
                        }
                    }
                }

                // 设置报表显示数据
                JSONArray seriesArray = data.optJSONArray("data");
                if (null != seriesArray) {
                    for (int i = 0; i < seriesArray.length(); i++) {
                        JSONObject json = (JSONObject) seriesArray.opt(i);
                        if (null != json) {
                            HealthMeasureModel.SeriesModel seriesModel = new HealthMeasureModel.SeriesModel();
                            seriesModel.setCnt(json.optInt("cnt"));
                            // xLabel and yValue are read as ints, while xValue and yLabel are read
                            // as strings. optInt turns numeric text into its number and anything
                            // else into 0.
                            seriesModel.setxLabel(json.optInt("xLabel"));
                            seriesModel.setxValue(json.optString("xValue"));
                            seriesModel.setyLabel(json.optString("yLabel"));
                            seriesModel.setyValue(json.optInt("yValue"));
                            model.addSeries(seriesModel);
                        }
                    }
                }
            }
        }
        return model;
    }

    // 获取健康习惯列表
    public static HabitsModel getHabitsData(JSONObject networkJson) {
        // The method walks four levels: classes, subClass, items and itemSelections. Only
        // networkJson is checked. Every array at every level must be present and every element
        // must be an object, or a NullPointerException is thrown partway through the tree.
        HabitsModel habitsModel = new HabitsModel();
        if (null != networkJson) {
            JSONArray classArray = networkJson.optJSONArray("classes");

            for (int i = 0; i < classArray.length(); i++) {

                JSONObject classJson = classArray.optJSONObject(i);

                HabitClassModel classModel = new HabitClassModel();
                classModel.setClassID(classJson.optString("classID"));
                classModel.setClassName(classJson.optString("className"));

                JSONArray subClassArray = classJson.optJSONArray("subClass");
                for (int j = 0; j < subClassArray.length(); j++) {

                    JSONObject subClassJson = subClassArray.optJSONObject(j);

                    HabitSubClassModel subClassModel = new HabitSubClassModel();
                    subClassModel.setSubClassID(subClassJson.optString("subClassID"));
                    subClassModel.setSubClassName(subClassJson.optString("subClassName"));

                    JSONArray itemArray = subClassJson.optJSONArray("items");
                    for (int k = 0; k < itemArray.length(); k++) {

                        JSONObject itemJson = itemArray.optJSONObject(k);

                        HabitItemModel itemModel = new HabitItemModel();
                        itemModel.setItemID(itemJson.optString("itemID"));
                        itemModel.setItemName(itemJson.optString("itemName"));
                        // The user's current choice is kept on the item itself, apart from the
                        // list of selections offered.
                        itemModel.setUserSelectedValue(itemJson.optString("userSelectedValue"));

                        JSONArray itemSelectionArray = itemJson.optJSONArray("itemSelections");
                        for (int l = 0; l < itemSelectionArray.length(); l++) {

                            JSONObject itemSelectionJson = itemSelectionArray.optJSONObject(l);

                            HabitItemSelectionModel itemSelectionModel = new HabitItemSelectionModel();
                            itemSelectionModel.setSelectionName(itemSelectionJson.optString("selectionName"));
                            // selectionType becomes 0 when it is missing or not numeric.
                            itemSelectionModel.setSelectionType(itemSelectionJson.optInt("selectionType"));
                            itemSelectionModel.setSelectionValue(itemSelectionJson.optString("selectionValue"));

                            itemModel.add(itemSelectionModel);
                        }

                        subClassModel.add(itemModel);
                    }

                    classModel.add(subClassModel);
                }

                // A class is added only after its whole subtree is built, so a thrown exception
                // leaves habitsModel without that class.
                habitsModel.add(classModel);
            }
        }
        return habitsModel;
    }

    // 获取血检项目列表
    public static void bloodDetectionList(JSONObject networkJson, List<BloodDetectionModel> list) {
        // Entries are appended to the caller's list. The data array must be present, and each
        // element must be a non-null object, or the optString calls throw.
        JSONArray jsonList = networkJson.optJSONArray("data");
        for (int i = 0; i < jsonList.length(); i++) {
            JSONObject dept = (JSONObject) jsonList.opt(i);
            BloodDetectionModel model = new BloodDetectionModel();
            model.setId(dept.optString("id"));
            model.setContent(dept.optString("content"));
            model.setUpdateTime(dept.optString("updateTime"));
            model.setHasSee(dept.optString("hasSee"));
            list.add(model);

        }

    }

    // 获取最新诊断数据
    public static DoctorFirstAdvised getNewFirstSuggest(JSONObject networkJson) {

        // suggest must be present as an object. Otherwise toString on null throws
        // NullPointerException. Gson maps its keys by field name onto a new DoctorFirstAdvised.
        JSONObject jsonObject = (JSONObject) networkJson.opt("suggest");
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), DoctorFirstAdvised.class);
    }

    // 获取所有医生建议
    public static List<Suggest> getDoctorSuggestList(JSONObject networkJson) {
        // The method returns null, not an empty list, when data is missing. It returns a
        // Gson-built LinkedList of Suggest otherwise.
        JSONArray jsonObject = networkJson.optJSONArray("data");
        Gson gson = new Gson();
        List<Suggest> suggestList = null;

        if (jsonObject != null) {
            suggestList = gson.fromJson(jsonObject.toString(), new TypeToken<LinkedList<Suggest>>() {
            }.getType());
        }
        return suggestList;
    }

    // 获取血检项目信息
    public static BloodDetectionModel bloodDetectionInfo(JSONObject networkJson) {
        // data must be present as an object. Unlike the entries built in bloodDetectionList,
        // hasSee is not read here.
        BloodDetectionModel model = new BloodDetectionModel();
        JSONObject askObj = networkJson.optJSONObject("data");
        model.setId(askObj.optString("id"));
        model.setContent(askObj.optString("content"));
        model.setUpdateTime(askObj.optString("updateTime"));
        return model;
    }

    // 保存用户当前设备的绑定状态
    public static void setUserBingStatus(JSONObject networkJson) {
        // data must be present. The method writes the same binding values to the objects returned
        // by User.getInfo() and User.getCurrentUser(), and returns nothing.
        JSONObject askObj = networkJson.optJSONObject("data");
        // 设置全局用户绑定信息
        User.getInfo().setBindDeviceLevel(askObj.optInt("bindDeviceLevel", 2));
        User.getInfo().setDeviceSN(askObj.optString("deviceSN"));
        User.getInfo().setHasBindDevice(askObj.optInt("hasBindDevice") != 0);

        User.getCurrentUser().setBindDeviceLevel(askObj.optInt("bindDeviceLevel", 2));
        User.getCurrentUser().setDeviceSN(askObj.optString("deviceSN"));
        User.getCurrentUser().setHasBindDevice(askObj.optString("hasBindDevice"));
    }

    /**
     * The method returns the createTime string from data, or "" when that key is missing. The data
     * object itself must be present.
     */
    public static String getMsgCreatTime(JSONObject networkJson) {
        JSONObject askObj = networkJson.optJSONObject("data");
        return askObj.optString("createTime");
    }

    // 获取客户信息
    public static CustomerInfoModel getCustomerInfo(JSONObject networkJson) {
        // The fields come from data, which must be present as an object. Missing fields become
        // empty strings.
        CustomerInfoModel cim = new CustomerInfoModel();
        JSONObject jsonObj = networkJson.optJSONObject("data");
        cim.setCustomerName(jsonObj.optString("customerName"));
        cim.setAvatarSmall(jsonObj.optString("avatarSmall"));
        cim.setAvatarBig(jsonObj.optString("avatarBig"));
        cim.setMobile(jsonObj.optString("mobile"));
        cim.setAboutMe(jsonObj.optString("aboutMe"));
        return cim;
    }

    // 客户与客服之间的聊天信息
    public static void getMsgList(LinkedList<CustomerChatModel> list, boolean addFirst, JSONObject networkJson) {
        // The caller's list is changed in place. With addFirst, the array is read from its end and
        // each message goes to the head. Otherwise the array is read from its start and each
        // message goes to the tail. Either way the array's order is kept in the list.
        JSONArray askObj = networkJson.optJSONArray("data");
        for (int i = 0; i < askObj.length(); i++) {
            JSONObject jsonObj;
            if (addFirst) {
                // 倒序读取后逐条插到表头,保持原有顺序
                jsonObj = (JSONObject) askObj.opt(askObj.length() - 1 - i);
            } else {
                jsonObj = (JSONObject) askObj.opt(i);
            }

            // Each element must be a non-null object, because the cast above lets null through and
            // the optString calls would then throw.
            CustomerChatModel ccm = new CustomerChatModel();
            ccm.setMsgID(jsonObj.optString("msgID"));
            ccm.setSenderID(jsonObj.optString("senderID"));
            ccm.setReceiverID(jsonObj.optString("receiverID"));
            ccm.setUserName(jsonObj.optString("userName"));
            ccm.setUserAvatar(jsonObj.optString("userAvatar"));
            ccm.setSendTime(jsonObj.optString("sendTime"));
            ccm.setContent(jsonObj.optString("content"));
            if (addFirst) {
                list.addFirst(ccm);
            } else {
                list.add(ccm);
            }
        }
    }

    // 药物记录列表
    public static List<DrugRecordModel> drugList(JSONObject networkJson) {
        // There are three outcomes: an empty ArrayList when the input or itemList is missing, a
        // Gson-built LinkedList when itemList is present, and a NullPointerException when the
        // input exists but has no data object.
        List<DrugRecordModel> list = new ArrayList<DrugRecordModel>();
        Gson gson = new Gson();
        if (networkJson != null) {
            JSONArray jsonArray = networkJson.optJSONObject("data").optJSONArray("itemList");
            if (jsonArray != null) {
                list = gson.fromJson(jsonArray.toString(), new TypeToken<LinkedList<DrugRecordModel>>() {
                }.getType());
            }
        }

        return list;
    }

    // 药物大类列表
    public static List<DrugClassModel> drugClassList(JSONObject networkJson) {

        // The data array must be present. Null or non-object elements are skipped. medicationTime,
        // drugUnit and medicationCount repeat this loop but keep one string per element instead of
        // a model.
        List<DrugClassModel> medicationTimeList = new ArrayList<DrugClassModel>();
        JSONArray jsonArray = networkJson.optJSONArray("data");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (null != json) {
                DrugClassModel dcm = new DrugClassModel();
                dcm.setSubClassID(json.optString("subClassID"));
                dcm.setSubClassName(json.optString("subClassName"));
                dcm.setSubClassInfo(json.optString("subClassInfo"));
                medicationTimeList.add(dcm);
            }

        }

        return medicationTimeList;
    }

    // 药物时间列表
    public static List<String> medicationTime(JSONObject networkJson) {

        List<String> medicationTimeList = new ArrayList<String>();
        JSONArray jsonArray = networkJson.optJSONArray("data");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (null != json) {

                // Each element contributes its timeName, and a missing key adds "" rather than
                // skipping the entry.
                medicationTimeList.add(json.optString("timeName"));
            }

        }

        return medicationTimeList;
    }

    // 药物类型列表
    public static List<DrugTypeModel> drugType(JSONObject networkJson) {

        List<DrugTypeModel> medicationTimeList = new ArrayList<DrugTypeModel>();
        JSONArray jsonArray = networkJson.optJSONArray("data");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (null != json) {
                DrugTypeModel dtm = new DrugTypeModel();
                // JSON keys are case-sensitive, so these two need the capitalised names DrugType
                // and DrugTypeName.
                dtm.setDrugType(json.optString("DrugType"));
                dtm.setDrugTypeName(json.optString("DrugTypeName"));

                medicationTimeList.add(dtm);
            }

        }

        return medicationTimeList;
    }

    // 药物单位列表
    public static List<String> drugUnit(JSONObject networkJson) {

        List<String> drugUnitList = new ArrayList<String>();
        JSONArray jsonArray = networkJson.optJSONArray("data");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (null != json) {
                // A missing unitName adds "", so the list always has one entry per object element.
                drugUnitList.add(json.optString("unitName"));
            }

        }

        return drugUnitList;
    }

    // 药物片数列表
    public static List<String> medicationCount(JSONObject networkJson) {

        List<String> medicationCountList = new ArrayList<String>();
        JSONArray jsonArray = networkJson.optJSONArray("data");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (null != json) {
                // countName is kept as text even when the server sends a number, because optString
                // turns it into its text.
                medicationCountList.add(json.optString("countName"));
            }

        }

        return medicationCountList;
    }

    // 获取URL
    public static CenterUrlModel getSunCenterInfo(JSONObject networkJson) {

        // data must be present as an object. The four fields are copied as strings, with "" for
        // any that are missing.
        CenterUrlModel cum = new CenterUrlModel();
        JSONObject json = networkJson.optJSONObject("data");

        cum.setDocConfirmCode(json.optString("docConfirmCode"));
        cum.setSunCenterUrl(json.optString("sunCenterUrl"));
        cum.setSunCoreIIUrl(json.optString("sunCoreIIUrl"));
        cum.setTestPaperUrl(json.optString("testPaperUrl"));

        return cum;
    }

    /**
     * This reads type and info straight from the top level, with no data wrapper. type becomes 1
     * when it is missing or not numeric.
     */
    public static UserFriendInfoModel checkProductCode(JSONObject networkJson) {
        UserFriendInfoModel userFriendInfoModel = new UserFriendInfoModel();
        userFriendInfoModel.setType(networkJson.optInt("type", 1));
        userFriendInfoModel.setInfo(networkJson.optString("info"));
        return userFriendInfoModel;
    }

    /**
     * The four counters are kept as strings from data. When data is missing, an empty model is
     * returned instead of throwing.
     */
    public static SubFriendInfoModel getGlobalParams(JSONObject networkJson) {

        SubFriendInfoModel globalDataModel = new SubFriendInfoModel();
        JSONObject json = networkJson.optJSONObject("data");
        if (json != null) {
            globalDataModel.setGlucoseNum(json.optString("glucoseNum"));
            globalDataModel.setCareFriendUpdateNum(json.optString("careFriendUpdateNum"));
            globalDataModel.setCareMeNum(json.optString("careMeNum"));
            globalDataModel.setWhoCareMeNum(json.optString("whoCareMeNum"));
        }
        return globalDataModel;
    }

    // 获取分享的内容
    public static ShareMsgModel getShareMsg(JSONObject networkJson) {

        // The four share fields come from data. With no data, the model is returned empty.
        ShareMsgModel model = new ShareMsgModel();
        JSONObject json = networkJson.optJSONObject("data");
        if (json != null) {
            model.setContent(json.optString("content"));
            model.setTitle(json.optString("title"));
            model.setImg(json.optString("img"));
            model.setUrl(json.optString("url"));
        }
        return model;
    }

    /**
     * Only url and image come from the response, and the image is read from img_url where
     * getShareMsg uses img. Content and title are fixed strings, set only when data is present, so
     * a missing data object leaves all four fields empty.
     */
    public static ShareMsgModel getShareQModel(JSONObject networkJson) {

        ShareMsgModel model = new ShareMsgModel();
        JSONObject json = networkJson.optJSONObject("data");
        if (json != null) {
            model.setContent("我正在使用示例芯智能血糖仪,下载健康档案App(app.example/wap.php),然后扫描下方二维码,即可关心我的血糖健康.");
            model.setTitle("示例芯智能血糖仪");
            model.setUrl(json.optString("url"));
            model.setImg(json.optString("img_url"));
        }
        return model;
    }

    // 获取用户联动的设备信息列表
    public static List<LinkBindDeviceModel> getLinkDeviceList(JSONObject json) {
        // The device list sits under bindList. The method returns null when the key is missing,
        // and json must not be null.
        JSONArray jsonObject = json.optJSONArray("bindList");
        Gson gson = new Gson();
        List<LinkBindDeviceModel> deviceList = null;
        if (jsonObject != null) {
            deviceList = gson.fromJson(jsonObject.toString(), new TypeToken<LinkedList<LinkBindDeviceModel>>() {
            }.getType());
        }

        return deviceList;
    }

    // 判断订阅的结果
    public static boolean subResult(JSONObject json) {
        // The result defaults to false. It becomes true only when status.code reads as "0", and
        // any other code, for example "1", gives false.
        boolean isSubResult = false;
        try {
            // Reparsing json from its text builds a separate object. If json is null, the
            // NullPointerException here is caught below and false is returned.
            JSONObject j = new JSONObject(json.toString());
            // getJSONObject and getString throw JSONException when status or code is missing. The
            // catch turns that into false after printing the trace.
            JSONObject statusJson = j.getJSONObject("status");
            String code = statusJson.getString("code");

            if (code.equals("0")) {
                isSubResult = true;
            } else {
                isSubResult = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSubResult;
    }

    // 所有医生建议
    public static List<DoctorSuggestModel> getAllDoctorSuggests(JSONObject json) {
        // The doctor list sits under doctorList. The method returns null when that key is missing.
        JSONArray jsonObject = json.optJSONArray("doctorList");
        Gson gson = new Gson();
        List<DoctorSuggestModel> msg = null;
        if (jsonObject != null) {
            msg = gson.fromJson(jsonObject.toString(), new TypeToken<LinkedList<DoctorSuggestModel>>() {
            }.getType());
        }
        return msg;
    }

    // 获取健康档案项目列表
    public static List<HealthMessage> getHealthMessage(JSONObject json) {
        // data must be present. When itemList is missing, null is returned, not an empty list.
        JSONArray jsonObject = json.optJSONObject("data").optJSONArray("itemList");
        Gson gson = new Gson();
        List<HealthMessage> msg = null;
        if (jsonObject != null) {
            msg = gson.fromJson(jsonObject.toString(), new TypeToken<LinkedList<HealthMessage>>() {
            }.getType());
        }
        return msg;
    }

    /**
     * The path is the same as in getHealthMessage, data then itemList, but with Record as the
     * element type. The method returns null when itemList is missing and throws when data is
     * missing.
     */
    public static List<Record> getHRecordList(JSONObject json) {
        JSONArray jsonObject = json.optJSONObject("data").optJSONArray("itemList");
        Gson gson = new Gson();
        List<Record> msg = null;
        if (jsonObject != null) {
            msg = gson.fromJson(jsonObject.toString(), new TypeToken<LinkedList<Record>>() {
            }.getType());
        }
        return msg;
    }

    /**
     * content is read with getString, which throws JSONException when the key is missing, and pic
     * must be an array of strings. Only JSONException is caught, and det is then returned with
     * whatever was set before the throw.
     */
    public static RecordDet getHRecordDet(JSONObject json) {

        JSONObject optJSONObject = json.optJSONObject("data");
        RecordDet det = new RecordDet();
        try {
            det.setContent(optJSONObject.getString("content"));
            JSONArray optJSONArray = optJSONObject.optJSONArray("pic");
            List<String> pics = new ArrayList<String>();
            for (int i = 0; i < optJSONArray.length(); i++) {
                pics.add((String) optJSONArray.get(i));
            }
            det.setContent(optJSONObject.getString("content"));
            // pics is attached only after every element has been read, so a throw midway leaves
            // det without pictures.
            det.setPics(pics);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return det;
    }

    // 解析病历
    public static HealthRecordDet getHealthRecordDet(JSONObject networkJson) {
        // data must be present. Its whole object is mapped by Gson onto HealthRecordDet by field
        // name.
        JSONObject jsonObject = (JSONObject) networkJson.opt("data");
        Gson gson = new Gson();
        return gson.fromJson(jsonObject.toString(), HealthRecordDet.class);
    }

    // 获取服务包列表
    public static List<ServiceModel> getServiceList(JSONObject networkJson) {
        JSONArray jsonObject;
        try {
            // getJSONArray throws JSONException when itemList is missing or not an array, and the
            // catch then yields null. data itself must be present, because a NullPointerException
            // here is not caught.
            jsonObject = networkJson.optJSONObject("data").getJSONArray("itemList");
            Gson gson = new Gson();
            List<ServiceModel> shopList = null;

            if (jsonObject != null) {
                shopList = gson.fromJson(jsonObject.toString(), new TypeToken<LinkedList<ServiceModel>>() {
                }.getType());
            }
            return shopList;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    // 获取所有留言
    public static List<OnLineMessageListModel> getAllMessage(JSONObject json) {

        // data must be present. A missing itemList gives null, and otherwise Gson builds a
        // LinkedList of OnLineMessageListModel.
        JSONArray jsonArray = json.optJSONObject("data").optJSONArray("itemList");
        Gson gson = new Gson();
        List<OnLineMessageListModel> messageList = null;
        if (jsonArray != null) {
            messageList = gson.fromJson(jsonArray.toString(), new TypeToken<LinkedList<OnLineMessageListModel>>() {
            }.getType());
        }

        return messageList;
    }

}
