package gxt.common;

/**
 * 回调函数接口，作为函数参数传递
 *
 */
public interface IHttpGetCallBack {

    /**
     * 页面内容解析，一次性加载到数组再执行
     *
     * @param sender      调用者
     * @param pageByte    结果页面byte
     * @param ContentType 获取页面类型
     * @param Url         获取页面URL
     */
    public void resultData(Object sender, byte[] pageByte, String ContentType, String Url);

}
