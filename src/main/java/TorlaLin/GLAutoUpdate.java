package TorlaLin;

import TorlaLin.Net.GLHttp;
import TorlaLin.Net.GLNetworkCheck;

import android.app.Activity;

import java.io.IOException;

/**
 * 自动更新
 */
public class GLAutoUpdate {

    //服务器版本url
    private String ServerVersionURL = "";
    //服务器版本文本
    private String ServerVersionText = "";
    //APK下载路径
    private String APKDownloadURL = "";
    //APK保存路径
    private String APKSavePath = "/mnt/sdcard/Temp.apk";
    //宿主
    private Activity Owner;
    //分析版本文本回调
    private DoAnalyData doAnalyData = null;

    public GLAutoUpdate(Activity context) {
        Owner = context;
    }

    private void GetServerVersion() throws IOException {
        if (ServerVersionURL != "") {
            ServerVersionText = GLHttp.getHttpDataAsString(Owner, ServerVersionURL);
        }
    }

    //设置服务器版本URL
    public void setServerVersionURL(String serverVersionURL) {
        ServerVersionURL = serverVersionURL;
    }

    //设置APK下载URl
    public void setAPKDownloadURL(String APKDownloadURL) {
        this.APKDownloadURL = APKDownloadURL;
    }

    //检查更新
    public void CheckUpdate() {
        if (GLNetworkCheck.CheckWifiNetwork(Owner)) {
            GLThreadEx glThreadEx = new GLThreadEx(Owner, new Runnable() {
                @Override
                public void run() {
                    try {
                        GetServerVersion();
                        if (ServerVersionText != "") {
                            if (doAnalyData != null) {
                                //分析在UI线程中进行 (可能弹出窗体)
                                Owner.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        doAnalyData.AnalyData(ServerVersionText, GLAutoUpdate.this);
                                    }
                                });
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            glThreadEx.start();
        }
    }

    //开始下载
    public void DoUpdate() throws Exception {
        if (GLNetworkCheck.CheckWifiNetwork(Owner)) {
            if (APKDownloadURL != "") {
                //显示等待窗体
                final GLPopuWaitForm glPopuWaitForm = new GLPopuWaitForm(Owner);
                glPopuWaitForm.show();
                final long[] Size = {0};
                final long[] DownloadCount = {0};
                //最终总下载数据
                final byte[][] data = {null};
                GLThreadEx glThreadEx = new GLThreadEx(Owner, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final int[] CurPercent = {0};   //现在的百分比
                            data[0] = GLHttp.getHttpData(Owner, APKDownloadURL, new GLHttp.ProgressListener() {
                                @Override
                                public void transferred(long transferedBytes, long Count) {
                                    Size[0] = Count;
                                    DownloadCount[0] = transferedBytes;
                                    int percent = (int) (transferedBytes * 1.0 / Count * 100);
                                    if (percent > CurPercent[0]) {
                                        GLThreadEx.getCurrentThread().UICall();
                                        CurPercent[0] = percent;
                                    }
                                }
                            });

                            GLFileUtils.arrByteSaveToFile(data[0], APKSavePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                glThreadEx.CallInThreadRun(new Runnable() {
                    @Override
                    public void run() {
                        if (Size[0] != 0) {
                            int i = (int) (DownloadCount[0] * 1.0 / Size[0] * 100);
                            glPopuWaitForm.setTextViewText(GLStringUtil.int2Str(i) + "/100");
                        }
                    }
                });
                glThreadEx.AfterThreadRun(new Runnable() {
                    @Override
                    public void run() {
                        boolean saved = false;
                        if (data[0] != null && data[0].length == Size[0]) {
                            //保存APK
                            try {
                                GLFileUtils.arrByteSaveToFile(data[0], APKSavePath);
                                // 只安装与本程序签名相同的包
                                saved = GLAppUtil.isSameSigner(Owner, APKSavePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        GLToastUtil.showMessageShort(Owner, saved ? "下载成功" : "下载失败");
                        glPopuWaitForm.hide();
                        if (saved) {
                            GLAppUtil.installApk(Owner, APKSavePath);
                        }
                    }
                });
                glThreadEx.start();
            } else {
                throw new Exception("下载URL不能为空！");
            }
        }
    }

    //设置分析版本数据回调
    public void setDoAnalyData(DoAnalyData doAnalyData) {
        this.doAnalyData = doAnalyData;
    }

    //设置APK保存路径
    public void setAPKSavePath(String APKSavePath) {
        this.APKSavePath = APKSavePath;
    }

    //自动更新分析数据回调
    public interface DoAnalyData {
        void AnalyData(String serverVersion, GLAutoUpdate autoUpdate);
    }
}
