package miv.mobicamcloud.core;

import android.util.Log;

import miv.mobicamcloud.remote.log.LogSink;

import java.util.LinkedList;

/**
 * Log utility
 */

public class Logger {

  /**
   * Messages printed before a sink is set wait here, and setSink sends them in order.
   */
  private static final LinkedList<Object[]> pending = new LinkedList<>();

  private static long sessionStart;
  private static long lastFlush;
  private static int nextId = 1;

  private static volatile LogSink sink;

  private static long count = 0;

  private static String stackTraceOf(Throwable th) {
    if (th == null)
      return null;
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(th.toString()).append("\n");
      for (StackTraceElement el : th.getStackTrace()) {
        sb.append("     at " + el.toString() + "\n");
      }
      sb.append("\n");
      Throwable cause = th.getCause();
      if (cause != null) {
        // Causes are appended recursively, after the trace of the exception that wraps them.
        sb.append(stackTraceOf(cause));
      }
      return sb.toString();
    } catch (Exception e) {
      Log.e("L", "getThrowableInfo", e);
    }
    return null;
  }

  /**
   * A call with a single argument resolves to this overload, not the varargs one, and so sends
   * nothing.
   */
  public static void print(Object text) {
  }

  public static void info(String tag, String message) {
    info(tag, message, null);
  }

  private static void write(String level, String tag, String message, Throwable throwable) {
    try {
      String sign = Thread.currentThread().getName() + "-" + tag;
      // Only ERROR and FATAL reach the sink. INFO stays in the Android log.
      switch (level) {
        case "INFO":
          Log.i(sign, message, throwable);
          break;
        case "ERROR":
        case "FATAL":
          Log.e(sign, message, throwable);
          // messages starting with "~" are only logged locally
          if (message != null && !message.startsWith("~")) {
            // Sent as alternating key and value entries. data holds the full trace with its
            // causes, or null when there is no throwable.
            print("tag", tag, "level", level, "text", message, "ver", "0.25",
                  "data", stackTraceOf(throwable));
          }
          break;
      }
    } catch (Exception e) {
      // Failures while logging are reported under the caller's tag and never propagate to the
      // caller.
      Log.e(tag, "addTag", e);
    }
  }

  public static void info(String tag, String message, Throwable throwable) {
    write("INFO", tag, message, throwable);
  }

  public static void setSink(LogSink sink) {
    Logger.sink = sink;
    // pending is locked while draining, so print cannot add to the list during the loop.
    synchronized (Logger.pending) {
      for (Object[] all : Logger.pending) {
        Logger.sink.send("log", all);
      }
      pending.clear();
    }
  }

  public static void print(Object... messages) {
    if (Logger.sink != null) {
      Logger.sink.send("log", messages);
    } else {
      synchronized (Logger.pending) {
        // Checked again under the lock, so a message is never queued after setSink has drained.
        if (Logger.sink != null) Logger.sink.send("log", messages);
        else Logger.pending.add(messages);
      }
    }
  }

  public static void error(String tag, String message) {
    error(tag, message, null);
  }

  public static void error(String tag, String message, Throwable throwable) {
    write("ERROR", tag, message, throwable);
  }

  public static void fatal(String tag, String message, Throwable throwable) {
    write("FATAL", tag, message, throwable);
  }
}
