package com.obnotra.appUdate;

/**
 * Description：链接下载接口 <br>
 */
public interface DownLoad {
	/**
	 * 
	 * @param load_url 下载url
	 */
	void load(String load_url);
	
	/**
	 * 下载完成回调
	 */
	void loadSucceed();
	/**
	 * 下载失败
	 * @param e 异常 
	 */
	void loadFail(Exception e);
}
