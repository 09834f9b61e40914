/*
 * Provides a process-wide guard against rapid repeated taps and a delayed reflective method call.
 * isFastDoubleClick compares the current time with one static timestamp that all callers share.
 * DelayExec posts a Runnable that creates a fresh instance of a class and invokes the first
 * declared method with the given name that accepts the arguments.
 */
package TorlaLin;

import android.os.Handler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 延时执行与防止快速连续点击
 */
public class GLDelayUtils {

    private static long lastClickTime;

    //判断快速的连续两次操作
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A call less than 2000 ms after the last accepted one returns true and leaves the
        // timestamp unchanged. For example, after a call accepted at 10000, calls at 11500 and
        // 11900 are rejected and a call at 12000 is accepted.
        if (0 < timeD && timeD < 2000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    //重置最后操作时间
    public static void setLastClickTime() {
        // Setting the timestamp to 0 makes the next call count as accepted.
        lastClickTime = 0;
    }

    /*延时指定方法*/
    public static void DelayExec(long delay,final Class targetClass,final String Func,final Object[] args){
        // new Handler() binds to the calling thread's Looper, so that thread must have one, and
        // the method runs on it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The target class needs a no-argument constructor, and each call gets a new
                    // instance.
                    Object instance = targetClass.getConstructor().newInstance();
                    Class[] cls = new Class[args.length];
                    for (int i = 0,j = args.length;i<j;i++){
                        cls[i] = args[i].getClass();
                    }
                    Method[] methods = targetClass.getDeclaredMethods();
                    for (int i = 0,j = methods.length;i<j;i++){
                        if (methods[i].getName().equals(Func)) {
                            methods[i].setAccessible(true);
                            try {
                                methods[i].invoke(instance, args);
                            } catch (IllegalArgumentException e) {
                                // An argument mismatch moves the search on to the next method with
                                // the same name. The first method that accepts the arguments ends
                                // the search.
                                continue;
                            }
                            break;
                        }
                    }
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        },delay);
    }
}
