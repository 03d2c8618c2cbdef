package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Weibo share SDK: no client, no sign-in. Each request sent is kept in {@link #sent};
 * the answer (ok) comes back as the client's would, an intent to the sending activity that
 * handleWeiboResponse reads.
 */
public class WeiboShareSDK {
	public static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
	public static final List<BaseRequest> sent = new CopyOnWriteArrayList<BaseRequest>();

	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean registerApp() {
				return true;
			}

			public boolean isWeiboAppInstalled() {
				// Always true here, whatever is installed; the SDK checks the device.
				return true;
			}

			public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra("_weibo_resp_errcode"))
					return false;
				BaseResponse r = new BaseResponse();
				r.errCode = intent.getIntExtra("_weibo_resp_errcode", 2);
				r.errMsg = intent.getStringExtra("_weibo_resp_errstr");
				handler.onResponse(r);
				return true;
			}

			public boolean checkEnvironment(boolean showDownloadDialog) {
				return true;
			}

			public boolean isWeiboAppSupportAPI() {
				return true;
			}

			public int getWeiboAppSupportAPI() {
				return 10351;
			}

			public boolean sendRequest(BaseRequest request) {
				sent.add(request);
				Intent answer = new Intent(ACTION_SDK_REQ_ACTIVITY).setClass(context, context.getClass())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("_weibo_resp_errcode", 0)
						.putExtra("_weibo_transaction", request.transaction);
				// Answers at once with success; the SDK hands the request to the Weibo client,
				// which answers later.
				context.startActivity(answer);
				return true;
			}
		};
	}
}
