/*
 * A test harness that plays Android's part for the app under Robolectric. Tests start services
 * through start, call settle to run everything that follows, then read broadcasts, autoplays and
 * events; close must come last. settle pulls pending service starts and activity launches off the
 * shadow application, idles the main looper and waits for IntentService and AsyncTask threads,
 * while the recorder receiver and record fill the lists.
 */
package com.id.gururandhawa.madeinindia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does what Android does for the app under Robolectric: mounts external storage, runs each service
 * the app starts (one instance per class, as Android keeps a running service), runs AsyncTasks on a
 * background thread, and idles the main looper until all work has ended. It records the
 * AudioCache broadcasts and the autoplay intents sent, and prints them when given a stream.
 */
class AndroidHost implements AutoCloseable
{
    /**
     * The loader, saver and updater broadcast under their own class prefixes, which the recorder's
     * filter does not include.
     */
    static final String BROADCAST = "com.id.gururandhawa.madeinindia.AudioCache.broadcast.";
    static final String EXTRA = "com.id.gururandhawa.madeinindia.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast in arrival order; received filters it by action.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each activity start that settle finds, which is where a sent autoplay PendingIntent ends up.
     */
    final List<Intent> autoplays = new ArrayList<>();
    // what happened, in order: the broadcasts, the services started and the autoplay intents sent
    final List<String> events = new ArrayList<>();

    private final PrintStream log;
    /**
     * One controller per service class, so repeated starts reach the same instance until destroy
     * removes it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * AsyncTasks queued or running on asyncThread; settle treats any count above zero as busy.
     */
    private final AtomicInteger asyncTasks = new AtomicInteger();
    /**
     * A single thread runs AsyncTasks one after another in submission order, as Android's default
     * serial executor does.
     */
    private final ExecutorService asyncThread = Executors.newSingleThreadExecutor();
    /**
     * Rises by one per start, as Android's start ids do.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LocalBroadcastManager delivers on the main looper, so these arrive while settle
            // idles it.
            broadcasts.add(intent);
            record("broadcast " + describe(intent));
        }
    };

    AndroidHost(PrintStream log)
    {
        this.log = log;
        // Reported as mounted, so StorageUtils.isStorageAvailable returns true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The count rises before queueing, so settle sees the task as busy before the thread
            // picks it up. The finally lowers it even if the task throws, so settle can still end.
            asyncTasks.incrementAndGet();
            asyncThread.execute(() -> {
                try
                {
                    task.run();
                } finally
                {
                    asyncTasks.decrementAndGet();
                }
            });
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"LOADED", "SAVED", "CANCELLED", "ERROR", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE"})
            filter.addAction(BROADCAST + action);
        // PROGRESS is recorded straight from FileDownloader, under its own prefix.
        filter.addAction("com.id.gururandhawa.madeinindia.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    // what a client hands in as AUTOPLAY_INTENT: an activity that plays the URI
    PendingIntent autoplayIntent(String uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PendingIntents match on the intent's data, so each URI gets its own even though the
        // request code is always 0.
        return PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    static Intent cacheIntent(String action)
    {
        // The intent is explicit, so settle can resolve the service class from its component.
        return new Intent("com.id.gururandhawa.madeinindia.AudioCache.action." + action)
                .setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    void start(Intent intent)
    {
        // This only queues the start on the shadow application; nothing runs until settle.
        app.startService(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null)
        {
            // create runs onCreate once; the intent only becomes the controller's default.
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    // binds as a client would, through the binder that onBind hands out
    @SuppressWarnings("unchecked")
    AudioCacheApi bind()
    {
        Intent intent = new Intent(app, AudioCacheService.class);
        // service() creates the instance first if nothing has started it yet.
        return ((ServiceBinder<AudioCacheApi>) service(AudioCacheService.class).onBind(intent)).getService();
    }

    /** Runs started services, background threads and the main looper until none has work left. */
    void settle()
    {
        long deadline = System.currentTimeMillis() + 20000;
        // Three quiet passes in a row, each 5 ms apart, are needed because a worker thread can
        // post new work right after it was checked.
        for (int quiet = 0; quiet < 3; )
        {
            boolean busy = false;
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true)
            {
                Class<? extends Service> cls = serviceClass(next);
                record("start " + cls.getSimpleName() + " " + describe(next));
                service(cls);
                // onStartCommand here makes an IntentService queue the intent on its own worker
                // looper, which the check of other loopers below watches.
                services.get(cls).withIntent(next).startCommand(0, ++startId);
            }
            for (Intent sent; (sent = shadowOf(app).getNextStartedActivity()) != null; busy = true)
            {
                autoplays.add(sent);
                record("autoplay intent sent: " + sent.getAction() + " " + sent.getData());
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle())
            {
                // idle runs everything due on the main looper, including broadcast delivery and
                // AsyncTask onPostExecute.
                main.idle();
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                    busy = true;
            busy |= asyncTasks.get() > 0;
            quiet = busy ? 0 : quiet + 1;
            // The deadline is 20 s after settle began, checked once per pass.
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("work did not end");
            try
            {
                Thread.sleep(5);
            } catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    private void record(String event)
    {
        events.add(event);
        if (log != null)
            log.println(event);
    }

    List<String> received(String action)
    {
        List<String> extras = new ArrayList<>();
        for (Intent intent : broadcasts)
            if ((BROADCAST + action).equals(intent.getAction()))
                extras.add(String.valueOf(intent.getStringExtra(EXTRA + "FROM_URI")));
        return extras;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent)
    {
        try
        {
            // Each started service intent must name its component, as those from cacheIntent and
            // the services' own explicit intents do.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    static String describe(Intent intent)
    {
        String action = intent.getAction() != null ? intent.getAction() : "";
        // "...AudioCache.broadcast.DOWNLOADED" with FROM_URI=u becomes "DOWNLOADED FROM_URI=u";
        // keys are sorted and cut to their last segment too. With no action, lastIndexOf gives -1
        // and the text starts empty.
        StringBuilder text = new StringBuilder(action.substring(action.lastIndexOf('.') + 1));
        if (intent.getExtras() != null)
            for (String key : new TreeSet<>(intent.getExtras().keySet()))
                text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(intent.getExtras().get(key));
        // trim drops the leading space left when the action is empty.
        return text.toString().trim();
    }

    // stops a service as Android does when it is stopped or its process is reclaimed
    void destroy(Class<? extends Service> cls)
    {
        // Removing the controller means a later start or bind builds a fresh instance through
        // service(), as Android does for a recreated service.
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null)
            controller.destroy();
    }

    @Override
    public void close()
    {
        settle();
        // the cache service goes first: its onDestroy may still start a save
        destroy(AudioCacheService.class);
        // The second settle runs whatever that destroy started, before the remaining services are
        // destroyed.
        settle();
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        // The recorder is unregistered only after the last settle, so broadcasts from the final
        // save are still recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        asyncThread.shutdown();
    }
}
