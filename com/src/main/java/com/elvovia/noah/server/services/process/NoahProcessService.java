/*
 * Manages server processes. It registers shared singleton instances and process classes by name,
 * keeps default parameters per name, runs each started process on a pooled thread, and tracks
 * running ones in activeProcessList until a stopped status moves their info into a persistent
 * history. start must run first: it creates the pool and opens or creates the history and schedule
 * collections, then turns every stored schedule into a timer task. Schedules are saved to the
 * store and also held as timer tasks in scheduledProcessList. stop cancels the timer tasks, stops
 * running processes and shuts the pool down.
 */
package com.elvovia.noah.server.services.process;

import com.elvovia.noah.Noah;
import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.tools.FileTools;
import com.elvovia.noah.entities.AbstractEntity;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityBase;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.EntityInvoker;
import com.elvovia.noah.entities.EntitySession;
import com.elvovia.noah.entities.find.EntityFindSet;
import com.elvovia.noah.entities.jdbc.JdbcEntityBase;
import com.elvovia.noah.entities.ref.EntityCollectionRef;
import com.elvovia.noah.entities.spec.DataContainerSpec;
import com.elvovia.noah.entities.spec.EntityCollectionSpec;
import com.elvovia.noah.entities.spec.NoahCollectionSpec;
import com.elvovia.noah.entities.spec.jdbc.DateTimeFieldMapping;
import com.elvovia.noah.entities.spec.jdbc.FieldMapping;
import com.elvovia.noah.entities.spec.jdbc.JdbcCollectionSpec;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.services.AbstractService;
import com.elvovia.noah.server.services.process.console.JProcessesConsole;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class NoahProcessService extends AbstractService implements ProcessService {

    /**
     * Set by start and null before it; every collection this service uses lives in this base.
     */
    EntityBase systemBase;

    /**
     * One shared instance per name. Starting it reuses the instance under its own name, so it
     * cannot be started again while it is still active.
     */
    HashMap<String, ServerProcess> singletonProcessRegistry = new HashMap<>();
    /**
     * Process classes by name. Each start builds a fresh instance through a public (NoahContext,
     * String) constructor.
     */
    HashMap<String, Class> processRegistry = new HashMap<>();
    /**
     * Defaults for class-based processes, keyed by the registered base name; singleton defaults
     * are kept on the instance instead.
     */
    HashMap<String, ServerProcessParameters> defaultProcessParams = new HashMap<>();
    /**
     * Suffix counter for class-based instance names, so repeated starts of "report" become
     * "report.1", "report.2" and so on for the life of this service.
     */
    AtomicLong lastProcessID = new AtomicLong(0);

    /**
     * Running processes keyed by instance name. Its lock also guards the lazy creation and refill
     * of activeProcesses.
     */
    LinkedHashMap<String, ServerProcess> activeProcessList = new LinkedHashMap<>();
    /**
     * Live timer tasks keyed by schedule name; this lock also serializes the check, save and
     * activate steps of scheduleProcess.
     */
    LinkedHashMap<String, ProcessTimerTask> scheduledProcessList = new LinkedHashMap<>();

    /**
     * Cached pool, so each submitted ProcessHandler gets an idle or a new thread with no fixed
     * cap.
     */
    ExecutorService handlerPool;

    // Entities
    EntityCollection activeProcesses;
    /**
     * Persistent record of finished processes, filled by updateProcessStatus.
     */
    EntityCollection processHistory;
    /**
     * Persistent schedules, read back by loadSchedules on each start.
     */
    EntityCollection scheduledProcesses;

    /**
     * Rebinds an entity to the target collection before putEntity; it is used for history,
     * active-process and schedule entries.
     */
    EntityInvoker entityInvoker = new EntityInvoker();

    // Configuration
    int maxThreads;

    public NoahProcessService(ApplicationServer server, long serviceID) {
        super(server, serviceID);
    }

    @Override
    public String getName() {
        return "Processes";
    }

    /**
     * setupEntities must run before loadSchedules, because loadSchedules reads the schedule
     * collection that setupEntities opens or creates. The service context is closed in finally
     * even when setup fails.
     */
    @Override
    public void start(ProgressReporter progress) throws NoahException {
        final NoahContext serviceCtx = createServiceContext();
        try {
            handlerPool = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

            systemBase = getServer().getSystemBase(serviceCtx);

            EntitySession session = new EntitySession(serviceCtx) {
                @Override
                protected void process() throws NoahException {
                    NoahProcessService.this.setupEntities(ctx, systemBase);
                    NoahProcessService.this.loadSchedules(ctx);
                }
            };
            session.execute();

        } finally {
            serviceCtx.close();
        }
    }

    /**
     * Opens each collection, or creates it when the base lacks it. With the JFX provider the
     * collection is file-backed under the base location; otherwise it is a JDBC table. The indexes
     * are requested on every start, whether the collection is new or already existed.
     */
    protected void setupEntities(NoahContext serviceCtx, EntityBase systemBase) throws NoahException {
        int providerUID = systemBase.getProviderUID();

        final String processHistoryName = "noah.process.ProcessHistory";
        Class<?> processHistoryClass = ServerProcessInfo.class;

        EntityCollection collection = systemBase.getEntityCollection(serviceCtx, processHistoryName);
        if (collection == null) {
            EntityCollectionSpec collectionSpec;
            if (providerUID == Noah.JFX_PROVIDER) {
                File baseDir = new File(systemBase.getLocation());

                DataContainerSpec containerSpec = new DataContainerSpec(baseDir, FileTools.sizeInBytes(1, "M"),
                        (int) FileTools.sizeInBytes(64, "K"));

                collectionSpec = new NoahCollectionSpec(processHistoryName, processHistoryClass,
                        (int) FileTools.sizeInBytes(64, "K"), 256, false, containerSpec);
            } else {
                // The JDBC history maps startedDate and endedDate as date-time fields.
                collectionSpec = new JdbcCollectionSpec(processHistoryName, "jfx_procshisto", processHistoryClass);

                ((JdbcCollectionSpec) collectionSpec)
                        .setFieldMapping(new DateTimeFieldMapping("startedDate", "startedDate"));
                ((JdbcCollectionSpec) collectionSpec)
                        .setFieldMapping(new DateTimeFieldMapping("endedDate", "endedDate"));
            }
            collection = systemBase.createEntityCollection(serviceCtx, collectionSpec);
        }

        collection.createEntityIndex(serviceCtx, "name");
        collection.createEntityIndex(serviceCtx, "startedDate");
        collection.createEntityIndex(serviceCtx, "userName");
        processHistory = collection;

        final String scheduledProcessesName = "noah.process.ScheduledProcesses";
        Class<?> scheduleProcessClass = ServerProcessSchedule.class;

        collection = systemBase.getEntityCollection(serviceCtx, scheduledProcessesName);
        if (collection == null) {
            EntityCollectionSpec collectionSpec;
            if (providerUID == Noah.JFX_PROVIDER) {
                File baseDir = new File(systemBase.getLocation());

                DataContainerSpec containerSpec = new DataContainerSpec(baseDir, FileTools.sizeInBytes(1, "M"),
                        (int) FileTools.sizeInBytes(64, "K"));

                collectionSpec = new NoahCollectionSpec(scheduledProcessesName, scheduleProcessClass,
                        (int) FileTools.sizeInBytes(64, "K"), 256, false, containerSpec);
            } else {
                // Listing both schedule subclasses lets the JDBC collection handle
                // DailyProcessSchedule and SimpleProcessSchedule entities. The mappings tie the
                // schedHour and schedMinutes names to hour and minutes.
                collectionSpec = new JdbcCollectionSpec(scheduledProcessesName, "jfx_schedprocs", scheduleProcessClass);

                ((JdbcCollectionSpec) collectionSpec).setEntitySubClasses(
                        new Class<?>[] { DailyProcessSchedule.class, SimpleProcessSchedule.class });
                ((JdbcCollectionSpec) collectionSpec)
                        .setFieldMapping(new FieldMapping("schedHour", "schedHour", "hour"));
                ((JdbcCollectionSpec) collectionSpec)
                        .setFieldMapping(new FieldMapping("schedMinutes", "schedMinutes", "minutes"));
            }
            collection = systemBase.createEntityCollection(serviceCtx, collectionSpec);
        }

        collection.createEntityIndex(serviceCtx, "name", true);
        collection.createEntityIndex(serviceCtx, "processName");
        scheduledProcesses = collection;
    }

    /**
     * Activates every stored schedule, walking the find set by 1-based position from 1 to its
     * size. An empty store activates nothing.
     */
    protected void loadSchedules(NoahContext serviceCtx) throws NoahException {
        EntityFindSet entities = systemBase.getEntityCollection(serviceCtx, "noah.process.ScheduledProcesses")
                .getEntities(serviceCtx, 10);
        synchronized (scheduledProcessList) {
            int size = entities.getSize();
            ServerProcessSchedule schedule;
            for (int s = 1; s <= size; s++) {
                schedule = (ServerProcessSchedule) entities.getEntityAt(serviceCtx, s);
                activateProcessSchedule(serviceCtx, schedule);
            }
        }
    }

    /**
     * Timers are cancelled first, so no new scheduled run starts while running processes are being
     * stopped. The active list is copied under its lock and each process is stopped outside it.
     * shutdownNow then interrupts any pool threads still running.
     */
    @Override
    public void stop() throws NoahException {
        synchronized (scheduledProcessList) {
            for (ProcessTimerTask s : scheduledProcessList.values()) {
                s.cancel();
            }
        }
        ServerProcess[] processes;
        synchronized (activeProcessList) {
            processes = activeProcessList.values().toArray(new ServerProcess[0]);
        }
        for (ServerProcess p : processes) {
            p.stop();
        }
        handlerPool.shutdownNow();
    }

    /**
     * Rejects a duplicate name with PRM0002. Only the singleton registry is checked, so the same
     * name may also sit in processRegistry; startProcess then picks the singleton.
     */
    @Override
    public void registerSingletonProcess(NoahContext ctx, ServerProcess process) throws NoahException {
        synchronized (singletonProcessRegistry) {
            if (singletonProcessRegistry.containsKey(process.getName())) {
                throw new NoahException("PRM0002",
                        new String[] { process.getName() });
            }
            singletonProcessRegistry.put(process.getName(), process);
        }
    }

    /**
     * Rejects a duplicate name with PRM0002 without replacing the class already registered.
     */
    @Override
    public void registerProcess(NoahContext ctx, String name, Class<?> processClass) throws NoahException {
        synchronized (processRegistry) {
            if (processRegistry.containsKey(name)) {
                throw new NoahException("PRM0002",
                        new String[] { name });
            }
            processRegistry.put(name, processClass);
        }
    }

    /**
     * A singleton supplies its own defaults. Otherwise the stored defaults are used, and a missing
     * entry goes to handleException as PRM0001; if the handler returns, the result is null.
     */
    @Override
    public ServerProcessParameters getDefaultProcessParams(NoahContext ctx, String processName) throws NoahException {
        ServerProcess singleton = null;
        synchronized (singletonProcessRegistry) {
            singleton = singletonProcessRegistry.get(processName);
        }
        ServerProcessParameters params;
        if (singleton != null) {
            params = singleton.getDefaultParams();
        } else {
            synchronized (defaultProcessParams) {
                params = defaultProcessParams.get(processName);
            }
            if (params == null) {
                ctx.handleException("PRM0001", new String[] { processName });
            }
        }
        return params;
    }

    /**
     * For a non-singleton the name must be in processRegistry, or PRM0001 goes to handleException.
     * If that handler returns, the parameters are still stored.
     */
    @Override
    public void setDefaultProcessParams(NoahContext ctx, String processName, ServerProcessParameters params)
            throws NoahException {
        ServerProcess singleton = null;
        synchronized (singletonProcessRegistry) {
            singleton = singletonProcessRegistry.get(processName);
        }
        if (singleton != null) {
            singleton.setDefaultParams(params);
        } else {
            synchronized (processRegistry) {
                if (!processRegistry.containsKey(processName)) {
                    ctx.handleException("PRM0001", new String[] { processName });
                }
            }
            synchronized (defaultProcessParams) {
                defaultProcessParams.put(processName, params);
            }
        }
    }

    /**
     * Returns null when no singleton is registered under the name.
     */
    public ServerProcess getSingletonProcess(NoahContext ctx, String processName) throws NoahException {
        ServerProcess singleton;
        synchronized (singletonProcessRegistry) {
            singleton = singletonProcessRegistry.get(processName);
        }
        return singleton;
    }

    /**
     * Returns null for class-based or unknown names; only singletons have a standing info object.
     */
    @Override
    public ServerProcessInfo getSingletonProcessInfo(NoahContext ctx, String processName) throws NoahException {
        ServerProcess singleton;
        synchronized (singletonProcessRegistry) {
            singleton = singletonProcessRegistry.get(processName);
        }
        ServerProcessInfo process = null;
        if (singleton != null) {
            process = singleton.getInfo();
        }
        return process;
    }

    /**
     * True if the name is in either registry; the singleton registry is checked first.
     */
    @Override
    public boolean isProcessRegistered(NoahContext ctx, String processName) throws NoahException {
        boolean isRegistered;
        synchronized (singletonProcessRegistry) {
            isRegistered = singletonProcessRegistry.containsKey(processName);
        }
        if (!isRegistered) {
            synchronized (processRegistry) {
                isRegistered = processRegistry.containsKey(processName);
            }
        }
        return isRegistered;

    }

    /**
     * Null parameters make the full overload fall back to the registered defaults.
     */
    @Override
    public String startProcess(NoahContext ctx, String processName) throws NoahException {
        return startProcess(ctx, processName, null);
    }

    /**
     * Returns the name the process runs under, which is the key that pause, resume, stop and
     * updateProcessStatus expect. For a singleton that is the given name. For a class it is the
     * name plus a counter, so the first start of "report" returns "report.1".
     */
    @Override
    public String startProcess(NoahContext ctx, String processName, ServerProcessParameters parameters)
            throws NoahException {
        ServerProcess process;
        synchronized (singletonProcessRegistry) {
            process = singletonProcessRegistry.get(processName);
        }
        if (process != null) {
            // singleton process
            if (parameters == null) {
                parameters = process.getDefaultParams();
            }
        } else {
            // is it a regular process?
            Class<?> pclass;
            synchronized (processRegistry) {
                pclass = processRegistry.get(processName);
            }
            if (pclass == null) {
                ctx.handleException("PRM0001", new String[] { processName });
            }

            // defaults are registered under the base name, not the instance name
            String baseName = processName;
            try {
                Constructor<?> pconstr = pclass.getConstructor(NoahContext.class, String.class);
                // The counter advances before construction, so a failed constructor still uses up
                // a number.
                processName += "." + lastProcessID.addAndGet(1);
                process = (ServerProcess) pconstr.newInstance(ctx, processName);
            } catch (Exception e) {
                ctx.handleException(e);
            }

            // use default parameters
            if (parameters == null) {
                // Defaults are stored under the registered name, so baseName is used here, not the
                // suffixed one.
                synchronized (defaultProcessParams) {
                    parameters = defaultProcessParams.get(baseName);
                }
            }
        }
        startProcess(ctx, process, parameters);
        return processName;
    }

    /**
     * The duplicate check and the put share one lock, so two concurrent starts of the same name
     * cannot both pass; the second gets PRM0004.
     */
    protected void startProcess(NoahContext ctx, ServerProcess process, ServerProcessParameters parameters)
            throws NoahException {
        String processName = process.getName();
        synchronized (activeProcessList) {
            if (activeProcessList.containsKey(processName)) {
                ctx.handleException("PRM0004",
                        new String[] { processName });
            }
            // The process runs asynchronously. It joins the active list before it is submitted, so a
            // quick end finds it there, leaves the list and reaches the history.
            activeProcessList.put(process.getName(), process);
        }
        // Returns at once. ProcessHandler calls process.start on a pool thread with its own
        // service context.
        handlerPool.execute(new ProcessHandler(this, new ProcessHandler.Parameters(process, parameters)));
    }

    /**
     * Only an active process can be paused; a name not in activeProcessList, including one already
     * finished and removed, goes to handleException as PRM0001.
     */
    @Override
    public void pauseProcess(NoahContext ctx, String processName) throws NoahException {
        ServerProcess process;
        synchronized (activeProcessList) {
            process = activeProcessList.get(processName);
        }
        if (process != null) {
            process.pause();
        } else {
            ctx.handleException("PRM0001", new String[] { processName });
        }
    }

    /**
     * Same lookup rule as pauseProcess: the name must still be in activeProcessList.
     */
    @Override
    public void resumeProcess(NoahContext ctx, String processName) throws NoahException {
        ServerProcess process;
        synchronized (activeProcessList) {
            process = activeProcessList.get(processName);
        }
        if (process != null) {
            process.resume();
        } else {
            ctx.handleException("PRM0001", new String[] { processName });
        }
    }

    /**
     * Asks the active process to stop. The entry stays in activeProcessList until
     * updateProcessStatus sees a stopped status.
     */
    @Override
    public void stopProcess(NoahContext ctx, String processName) throws NoahException {
        ServerProcess process;
        synchronized (activeProcessList) {
            process = activeProcessList.get(processName);
        }
        if (process != null) {
            process.stop();
        } else {
            ctx.handleException("PRM0001", new String[] { processName });
        }
    }

    /**
     * Removes the process from activeProcessList and stores its info in history only once its
     * status is at or past STOPPED; an earlier status writes nothing. A second call after removal
     * no longer finds the name and raises PRM0001.
     */
    @Override
    public void updateProcessStatus(NoahContext ctx, String processName) throws NoahException {
        final ServerProcess process;
        synchronized (activeProcessList) {
            process = activeProcessList.get(processName);
        }
        if (process != null) {
            // update collections
            EntitySession session = new EntitySession(ctx) {
                @Override
                protected void process() throws NoahException {
                    ServerProcessInfo info = process.getInfo();
                    if (info.getStatus() >= ServerProcessInfo.STOPPED) {
                        synchronized (activeProcessList) {
                            activeProcessList.remove(process.getName());
                        }

                        // add to history
                        entityInvoker.rebindEntity(info, processHistory);
                        processHistory.putEntity(ctx, info);
                    }
                }
            };
            session.execute();
        } else {
            ctx.handleException("PRM0001", new String[] { processName });
        }
    }

    /**
     * Gives ProcessHandler a fresh service context for each run; the handler closes it when the
     * run ends.
     */
    public NoahContext createProcessServiceContext() {
        return createServiceContext();
    }

    /**
     * Creates the temporary collection on the first call, then on each call empties it and refills
     * it from activeProcessList. The returned reference therefore shows the processes active at
     * the time of the call. The whole refill runs under the activeProcessList lock, so the list
     * cannot change during the copy.
     */
    @Override
    public EntityCollectionRef getActiveProcesses(NoahContext ctx) throws NoahException {
        synchronized (activeProcessList) {
            if (activeProcesses == null) {
                Class<?> cls = ServerProcessInfo.class;

                if (systemBase.getProviderUID() == Noah.JFX_PROVIDER) {
                    activeProcesses = systemBase.createTempEntityCollection(ctx, "noah.process.ActiveProcesses", cls);
                    activeProcesses.createEntityIndex(ctx, "name");
                    activeProcesses.createEntityIndex(ctx, "userName");
                } else {
                    JdbcCollectionSpec cspec = new JdbcCollectionSpec("noah.process.ActiveProcesses",
                            "jfx_activeprocs", cls, true);
                    activeProcesses = ((JdbcEntityBase) systemBase).createTempEntityCollection(ctx, cspec);
                }
            }
            EntitySession session = new EntitySession(ctx) {
                @Override
                protected void process() throws NoahException {
                    activeProcesses.removeEntities(ctx, activeProcesses.createConstraints(ctx));
                    ServerProcessInfo info;
                    for (ServerProcess pi : activeProcessList.values()) {
                        info = pi.getInfo();
                        entityInvoker.rebindEntity(info, activeProcesses);
                        activeProcesses.putEntity(ctx, info);
                    }
                }
            };
            session.execute();
        }
        return activeProcesses.getCollectionRef(ctx);
    }

    @Override
    public EntityCollectionRef getProcessHistory(NoahContext ctx) throws NoahException {
        return processHistory.getCollectionRef(ctx);
    }

    /**
     * The name must not already have a live timer (PRM0005), and the process must be registered
     * under either registry (PRM0001). A stored entry with the same name is replaced before the
     * new one is put. The whole sequence holds the scheduledProcessList lock.
     */
    @Override
    public void scheduleProcess(NoahContext ctx, final ServerProcessSchedule schedule) throws NoahException {
        final String scheduleName = schedule.getName();
        String processName = schedule.getProcessName(ctx);
        synchronized (scheduledProcessList) {
            if (scheduledProcessList.containsKey(scheduleName)) {
                ctx.handleException("PRM0005",
                        new String[] { scheduleName, processName });
            }
            if (!isProcessRegistered(ctx, processName)) {
                ctx.handleException("PRM0001", new String[] { processName });
            }

            // save schedules
            EntitySession session = new EntitySession(ctx) {
                @Override
                protected void process() throws NoahException {
                    // The store can hold an entry with this name that has no live timer, so it is
                    // removed to avoid two stored schedules with one name.
                    Entity oldSchedule = AbstractEntity.findEntity(ctx, scheduledProcesses, "name", scheduleName);
                    if (oldSchedule != null) {
                        scheduledProcesses.removeEntity(ctx, oldSchedule.getUID());
                    }

                    entityInvoker.rebindEntity(schedule, scheduledProcesses);
                    scheduledProcesses.putEntity(ctx, schedule);
                }
            };
            session.execute();

            activateProcessSchedule(ctx, schedule);
        }
    }

    /**
     * Hands the task to the server's shared timer before registering it. A task already registered
     * under the same name is overwritten in the map.
     */
    protected void activateProcessSchedule(NoahContext ctx, ServerProcessSchedule schedule) throws NoahException {
        ProcessTimerTask timerTask = new ProcessTimerTask(this, schedule);
        timerTask.schedule(ctx, getServer().getTimer());

        // register
        synchronized (scheduledProcessList) {
            scheduledProcessList.put(schedule.getName(), timerTask);
        }
    }

    @Override
    public boolean processScheduleExists(NoahContext ctx, String scheduleName) throws NoahException {
        boolean exists;
        synchronized (scheduledProcessList) {
            exists = scheduledProcessList.containsKey(scheduleName);
        }
        return exists;
    }

    /**
     * Fails with PRM0006 when no live timer exists under the name. The stored entry is removed
     * first, and the lock is taken again only to cancel and unregister the timer. A name with a
     * live timer but no stored entry just skips the removal.
     */
    @Override
    public void cancelProcessSchedule(NoahContext ctx, final String scheduleName) throws NoahException {
        ProcessTimerTask timerTask;
        synchronized (scheduledProcessList) {
            timerTask = scheduledProcessList.get(scheduleName);
            if (timerTask == null) {
                ctx.handleException("PRM0006",
                        new String[] { scheduleName });
            }
        }
        // remove from store
        EntitySession session = new EntitySession(ctx) {
            @Override
            protected void process() throws NoahException {
                ServerProcessSchedule s = (ServerProcessSchedule) AbstractEntity.findEntity(ctx, scheduledProcesses,
                        "name", scheduleName);

                if (s != null) {
                    scheduledProcesses.removeEntity(ctx, s.getUID());
                }
            }
        };
        session.execute();

        // stop scheduled process
        synchronized (scheduledProcessList) {
            timerTask.cancel();
            scheduledProcessList.remove(scheduleName);
        }
    }

    @Override
    public EntityCollectionRef getScheduledProcesses(NoahContext ctx) throws NoahException {
        return scheduledProcesses.getCollectionRef(ctx);
    }

    /**
     * Class name of the console view for this service, returned as a string.
     */
    @Override
    public String getConsoleClassName() {
        return JProcessesConsole.class.getName();
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }
}
