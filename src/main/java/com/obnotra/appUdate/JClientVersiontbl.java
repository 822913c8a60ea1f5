/*
 * Carries a release's version and download address from the server's JSON. It is Serializable, so
 * it can travel as an Intent extra.
 */
package com.obnotra.appUdate;

import java.io.Serializable;

/**
 * Description：服务器返回的版本信息 <br>
 */
public class JClientVersiontbl implements Serializable {
	private String version;//版本号
	private String downloadUrl;//下载地址

	public String getVersion() {
		return version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
