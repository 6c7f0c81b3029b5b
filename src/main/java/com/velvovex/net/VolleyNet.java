/*
 * Every public call ends in post, which differs only in which int becomes the message's what and
 * how the URL is built. Each request gives the handler exactly one message, whether a reply or a
 * failure, so screens wait on a single what. Retries are off, so a timed-out call reaches the
 * handler once, as a failure.
 */
package com.velvovex.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velvovex.util.Action;
import com.velvovex.util.Url;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名，文件名 : VolleyNet.java <br>
 * 功能说明 : 以表单字段 data=json POST 到服务器，回复的 JSON 作为 Message(what, obj) 交给 Handler；
 * 失败或无法解析时交 {"result":202}  <br>
 */
public class VolleyNet {

	/**
	 * The action code is both the URL suffix and the what, e.g. 10024 posts to Url.URL + "10024"
	 * and replies with what 10024.
	 */
	public static void loadRequest(Context context, Handler handler, JSONObject data, int code) {
		post(handler, data, code, Url.URL + code);
	}

	/**
	 * The URL comes from code but the reply uses what, so two calls to one action can be told
	 * apart.
	 */
	public static void loadRequestAction(Context context, Handler handler, JSONObject data, int code, int what) {
		post(handler, data, what, Url.URL + code);
	}

	/**
	 * name is appended to Url.URL as it stands.
	 */
	public static void newLoadRequest(Context context, Handler handler, JSONObject data, int what, String name) {
		post(handler, data, what, Url.URL + name);
	}

	public static void smsLoadRequest(Context context, Handler handler, JSONObject data, int code) {
		post(handler, data, code, Url.URL + code);
	}

	private static void post(final Handler handler, final JSONObject data, final int what, String url) {
		StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject result;
				try {
					// The body must be a JSON object; an array, HTML or empty text falls to
					// failed().
					result = new JSONObject(response);
				} catch (JSONException e) {
					result = failed();
				}
				send(handler, what, result);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				send(handler, what, failed());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// With null data the form is sent with no fields.
				if (data != null) {
					params.put("data", data.toString());
				}
				return params;
			}
		};
		// Each post changes state on the server, so a cached reply must never stand in for it.
		request.setShouldCache(false);
		// 提交会改变服务器状态，超时不重发
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		// Needs RequestManager.createInstance to have run, or getInstance gives null and this
		// throws.
		RequestManager.getInstance().getRequestQueue().add(request);
	}

	private static JSONObject failed() {
		JSONObject result = new JSONObject();
		try {
			// Shaped like a server reply, so handlers read "result" the same way whether the
			// request failed or not.
			result.put("result", Action.NETERRER);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private static void send(Handler handler, int what, JSONObject result) {
		if (handler != null) {
			// Message.obtain sets the handler as target, so handleMessage runs on that handler's
			// looper thread.
			handler.sendMessage(Message.obtain(handler, what, result));
		}
	}
}
