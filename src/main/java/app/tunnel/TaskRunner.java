/*
 * Runs one of several background jobs chosen by kind, each reading its inputs from three untyped
 * slots. Kind 0 tunes a new socket and always ends by invoking a done callback; kind 2 accepts
 * SOCKS clients for a ProxyServer and submits a kind 3 task per client; kind 4 copies an input
 * stream to an output stream; kind 5 reads an Xray process's output to track its start state and
 * raise throttled warnings. The accept loop and the client tasks share one Semaphore: a permit is
 * taken before each accept and given back when the client task ends, the submit is rejected or
 * accept fails, which bounds clients in flight. Kind 1 and the default kind only throw.
 */
package app.tunnel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;


import kotlin.jvm.functions.Function1;
import app.home.HomeActionCallback;
import kotlin.io.TextStreamsKt;
import app.tunnel2.ErrorClassifier;
import app.tunnel2.LogEntry;
import app.tunnel2.NotificationThrottle;
import app.tunnel2.ProxyServer;
import app.tunnel2.XrayCore;
import app.ui.binding.ResultUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunner implements Runnable {
   // Selects which task run() performs on the three stored values
   public final int kind;
   public final Object first;
   public final Object second;
   public final Object third;

   public TaskRunner(Object first, Object second, Object third, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
      this.third = third;
   }

   /**
    * Sets no-delay and a 15-second read timeout, then hands the socket to the callback; any
    * failure skips the rest of that block, but the done callback below runs either way.
    */
   private void configureSocket() {
      try {
         ((Socket)this.first).setTcpNoDelay(true);
         ((Socket)this.first).setSoTimeout(15000);
         ((Function1)this.second).invoke((Socket)this.first);
      } catch (Throwable ignored) {
      }

      ((HomeActionCallback)this.third).invoke();
   }

   /**
    * Kind 1 is emoji2's font-request loader runnable, which the shrinker merged into this class; it
    * reads the loader's non-public lock and executor. androidx.emoji2 runs its own, and the app
    * makes no kind-1 task. The merged body is kept aside in TaskRunnerLibrary.java.
    */
   private void loadEmojiFont() {
      throw new UnsupportedOperationException("TaskRunner kind 1 is emoji2's own font loader runnable.");
   }

   private void acceptClients() {
      Collection clients = ((ProxyServer)this.first).clients;
      AtomicBoolean running = ((ProxyServer)this.first).running;

      while(running.get()) {
         try {
            ((Semaphore)this.third).acquire();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
         }

         // Checked again because a stop may have happened while waiting for the permit; the unused
         // permit is handed back.
         if (!running.get()) {
            ((Semaphore)this.third).release();
            return;
         }

         Socket socket;
         try {
            socket = ((ServerSocket)this.second).accept();
         } catch (Exception e) {
            ((Semaphore)this.third).release();
            // The permit goes back first; a warning is logged only while still running, so an
            // accept broken by a stop ends quietly. A null message gives "Local SOCKS listener
            // stopped: ."
            if (running.get()) {
               TunnelStatusLog statusLog = ((ProxyServer)this.first).statusLog;
               String message = e.getMessage();
               if (message == null) {
                  message = "";
               }

               statusLog.logWarning("Local SOCKS listener stopped: " + message + ".");
            }

            return;
         }

         Intrinsics.checkNotNullExpressionValue(clients, "clients");
         // The socket is tracked in clients before submission and untracked again if the executor
         // rejects it.
         clients.add(socket);

         try {
            ((ProxyServer)this.first).executor.submit(new TaskRunner((ProxyServer)this.first, socket, (Semaphore)this.third));
         } catch (RejectedExecutionException e) {
            ((Semaphore)this.third).release();
            // On rejection the permit, the client entry and the socket are all given up, and the
            // loop goes on to accept again.
            clients.remove(socket);

            try {
               socket.close();
            } catch (Throwable closeError) {
               ResultUtils.createFailure(closeError);
            }
         }
      }

   }

   /**
    * The finally release pairs with the acquire in acceptClients, so each served client returns
    * its permit even if handleClient throws.
    */
   private void serveClient() {
      try {
         Intrinsics.checkNotNull(this.first);
         ((ProxyServer)this.second).handleClient((Socket)this.first);
      } finally {
         ((Semaphore)this.third).release();
      }

   }

   /**
    * Copies in 16 KB reads, flushing each; the running flag is checked only between reads, so a
    * blocked read waits for data, end of stream or an error. Errors are dropped and the output is
    * closed in every case.
    */
   private void pumpStream() {
      try {
         Intrinsics.checkNotNull(this.third);
         byte[] buffer = new byte[16384];

         while(((ProxyServer)this.first).running.get()) {
            int read = ((InputStream)this.second).read(buffer);
            if (read < 0) {
               break;
            }

            ((OutputStream)this.third).write(buffer, 0, read);
            ((OutputStream)this.third).flush();
         }
      } catch (Throwable error) {
         ResultUtils.createFailure(error);
      }

      try {
         ((OutputStream)this.third).close();
      } catch (Throwable error) {
         ResultUtils.createFailure(error);
      }

   }

   private void readXrayLog() {
      Process process = (Process)this.first;
      XrayCore core = (XrayCore)this.second;
      TunnelStatusLog statusLog = (TunnelStatusLog)this.third;

      try {
         InputStream input = process.getInputStream();
         Intrinsics.checkNotNullExpressionValue(input, "getInputStream(...)");
         Charset charset = Charsets.UTF_8;
         Closeable reader = new BufferedReader(new InputStreamReader(input, charset), 8192);

         try {
            Iterator lines = TextStreamsKt.lineSequence((BufferedReader) reader).iterator();

            while(lines.hasNext()) {
               String line = (String)lines.next();
               // An interrupt is noticed only once the next line arrives.
               if (Thread.currentThread().isInterrupted()) {
                  break;
               }

               String trimmed = StringsKt.trim(line).toString();
               if (!StringsKt.isBlank(trimmed)) {
                  LogEntry entry = ErrorClassifier.classify(trimmed);
                  if (entry != null) {
                     // Keep the highest-priority entry seen while this process is still starting
                     synchronized(core.lock) {
                        // Only the core's current process, still not ready, updates the start
                        // state. Ties replace, so with a stored priority of 2 a new entry of 2
                        // wins and one of 1 does not; with none stored, MIN_VALUE lets any entry
                        // in.
                        if (core.process == process && !core.ready) {
                           LogEntry current = core.startState;
                           int threshold;
                           if (current != null) {
                              threshold = current.priority;
                           } else {
                              threshold = Integer.MIN_VALUE;
                           }

                           if (entry.priority >= threshold) {
                              core.startState = entry;
                           }
                        }
                     }
                  }

                  // Only error lines that pass the throttle warn: before ready with a classified
                  // entry its message is used, otherwise a generic text.
                  if (XrayCore.isErrorLine(trimmed) && NotificationThrottle.shouldNotify(core.recentLog, trimmed)) {
                     String message;
                     if (entry != null) {
                        boolean ready;
                        synchronized(core.lock) {
                           ready = core.ready;
                        }

                        if (!ready) {
                           message = entry.message;
                        } else {
                           message = "Xray connection issue.";
                        }
                     } else {
                        message = "Xray connection issue.";
                     }

                     statusLog.logWarning(message);
                  }
               }
            }
         } catch (Throwable error) {
            // The reader is closed alongside the original error, which is then rethrown to the
            // catches below.
            TunnelHelpers.closeSafely(reader, error);
            throw error;
         }

         // A normal end of stream closes the reader and returns without any warning.
         reader.close();
         return;
      } catch (InterruptedIOException e) {
         Thread.currentThread().interrupt();
         return;
      } catch (IOException e) {
         // Reported below if the process is still alive
      } catch (RuntimeException e) {
         return;
      }

      // Reached only after an IOException; the warning is skipped when the thread was interrupted
      // or the process has already exited.
      if (!Thread.currentThread().isInterrupted() && XrayCore.isAlive(process)) {
         statusLog.logWarning("Xray log stream stopped.");
      }

   }

   /**
    * The last kind is fragment's special-effects end-of-transition runnable, merged here by the
    * shrinker; it reads the controller's non-public members. androidx.fragment runs its own, and
    * the app makes no such task. The merged body is kept aside in TaskRunnerLibrary.java.
    */
   private void endTransition() {
      throw new UnsupportedOperationException("TaskRunner's last kind is fragment's own transition runnable.");
   }

   public TaskRunner(Socket socket, Function1 callback, HomeActionCallback onDone) {
      this.kind = 0;
      this.first = socket;
      this.second = callback;
      this.third = onDone;
   }

   /**
    * Client task constructor: kind 3, with the socket in first and the server in second, the
    * reverse of the argument order.
    */
   public TaskRunner(ProxyServer server, Socket socket, Semaphore permits) {
      this.kind = 3;
      this.second = server;
      this.first = socket;
      this.third = permits;
   }

   public void run() {
      switch (this.kind) {
         case 0:
            this.configureSocket();
            break;
         case 1:
            this.loadEmojiFont();
            break;
         case 2:
            this.acceptClients();
            break;
         case 3:
            this.serveClient();
            break;
         case 4:
            this.pumpStream();
            break;
         case 5:
            this.readXrayLog();
            break;
         // Kind 6 and above, and negative kinds, all land here.
         default:
            this.endTransition();
      }

   }
}
