package com.obnotra.appUdate;

/**
 * 更新监听接口
 */
public interface UpdateListener {
		/**
		 * 更新结束时回调，参数为true时表示版本检查出错
		 * @param isHasNewVersion boolean
		 */
		void cancelUpdate(boolean isHasNewVersion);
		/**
		 * 参数为0-100 int类型，当为100时，意味此次更新已经结束
		 * @param progress int
		 */
		void updateProgress (int progress);
}
