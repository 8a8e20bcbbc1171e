/*
 * Runs a Looper on its own thread, started from the constructor, and lets other threads queue
 * Runnables on it. post and postDelayed block the caller until run has created the Handler.
 */
package app.meeting;

import android.os.Handler;
import android.os.Looper;

public class WorkerThread extends Thread {
    public Handler handler;
    private final Object lock = new Object();

    public WorkerThread(String threadName){
        setName(threadName);
        start();
    }

    public void post(Runnable r){
        postDelayed(r,0);
    }

    public void postDelayed(Runnable r,int delay){
        // Early callers wait on lock until run creates the Handler and calls notifyAll; a delay of
        // zero or less posts at once.
        if(handler==null){
            try {
                synchronized (lock) {
                    // 在锁内重新检查,避免错过run()中的notify
                    while (handler == null) {
                        lock.wait();
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        if(handler!=null){
            if(delay<=0){
                handler.post(r);
            }else{
                handler.postDelayed(r,delay);
            }
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        synchronized (lock){
            lock.notifyAll();
        }
        Looper.loop();
    }
}
