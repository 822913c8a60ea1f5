/*
 * Requests the latest client version from the server through HttpUtil and parses the JSON reply
 * with Gson into a JClientVersiontbl. Any exception is logged and the method returns null, which
 * callers treat as a failed check.
 */
package com.obnotra.appUdate;

import android.content.Context;
import android.util.Log;

import com.obnotra.util.HttpUtil;
import com.google.gson.Gson;

/**
 * Description：获得更新请求信息 <br>
 */
public class VersionBO {

	private Context context;

	public VersionBO(Context context) {
		this.context = context;
	}

	public JClientVersiontbl getLastVersion() {
		JClientVersiontbl jv = null;
		try {
			String method = "/servlet/ClientVersionServlet?method=getLastVersion&client=cs";
			String resultStr = HttpUtil.getRequest(method);
			Gson gson = new Gson();
			jv = gson.fromJson(resultStr, JClientVersiontbl.class);
		} catch (Exception e) {
			Log.e("", e.getMessage() == null ? "" : e.getMessage());
		}
		// null whenever the request or parsing threw.
		return jv;
	}

}
