package app.cast.search;

/**
 * 设备搜索的回调函数集合.
 *
 */
public interface RendererCallbacks {
	
	/**
	 * 设备搜索的回调函数，用于在不同时期对设备进行监听.
	 *
	 */
	public interface RendererCallback {
	}
}
