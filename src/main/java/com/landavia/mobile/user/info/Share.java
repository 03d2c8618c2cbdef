/*
 * Builds share actions for several channels from one ShareMsgModel and one optional thumbnail
 * bitmap: SMS, QQ, Qzone, WeChat chat or timeline, Sina Weibo and Renren. A caller sets the model
 * and bitmap, calls init to register the WeChat and Renren SDKs, shows the dialog from
 * createDialog, and routes its clicks into onClick, which picks the channel method. The QQ and
 * Qzone paths share lazily created Tencent, QQAuth and QQShare objects. The Weibo API object is
 * created on each Sina share and later receives results through onNewIntent and onResponse.
 */
package com.landavia.mobile.user.info;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garreno.sharecomponent.MessageTarget;
import com.garreno.sharecomponent.RennShareComponent;
import com.garreno.sharecomponent.ShareMessageError;
import com.garreno.sharecomponent.message.RennImgTextMessage;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboDownloadListener;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.models.ShareMsgModel;
import com.landavia.mobile.user.wxapi.AppConstants;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * 分享
 */
public class Share implements IWeiboHandler.Response {
	/**
	 * Key passed to WeiboShareSDK.createWeiboAPI each time shareToSina runs.
	 */
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	/**
	 * Supplies title, content, URL and image URL to every channel; each share method dereferences
	 * it, so setShareModel must run before any click is handled.
	 */
	private ShareMsgModel shareModel;
	private Context context;
	/**
	 * The four QQ fields are rebuilt together by shareToQQ or shareToQZnoe whenever mAuth is null
	 * or its session is invalid.
	 */
	private QQShare mQQshare = null;
	private QQAuth mAuth = null;
	private Tencent mTencent;
	private String mAppid;
	private RennShareComponent shareComponent;
	/**
	 * Stays null until shareToSina runs; onNewIntent dereferences it.
	 */
	private IWeiboShareAPI mWeiboShareAPI = null;
	/**
	 * Thumbnail for WeChat, Renren and both Weibo objects; it is null if never set or if decoding
	 * in setImgFromPath failed.
	 */
	private Bitmap bitmap;
	/**
	 * Created in init; wechatShare needs init to have run first.
	 */
	private IWXAPI wxApi;

	public Share(Context context) {
		this.context = context;

	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Hands a returning intent to the Weibo SDK so the result reaches onResponse on this object;
	 * only usable after shareToSina has created mWeiboShareAPI.
	 */
	public void onNewIntent(Intent intent) {
		mWeiboShareAPI.handleWeiboResponse(intent, Share.this);
	}

	/**
	 * 要显示的dialog
	 */
	public Dialog createDialog(android.view.View.OnClickListener listener) {
		Dialog dialog = new Dialog(context, R.style.dialog_no_title);
		dialog.setContentView(R.layout.share_to_friend);
		dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// MATCH_PARENT makes the dialog span the full window width.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialogWindow.setAttributes(lp);
		dialog.findViewById(R.id.share_to_msg).setOnClickListener(listener);
		dialog.findViewById(R.id.share_to_qq).setOnClickListener(listener);
		dialog.findViewById(R.id.share_to_wechat).setOnClickListener(listener);
		dialog.findViewById(R.id.share_to_sina).setOnClickListener(listener);
		dialog.findViewById(R.id.share_to_renren).setOnClickListener(listener);
		dialog.findViewById(R.id.share_to_qzone).setOnClickListener(listener);
		dialog.findViewById(R.id.share_to_weichat_friend).setOnClickListener(
				listener);
		dialog.findViewById(R.id.cancel_fx).setOnClickListener(listener);
		return dialog;
	}

	/**
	 * Maps each dialog button id to one channel; the two WeChat buttons differ only in the flag
	 * passed, and unknown ids, including cancel_fx, do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_to_msg:
			showMsgAction();
			break;
		case R.id.share_to_qq:
			shareToQQ();
			break;
		case R.id.share_to_wechat:
			wechatShare(0);
			break;
		case R.id.share_to_sina:
			shareToSina();
			break;
		case R.id.share_to_renren:
			shareToRenren();
			break;
		case R.id.share_to_qzone:
			shareToQZnoe();
			break;
		case R.id.share_to_weichat_friend:
			wechatShare(1);
			break;
		default:
			break;
		}
	}

	/**
	 * flag 0 sends to a chat session and any other value to the timeline, so
	 * share_to_weichat_friend (flag 1) posts to the timeline.
	 */
	private void wechatShare(int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shareModel.getUrl();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = shareModel.getTitle();
		msg.description = shareModel.getContent();
		msg.setThumbImage(bitmap);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);

	}

	/**
	 * Uses the component initialised in init; the send listener is replaced on every call, so only
	 * the latest message's callbacks show toasts.
	 */
	private void shareToRenren() {
		RennImgTextMessage message = new RennImgTextMessage();
		message.setDescription(shareModel.getContent());
		message.setTitle(shareModel.getTitle());
		message.setUrl(shareModel.getUrl());
		message.setThumbData(bitmap);
		shareComponent
				.setSendMessageListener(new RennShareComponent.SendMessageListener() {
					@Override
					public void onSendMessageSuccess(String messageId,
                                                     Bundle data) {
						Toast.makeText(context, "分享到人人网成功", Toast.LENGTH_LONG)
								.show();
					}

					@Override
					public void onSendMessageFailed(String messageId,
                                                    ShareMessageError error) {
						Toast.makeText(context,
								"分享到人人网失败" + messageId + error.getMessage(),
								Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSendMessageCanceled(String messageId) {
					}
				});
		shareComponent.sendMessage(message, MessageTarget.TO_TALK);
	}

	/**
	 * Creates and registers a fresh Weibo API on every call, then sends a multi-part or single
	 * message depending on the installed client's supported API level.
	 */
	private void shareToSina() {
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, APP_KEY);
		mWeiboShareAPI.registerApp();
		// Without an installed client, the listener only shows a toast when the user cancels the
		// SDK's download prompt.
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			mWeiboShareAPI
					.registerWeiboDownloadListener(new IWeiboDownloadListener() {
						@Override
						public void onCancel() {
							Toast.makeText(context, "未安装客户端",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
		// Processes any Weibo response already carried by the host activity's intent; the cast
		// requires context to be an Activity.
		mWeiboShareAPI.handleWeiboResponse(((Activity) context).getIntent(),
				this);
		if (mWeiboShareAPI.checkEnvironment(true)) {
			if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
				int supportApiLevel = mWeiboShareAPI.getWeiboAppSupportAPI();
				// Clients at or above this level get sendMultiMessage with image plus webpage;
				// lower levels get sendSingleMessage with the webpage only.
				if (supportApiLevel >= 10351) {
					sendMultiMessage();
				} else {
					sendSingleMessage();
				}
			} else {
				Toast.makeText(
						context,
						"微博客户端不支持 SDK 分享或微博客户端未安装或微博客户端是非官方版本.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void sendMultiMessage() {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		// Both objects read the same bitmap, title and content, so the image and the link card
		// show matching text.
		weiboMessage.imageObject = getImageObj();
		weiboMessage.mediaObject = getWebpageObj();
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		mWeiboShareAPI.sendRequest(request);
	}

	private void sendSingleMessage() {
		WeiboMessage weiboMessage = new WeiboMessage();
		weiboMessage.mediaObject = getWebpageObj();
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;
		mWeiboShareAPI.sendRequest(request);
	}

	/**
	 * Each call generates a new GUID for identify, so the multi and single paths never reuse an
	 * object id.
	 */
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = shareModel.getTitle();
		mediaObject.description = shareModel.getContent();
		mediaObject.setThumbImage(bitmap);
		mediaObject.actionUrl = shareModel.getUrl();
		mediaObject.defaultText = "";
		return mediaObject;
	}

	private ImageObject getImageObj() {
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(bitmap);
		imageObject.title = shareModel.getTitle();
		imageObject.description = shareModel.getContent();
		return imageObject;
	}

	private void showMsgAction() {
		// The smsto URI carries no recipient, so the user picks one in the messaging app.
		Uri smsToUri = Uri.parse("smsto:");
		Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		// Content and URL are joined with no separator; content "Hi" and URL "/p?id=3" give the
		// body "Hi/p?id=3".
		mIntent.putExtra("sms_body",
				shareModel.getContent() + shareModel.getUrl());
		context.startActivity(mIntent);
	}

	/**
	 * Shares through mTencent, not mQQshare, using plain string keys and a one-element image URL
	 * list built from the model's image address.
	 */
	private void shareToQZnoe() {
		// 使用QQAuth对象实现分享 需要APP ID
		if (mAuth == null || !mAuth.isSessionValid()) {
			mAppid = AppConstants.APP_ID;
			mTencent = Tencent.createInstance(mAppid, context);
			mAuth = QQAuth.createInstance(mAppid,
					context.getApplicationContext());
			mQQshare = new QQShare(context, mAuth.getQQToken());
		}
		final Bundle params = new Bundle();
		ArrayList<String> imageList = new ArrayList<String>();
		imageList.add(shareModel.getImg());
		params.putInt("req_type", 1);
		params.putString("title", shareModel.getTitle());
		params.putString("summary", shareModel.getContent());
		params.putString("targetUrl", shareModel.getUrl());
		params.putStringArrayList("imageUrl", imageList);
		doShareToQzone(params);
	}

	/**
	 * Starts the SDK call on a new background thread; context must be an Activity for the cast.
	 * Cancel and error are only logged, and completion is ignored.
	 */
	private void doShareToQzone(final Bundle params) {
		final Activity activity = (Activity) context;
		new Thread(new Runnable() {
			@Override
			public void run() {
				mTencent.shareToQzone(activity, params, new IUiListener() {
					@Override
					public void onCancel() {
						Log.e("cancel", "cancelqqkongjian");
					}

					@Override
					public void onError(UiError e) {
						Log.e("error", "error" + e.errorMessage + "111111"
								+ e.errorDetail);
					}

					@Override
					public void onComplete(final Object response) {
					}

				});
			}
		}).start();
	}

	/**
	 * Builds the QQ share bundle with the model's title, summary and image URL, and appends a ref
	 * parameter to the target URL.
	 */
	private void shareToQQ() {
		if (mAuth == null || !mAuth.isSessionValid()) {
			mAppid = AppConstants.APP_ID;
			mTencent = Tencent.createInstance(mAppid, context);
			mAuth = QQAuth.createInstance(mAppid,
					context.getApplicationContext());
			mQQshare = new QQShare(context, mAuth.getQQToken());
		}
		final Bundle params = new Bundle();
		params.putString(QQShare.SHARE_TO_QQ_TITLE, shareModel.getTitle());
		// The ref parameter is joined with & when a query already exists, otherwise with ?;
		// "/p?id=3" becomes "/p?id=3&ref=iqq_client" and "/p" becomes "/p?ref=iqq_client".
		if(shareModel.getUrl().contains("?")){
			params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,
					shareModel.getUrl() + "&ref=iqq_client");
		}else{
			params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,
					shareModel.getUrl() + "?ref=iqq_client");
		}
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY,
				shareModel.getContent());
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE,
				QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putInt("cflag", 0);
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareModel.getImg());
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, "健康档案");
		doshareToQQ(params);
	}

	/**
	 * Runs the share on a new thread through mQQshare, which shareToQQ has just ensured is set;
	 * the listener's callbacks show nothing to the user.
	 */
	private void doshareToQQ(final Bundle params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mQQshare.shareToQQ((Activity) context, params,
						new IUiListener() {
							@Override
							public void onComplete(final Object response) {
								response.toString();
							}

							@Override
							public void onCancel() {

							}

							@Override
							public void onError(final UiError error) {
								String errorMessage = error.errorMessage;
							}
						});
			}
		}).start();
	}

	/**
	 * Must run before any WeChat or Renren share, since it creates wxApi and initialises
	 * shareComponent; savedInstanceState is not used.
	 */
	public void init(Bundle savedInstanceState) {
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		shareComponent = RennShareComponent.getInstance(context);
		shareComponent.init("YOUR_RENREN_APP_ID", "YOUR_RENREN_API_KEY",
				"YOUR_RENREN_SECRET_KEY");
	}

	public ShareMsgModel getShareModel() {
		return shareModel;
	}

	public void setShareModel(ShareMsgModel shareModel) {
		this.shareModel = shareModel;
	}

	/**
	 * BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves every
	 * thumbnail empty.
	 */
	public void setImgFromPath(String shareImgPath) {
		bitmap = BitmapFactory.decodeFile(shareImgPath);
	}

	/**
	 * Shows a toast for error codes 0, 1 and 2, appending errMsg only for 2; any other code shows
	 * nothing.
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(context, "ok", Toast.LENGTH_LONG).show();
			break;
		case 1:
			Toast.makeText(context, "error", Toast.LENGTH_LONG).show();
			break;
		case 2:
			Toast.makeText(context, "Error Message: " + baseResp.errMsg,
					Toast.LENGTH_LONG).show();
			break;
		}
	}

}
