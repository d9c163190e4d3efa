/*
 * Runs one callback on a single Handler thread, which is either a new background thread with its
 * own Looper or the thread that constructs the runner. Each message is a four-element array of
 * source tag, type, argument array and an optional sync flag. The handler logs the message, calls
 * the callback and turns exceptions into new ERROR or FATAL posts. START is always the first
 * message queued. FATAL stops the runner and is followed at once by END, which releases the
 * handler and quits a background looper. postAndWait blocks the caller until the handler sets the
 * sync flag or its time runs out.
 */
package miv.mobicamcloud.app;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

import miv.mobicamcloud.core.Logger;

public class ModuleRunner {

    /**
     * FATAL, finish and release clear this flag; once it is false, posts are dropped and the
     * handler ignores every type except END.
     */
    private volatile boolean running = true;
    private volatile ModuleCallback callback;
    private MessageHandler handler;
    private String tag;
    private boolean background;

    public class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Release sets callback to null, so messages still queued after it are dropped here.
            if(callback == null)
                return;

            Object[] val = (Object[]) msg.obj;
            MessageType type = (MessageType) val[1];
            // END passes even when not running, because finish clears running right after queuing
            // its END.
            if(!running && !MessageType.END.equals(type))
                return;

            String sourceTag;

            // Cleared before the callback runs, so anything posted while FATAL is being handled is
            // dropped.
            if(MessageType.FATAL.equals(type))
                running = false;

            sourceTag = (String) val[0];
            Object[] values = (Object[]) val[2];
            String msgCode = sourceTag;
            // Builds the log code. For example, source "cam" on a runner tagged "main" with type
            // START and values [x, null] gives "cam > main START o x".
            if(!msgCode.equals(tag)) {
                msgCode += " > " + tag;
            }
            msgCode += " " + type;
            // Types whose names start with '_' (such as _FRAME and _CAPTURE_UPDATE) are delivered
            // but not logged.
            if(type.toString().charAt(0) != '_') {
                if(values != null)
                    for(Object e: values) {
                        msgCode += " " + (e != null ? "o" : "x");
                    }
                Logger.info("MSG", msgCode);
            }

            AtomicBoolean sync = (AtomicBoolean)val[3];

            try {
                long t = System.nanoTime();
                callback.onMessage(sourceTag, type, values);
                // 3e9 ns is 3 s; a slower callback is only logged with its elapsed milliseconds
                // and is not interrupted.
                if(System.nanoTime() - t > 3e9) {
                    Logger.error("MSG", "~timeout " + ((System.nanoTime() - t) / 1000000) + " " + sourceTag + " " + type);
                }

            } catch(Throwable e) {
                // A failure while handling ERROR escalates to FATAL rather than posting another
                // ERROR, and a failure while handling FATAL just finishes the runner.
                if(MessageType.ERROR.equals(type)) {
                    reportFatal(sourceTag, msgCode, e);
                } else if(MessageType.FATAL.equals(type)) {
                    finish(sourceTag);
                } else {
                    reportError(sourceTag, msgCode, e);
                }
            }

            // The flag is set even when the callback threw, so a waiting postAndWait caller wakes
            // either way.
            if(sync != null) {
                synchronized (sync) {
                    sync.set(true);
                    sync.notify();
                }
            }

            // FATAL is handled again in place as END, so the callback sees END at once and the
            // runner releases; END passes the running filter.
            if(MessageType.FATAL.equals(type)) {
                val[1] = MessageType.END;
                handleMessage(msg);
            } else if(MessageType.END.equals(type)) {
                release();
            }

        }
    }

    /**
     * In foreground mode the current thread must already have a Looper, because the Handler binds
     * to it.
     */
    public ModuleRunner(final String tag, ModuleCallback cb, boolean background, Object... values) {
        this.tag = tag;
        this.callback = cb;
        this.background = background;
        if(background) {
            new Thread(() -> runLooper(tag, values)).start();
        } else {
            // Only a thread other than the main one gets this runner's uncaught-exception handler.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                // Not main UI looper
                installExceptionHandler();
            }
            init(values);
        }
    }

    /**
     * The handler binds to the calling thread's Looper, and START is queued on it before any other
     * post can reach it.
     */
    private void init(Object... values) {
        handler = new MessageHandler();
        post(tag, MessageType.START, values);
    }

    /**
     * Looper.prepare must come before init so the Handler attaches to this thread. loop() blocks
     * until release calls quitSafely.
     */
    private void runLooper(String tag, Object[] values) {
        Thread.currentThread().setName(tag);
        Looper.prepare();
        installExceptionHandler();
        init(values);
        Looper.loop();
    }

    public void installExceptionHandler() {
        Thread.currentThread().setName(tag);
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            private void reportUncaught(Throwable throwable) {
                reportError(tag, "uncaughtException", throwable);
            }

            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The report is made from a new thread, because the thread that threw is
                // terminating.
                new Thread(() -> reportUncaught(throwable)).start();
            }
        });
    }

    /**
     * Here tag is a message code, not the runner tag. The ERROR is logged even when the post is
     * dropped.
     */
    public void reportError(String source, String tag, Throwable e) {
        post(source, MessageType.ERROR, tag, e);
        Logger.error("MSG", tag, e);
    }

    public void reportError(String source, String tag) {
        reportError(source, tag, null);
    }

    /**
     * Until a background runner's init has run, handler is null; the resulting exception is
     * swallowed and the message is lost.
     */
    public void post(String source, MessageType type, Object... values) {
        try {
            if(running)
                handler.sendMessage(handler.obtainMessage(0, new Object[] { source, type, values, null }));
        } catch(Exception ignored) { }
    }

    /**
     * END has to be queued before running is cleared, because post drops everything once running
     * is false.
     */
    public void finish(String source, Object... values) {
        post(source, MessageType.END, values);
        running = false;
    }

    /**
     * Returns true only if the handler processed the message within ms. For example, ms=500 sets a
     * deadline 500,000,000 ns ahead. The loop polls every 10 ms and stops early if running goes
     * false. Called from the handler thread itself, it cannot be served and returns false after
     * the timeout.
     */
    public boolean postAndWait(String source, MessageType msg, int ms, Object... values) {
        try {
            if(running) {
                AtomicBoolean sync = new AtomicBoolean(false);
                handler.sendMessage(handler.obtainMessage(0, new Object[] { source, msg, values, sync }));
                long t = System.nanoTime() + ms * 1000000L;
                while(running && !sync.get()) {
                    if(System.nanoTime() >= t)
                        break;
                    synchronized (sync) {
                        sync.wait(10);
                    }
                }
                return sync.get();
            }
        } catch(Exception ignored) {
        }
        return false;
    }


    public void reportFatal(String source, String tag, Throwable e) {
        post(source, MessageType.FATAL, tag, e);
        Logger.fatal("MSG", tag, e);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The callback check makes this run once. quitSafely exists only from API 18, and it applies
     * to the calling thread's Looper, which is the handler thread when release is reached through
     * END.
     */
    public void release() {
        if(callback != null) {
            handler.removeCallbacksAndMessages(null);
            callback = null;
            running = false;
            if(background) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Looper looper = Looper.myLooper();
                    if (looper != null)
                        looper.quitSafely();
                }
            }
        }
    }
}
