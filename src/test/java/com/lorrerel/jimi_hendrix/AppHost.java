/*
 * Takes the system's place in the service lifecycle for tests. install() routes Robolectric's bind
 * answers here and resets the shared LocalBroadcastManager. runUntilIdle() then loops over the
 * main looper, the list of started services and the bind bookkeeping until nothing moves. Each
 * service component has one Record, and start(), BindAnswers and reap() call onCreate,
 * onStartCommand, onBind, onUnbind and onDestroy on it. install() has to run before the app binds
 * a service, since only then does bindService reach BindAnswers.
 */
package com.lorrerel.jimi_hendrix;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: runs the app's services as started and bound, and the
 * loopers and AsyncTasks until idle.
 */
public final class AppHost
{
    /**
     * One running service. started is set by each start and cleared when the service stops itself
     * for its latest start id. binder is set from the first bind until the last connection goes,
     * and bindIntent is that first bind's intent, which onUnbind later receives.
     */
    private static final class Record
    {
        Service service;
        IBinder binder;
        Intent bindIntent;
        int lastStartId;
        boolean started;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by component, so every intent that resolves to the same service reaches one instance
     * until that instance is destroyed.
     */
    private final Map<ComponentName, Record> records = new ConcurrentHashMap<>();
    /**
     * Each listed connection and the service it bound. A service counts as bound while any value
     * here equals its component, and one service may have several connections.
     */
    private final Map<ServiceConnection, ComponentName> bindings = new ConcurrentHashMap<>();
    /** Binds, which Robolectric lists as starts too. */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Starts waiting for onStartCommand, in arrival order. reap() keeps alive any service that
     * still has a start here.
     */
    private final List<Intent> pending = new ArrayList<>();
    /** Threads of the background loopers seen so far. */
    private final Set<Thread> looperThreads = new HashSet<>();

    public static AppHost install()
    {
        final AppHost host = new AppHost();
        // With this set, unbindService alone doesn't deliver onServiceDisconnected to the app.
        host.shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // A new process: no LocalBroadcastManager receivers of earlier tests' components.
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(host.app);
        // The LocalBroadcastManager instance outlives the previous test's application. When it
        // still holds an older application, it is pointed at this one, and receivers declared
        // inside a Context class, such as an earlier test's activity or service, are dropped.
        // Receivers a test class registered before install() keep working, because their enclosing
        // class isn't a Context.
        if (ReflectionHelpers.getField(broadcasts, "mAppContext") != host.app)
        {
            ReflectionHelpers.setField(broadcasts, "mAppContext", host.app);
            // toArray copies the keys first, because unregisterReceiver changes the map being
            // walked.
            for (Object r : ReflectionHelpers.<Map<?, ?>>getField(broadcasts, "mReceivers").keySet().toArray())
            {
                final Class<?> outer = r.getClass().getEnclosingClass();
                if (outer != null && Context.class.isAssignableFrom(outer))
                    broadcasts.unregisterReceiver((BroadcastReceiver) r);
            }
        }
        // From here on, every bindService asks BindAnswers for its answer.
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "serviceConnectionDataForIntent", host.new BindAnswers());
        return host;
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> cls)
    {
        // setup() takes the activity through create, start and resume; the idle run that follows
        // lets the services it starts or binds come up before the caller looks.
        final ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        runUntilIdle();
        return controller;
    }

    public <T extends Service> T service(Class<T> cls)
    {
        final Record r = records.get(new ComponentName(app, cls));
        // Null when the service was never created or has been destroyed.
        return r == null ? null : cls.cast(r.service);
    }

    public void stopService(Class<? extends Service> cls)
    {
        final ComponentName cn = new ComponentName(app, cls);
        // Drops all of the service's bindings and runs onDestroy without onUnbind; a later start
        // or bind builds a new instance.
        bindings.values().removeIf(cn::equals);
        final Record r = records.remove(cn);
        if (r != null)
            r.service.onDestroy();
    }

    public void runUntilIdle()
    {
        // Each pass runs the main looper, turns new starts into onStartCommand calls and reaps
        // whatever is unbound and stopped. It returns only after a pass did no work, with no
        // background looper or AsyncTask busy and no start arrived since. Otherwise it sleeps 5 ms
        // so other threads can move, and after 30 s it fails, naming what was busy.
        final long end = System.nanoTime() + 30_000_000_000L;
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true)
        {
            boolean worked = !main.isIdle();
            main.idle();
            // The single | makes drain() run even when the main looper already did work.
            worked |= drain() | !pending.isEmpty();
            // A start can trigger further starts; those wait in Robolectric's list for the next
            // drain().
            while (!pending.isEmpty())
                start(pending.remove(0));
            worked |= drain() | reap();
            final String busy = busy();
            // Checked last because a background thread may have started a service after the drains
            // above.
            if (!worked && busy == null && main.isIdle() && shadowApp.peekNextStartedService() == null)
                return;
            if (System.nanoTime() > end)
                throw new AssertionError("not idle after 30 s: " + busy);
            LockSupport.parkNanos(5_000_000L);
        }
    }

    private boolean drain()
    {
        boolean any = false;
        // Each bind intent is removed once per bind. Treating it as a start would mark the service
        // started and keep it from being destroyed once unbound.
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; any = true)
        {
            synchronized (bindIntents)
            {
                if (!bindIntents.remove(i))   // identity
                    pending.add(i);
            }
        }
        return any;
    }

    private void start(Intent intent)
    {
        // An intent that resolves to no service of the app is dropped here after componentOf logs
        // it.
        final ComponentName cn = componentOf(intent);
        if (cn == null)
            return;
        final Record r = record(cn);
        r.started = true;
        final ShadowService s = Shadow.extract(r.service);
        // Clearing the stop-self state means reap() doesn't read a stopSelf from before this start
        // again, which would end the service this start just began.
        ReflectionHelpers.setField(s, "stopSelfId", 0);
        ReflectionHelpers.setField(s, "stopSelfResultId", 0);
        ReflectionHelpers.setField(s, "selfStopped", false);
        // Flags are always 0; the start id goes 1, 2, 3 over the life of this instance.
        r.service.onStartCommand(intent, 0, ++r.lastStartId);
    }

    /** Unbinds what the app unbound, destroys what is neither started nor bound. */
    private boolean reap()
    {
        // A service that is neither bound nor started is unbound first and destroyed in the same
        // pass. Returns whether any lifecycle call ran.
        boolean worked = false;
        // A connection the app unbound leaves Robolectric's bound list; dropping it here is what
        // makes its service count as unbound below.
        bindings.keySet().retainAll(shadowApp.getBoundServiceConnections());
        for (ComponentName cn : new ArrayList<>(records.keySet()))
        {
            final Record r = records.get(cn);
            // For the stop check below: after starts 1 and 2, stopSelf(1) leaves the service
            // started and stopSelf(2) ends it. A plain stopSelf() leaves both recorded ids at 0
            // and always ends it.
            final ShadowService s = Shadow.extract(r.service);
            // stopSelf(), or stopSelf(id) / stopSelfResult(id) with the last start id
            if (s.isStoppedBySelf() && (s.getStopSelfId() == r.lastStartId || s.getStopSelfResultId() == r.lastStartId
                    || s.getStopSelfId() == 0 && s.getStopSelfResultId() == 0))
                r.started = false;
            final boolean bound = bindings.containsValue(cn);
            // onUnbind runs once, when the last connection is gone, with the first bind's intent.
            if (!bound && r.binder != null)
            {
                r.binder = null;
                r.service.onUnbind(r.bindIntent);
                worked = true;
            }
            // A start still waiting in pending keeps this instance, so the start reaches the
            // running service and not a new one.
            if (!bound && !r.started && pending.stream().noneMatch(i -> cn.equals(componentOf(i))))
            {
                records.remove(cn);
                r.service.onDestroy();
                worked = true;
            }
        }
        return worked;
    }

    /**
     * A background looper or AsyncTask at work, or null. A looper that quit (its service was
     * destroyed) is no longer listed, but its thread may still be inside its last message.
     */
    private String busy()
    {
        // Reports first a thread whose looper is no longer listed but still runs. Next it reports
        // a background looper with a message due or not parked waiting. Last comes any AsyncTask
        // on the serial executor or the pool. The name goes into runUntilIdle's failure message.
        final List<Thread> listed = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers())
            listed.add(looper.getThread());
        for (Thread thread : looperThreads)
        {
            if (thread.isAlive() && !listed.contains(thread))
                return thread.getName();
        }
        // A thread stays here while its looper is listed. Once the looper quits, the loop above
        // reports the thread until it ends, and then it is dropped here.
        looperThreads.retainAll(listed);
        looperThreads.addAll(listed);
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            final MessageQueue q = looper.getQueue();
            // isIdle() and isPolling() together mean no message is due and the thread is blocked
            // waiting; only that state counts as quiet.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !(q.isIdle() && q.isPolling()))
                return looper.getThread().getName();
        }
        final Object serialTask;
        // mActive is read under the serial executor's own monitor, the lock its synchronized
        // methods hold.
        synchronized (AsyncTask.SERIAL_EXECUTOR)
        {
            serialTask = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive");
        }
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return serialTask != null || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? "AsyncTask" : null;
    }

    private Record record(ComponentName cn)
    {
        Record r = records.get(cn);
        if (r == null)
        {
            r = new Record();
            // buildService(...).get() returns the instance without lifecycle calls, so onCreate
            // runs here, once per instance. The class is loaded by name because a ComponentName
            // carries only the name.
            r.service = Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                    cn.getClassName()).asSubclass(Service.class)).get();
            records.put(cn, r);
            r.service.onCreate();
        }
        return r;
    }

    /** The app's service the intent names, or null. */
    private ComponentName componentOf(Intent intent)
    {
        // A service resolved in another package counts as not found, so only the app's own
        // services are run.
        final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName))
        {
            System.err.println("AppHost: no service for " + intent);
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /**
     * Robolectric's bind answers, read by bindService after it lists the connection: as on
     * BIND_AUTO_CREATE, a post before onServiceConnected creates the service if need be and binds it.
     */
    private final class BindAnswers extends HashMap<Object, Object>
    {
        @Override
        public Object getOrDefault(Object key, Object none)
        {
            // Robolectric keys its answers by the intent's FilterComparison. The connection just
            // listed is the last entry of the bound list, so that entry is recorded.
            final Intent intent = ((Intent.FilterComparison) key).getIntent();
            final ComponentName cn = componentOf(intent);
            if (cn == null)
                return none;
            final List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
            bindings.put(bound.get(bound.size() - 1), cn);
            synchronized (bindIntents)
            {
                bindIntents.add(intent);
            }
            // The answer is built as the same class as Robolectric's default, with the component
            // and, for now, no binder.
            final Object answer = ReflectionHelpers.callConstructor(none.getClass(),
                    ClassParameter.from(ComponentName.class, cn), ClassParameter.from(IBinder.class, null));
            // The post is queued ahead of onServiceConnected, so when the connection is called the
            // service exists and the answer already holds the binder.
            new Handler(Looper.getMainLooper()).post(() ->
            {
                final Record r = record(cn);
                // Only the first bind calls onBind, and later binds get the same binder. With two
                // connections there is one onBind now, and reap() calls onUnbind once, after both
                // are unbound.
                if (r.binder == null)
                {
                    r.bindIntent = intent;
                    r.binder = r.service.onBind(intent);
                }
                ReflectionHelpers.setField(answer, "binderForBindService", r.binder);
            });
            return answer;
        }
    }
}
