/*
 * Runs callbacks on an application's main thread through an Android Handler. postNotify wraps the
 * context, sender, text and callback in a MsgInfoCls. It then creates a handler bound to the
 * context's main looper and sends the wrapper as message 2, and handleMessage invokes the callback
 * there. Message 1 instead calls DoEnd on a YxdExecuteObj. Exceptions raised while handling either
 * message are caught and dropped.
 */
package gxt.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MsgEventHandler extends Handler {
    public MsgEventHandler()
    {

    }

    public MsgEventHandler(Looper loop)
    {
        super(loop);
    }
    private static void postNotify(Context context,int msg,Object s)
    {
        // A null context posts nothing, so the callback never runs.
        if (context==null) return;
        // A new handler per call; binding it to the main looper is what moves handleMessage onto
        // the main thread, whichever thread posts.
        Handler notifyHandler = new MsgEventHandler(context.getMainLooper());
        Message message = new Message();
        message.obj = s;
        message.what=msg;
        notifyHandler.sendMessage(message);
    }

    public static class MsgInfoCls
    {

        public Context context;
        public Object sender;
        public String text;
        public INotifyEvent callback;
        /**
         * Not set by postNotify, so it keeps its default of 0.
         */
        public int tag;

    }

    public static void postNotify(Context context,Object sender, String text, INotifyEvent event)
    {
        MsgInfoCls msg=new MsgInfoCls();
        msg.context=context;msg.sender=sender;msg.text=text;msg.callback=event;
        postNotify(context, 2, msg);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
            {
                if (msg.obj==null) {}
                else
                {
                    try
                    {
                        // asSubclass throws ClassCastException for any other type, and the catch
                        // below ignores it, so such objects are skipped.
                        Class<?> c=msg.obj.getClass().asSubclass(YxdExecuteObj.class);
                        if (c!=null) ((YxdExecuteObj)msg.obj).DoEnd();
                    }
                    catch (Exception ee){}
                }
            }
            break;
            case 2:{
                // Exact class comparison, so instances of a MsgInfoCls subclass are ignored.
                if ((msg.obj==null)||(msg.obj.getClass()!=MsgInfoCls.class)){}
                else
                {
                    try
                    {
                        MsgInfoCls mc=(MsgInfoCls)msg.obj;
                        if (mc.callback!=null)
                        {
                            mc.callback.exec(mc);
                        }
                    }
                    catch (Exception ee){}
                }
            }
            break;
            default:
                break;
        }
    }

}
