/*
 * Runs synchronisation work against the remote connection on one background thread. Loader and
 * uploader tasks go through execute, which submits them to a completion service drained by a
 * TaskCompletionLogger and turns away a second task of the same class while an earlier one is
 * unfinished. Each task gets a copy of the message listeners registered when it is created, so
 * later listeners do not reach it. The blocking variants wait on the returned future, while
 * loadChecks calls the connection directly on the caller's thread.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.Collect;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.tasks.AlarmUploader;
import org.pelviria.roastingintelligence.tasks.DataLoader;
import org.pelviria.roastingintelligence.tasks.MachineLoader;
import org.pelviria.roastingintelligence.tasks.RoastUploader;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.pelviria.roastingintelligence.util.TaskCompletionLogger;

public class SyncService {
    private static final Log _log = LogFactory.getLog(SyncService.class);

    private final CsarConnection _connection;
    private final AppModel _appModel;
    /**
     * One worker thread, so submitted tasks run one at a time in submission order.
     */
    private final ExecutorService _executorService;
    private final CompletionService<?> _completionService;
    /**
     * Latest future per task class, used by execute to refuse duplicates; entries are replaced,
     * never removed.
     */
    private final Map<Class<?>, Future<?>> _executingTasks;
    private final CopyOnWriteArraySet<MessageListener> _messageListeners;

    public SyncService(final CsarConnection connection, final AppModel appModel) {
        super();
        _connection = connection;
        _appModel = appModel;
        _executorService = Executors.newFixedThreadPool(1, new RenamingThreadFactory(getClass().getSimpleName()));
        _completionService = new ExecutorCompletionService<>(_executorService);
        _executingTasks = new ConcurrentHashMap<>();
        // Started here so every task submitted through execute has its completion taken off the
        // completion service.
        new TaskCompletionLogger(_completionService).start();
        _messageListeners = new CopyOnWriteArraySet<>();
    }

    public CsarConnection getConnection() {
        return _connection;
    }

    public void addMessageListener(final MessageListener listener) {
        _messageListeners.add(listener);
    }

    public void removeMessageListener(final MessageListener listener) {
        _messageListeners.remove(listener);
    }

    /**
     * Synchronized so that checking for a running task and submitting happen as one step. If the
     * earlier task of the same class is still queued or running, the request is logged and dropped
     * and that earlier future is returned, so a blocking caller waits for the earlier run instead.
     */
    public synchronized Future<?> execute(final Runnable task) {
        Future<?> future = _executingTasks.get(task.getClass());
        if (future != null && !future.isDone()) {
            if (future != null) {
                _log.warn("Ignoring execution request for " + task.getClass().getSimpleName());
            }
        }
        else {
            future = _completionService.submit(task, null);
            _executingTasks.put(task.getClass(), future);
        }
        return future;
    }

    public void loadMachines() throws Exception {
        final MachineLoader machineLoader = new MachineLoader(_connection, _appModel);
        machineLoader.listeners().addAll(_messageListeners);
        execute(machineLoader);
    }

    /**
     * Runs on the caller's thread. The current check map is copied, the first returned check is
     * stored under the lot id, and the copy is set back, so holders of the old map never see it
     * change. A null result leaves the data untouched.
     */
    public void loadChecks(final Roast roast) {
        final Machine machine = _appModel.getData().getMachines().get(roast.getMachine());
        final Collection<LotConsistencyCheck> checks = _connection.getLotConsistencyChecks(machine.getGroup().getCode(), Arrays.asList(roast.getLot().getId()));
        if (checks != null) {
            final Map<Long, LotConsistencyCheck> lotsChecks = new HashMap<>(_appModel.getData().getChecks());
            lotsChecks.put(roast.getLot().getId(), Collect.first(checks));
            _appModel.getData().setChecks(lotsChecks);
        }
    }

    public void syncDataNonBlocking() {
        if (_appModel.getSelectedMachine() != null) {
            final DataLoader dataLoader = new DataLoader(_connection, _appModel.getSelectedMachine().getId(), _appModel);
            dataLoader.listeners().addAll(_messageListeners);
            execute(dataLoader);
        }
        else {
            // With no selected machine nothing is fetched. The data is replaced by a copy of
            // itself and the received event still fires, so listeners refresh as they do after a
            // real load.
            _appModel.setData(new Data(_appModel.getData()));
            _appModel.fireCsarDataReceived();
        }
    }

    public void syncDataBlocking() throws Exception {
        if (_appModel.getSelectedMachine() != null) {
            final DataLoader dataLoader = new DataLoader(_connection, _appModel.getSelectedMachine().getId(), _appModel);
            dataLoader.listeners().addAll(_messageListeners);
            final Future<?> future = execute(dataLoader);
            // Blocks until the task ends; a task failure comes back wrapped in an
            // ExecutionException.
            future.get();
        }
        else {
            _appModel.setData(new Data(_appModel.getData()));
            _appModel.fireCsarDataReceived();
        }
    }

    /**
     * Every unsynced task is pushed first, so the fetched task list for the machine includes those
     * updates.
     */
    private Collection<WorkerTask> syncTasks(final Long machineId, final WorkerTask... tasks) {
        for (final WorkerTask task : tasks) {
            if (!task.isSynced()) {
                _connection.update(task);
            }
        }
        return _connection.getTasks(machineId);
    }

    public CompletableFuture<Collection<WorkerTask>> syncTasksAsync(final Long machineId, final WorkerTask... tasks) {
        // Uses the same single thread but bypasses execute, so it is neither refused as a
        // duplicate nor seen by the completion logger.
        return CompletableFuture.supplyAsync(() -> {
            return syncTasks(machineId, tasks);
        }, _executorService);
    }

    public void uploadAlarms() {
        final AlarmUploader alarmUploader = new AlarmUploader(_appModel, _connection);
        alarmUploader.listeners().addAll(_messageListeners);
        execute(alarmUploader);
    }

    public void uploadRoasts() {
        // The files to upload are collected on the caller's thread when the uploader is built, not
        // when it runs.
        final RoastUploader roastUploader = new RoastUploader(_appModel, _connection, _appModel.getRoastPersister(), _appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER));
        roastUploader.listeners().addAll(_messageListeners);
        execute(roastUploader);
    }

    public void uploadRoastsBlocking() throws Exception {
        final RoastUploader roastUploader = new RoastUploader(_appModel, _connection, _appModel.getRoastPersister(), _appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER));
        roastUploader.listeners().addAll(_messageListeners);
        final Future<?> future = execute(roastUploader);
        future.get();
    }


    public void shutdown() {
        try {
            _log.info("Shutting down ExecutorService");
            // shutdownNow interrupts the running task and drops queued ones; the wait afterwards
            // is capped at 30 seconds.
            _executorService.shutdownNow();
            _executorService.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            _log.warn("Error shutting down ExecutorService", ex);
        }
    }

}
