/*
 * Stand-in for androidx.work.multiprocess.RemoteWorkManagerClient from work-multiprocess, which no registry
 * serves here. work-runtime 2.8.1 ships RemoteWorkManager itself; its getInstance(context) builds this class
 * by reflection with (Context, WorkManagerImpl) and fails without it. This client runs in the app's own
 * process and hands the calls the app makes (enqueueUniquePeriodicWork, cancelUniqueWork, from
 * BridgeSteps.scheduleUpdate) to the real WorkManager; each returned future completes when
 * WorkManager's operation does, or fails with the operation's error. The other abstract members are
 * required by the base class but called by nobody: they throw UnsupportedOperationException.
 */
package androidx.work.multiprocess;

import android.content.Context;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkQuery;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class RemoteWorkManagerClient extends RemoteWorkManager {
    private final WorkManagerImpl workManager;

    /** The constructor RemoteWorkManager.getInstance looks up; the context is the one WorkManager holds. */
    public RemoteWorkManagerClient(Context context, WorkManagerImpl workManager) {
        this.workManager = workManager;
    }

    @Override
    public ListenableFuture<Void> enqueueUniquePeriodicWork(
            String uniqueWorkName, ExistingPeriodicWorkPolicy policy, PeriodicWorkRequest request) {
        return whenDone(workManager.enqueueUniquePeriodicWork(uniqueWorkName, policy, request));
    }

    @Override
    public ListenableFuture<Void> cancelUniqueWork(String uniqueWorkName) {
        return whenDone(workManager.cancelUniqueWork(uniqueWorkName));
    }

    /** A future that completes (with no value) when the operation succeeds, or fails with its cause. */
    private static ListenableFuture<Void> whenDone(Operation operation) {
        ListenableFuture<Operation.State.SUCCESS> result = operation.getResult();
        return CallbackToFutureAdapter.getFuture(completer -> {
            result.addListener(() -> {
                try {
                    result.get();
                    completer.set(null);
                } catch (ExecutionException e) {
                    completer.setException(e.getCause());
                } catch (Exception e) {
                    completer.setException(e);
                }
            }, Runnable::run);
            return "RemoteWorkManagerClient operation";
        });
    }

    private static UnsupportedOperationException unused(String member) {
        return new UnsupportedOperationException("RemoteWorkManager." + member + " is not used by this app");
    }

    @Override
    public ListenableFuture<Void> enqueue(WorkRequest request) {
        throw unused("enqueue");
    }

    @Override
    public ListenableFuture<Void> enqueue(List<WorkRequest> requests) {
        throw unused("enqueue");
    }

    @Override
    public ListenableFuture<Void> enqueueUniqueWork(
            String uniqueWorkName, ExistingWorkPolicy policy, List<OneTimeWorkRequest> requests) {
        throw unused("enqueueUniqueWork");
    }

    @Override
    public RemoteWorkContinuation beginWith(List<OneTimeWorkRequest> requests) {
        throw unused("beginWith");
    }

    @Override
    public RemoteWorkContinuation beginUniqueWork(
            String uniqueWorkName, ExistingWorkPolicy policy, List<OneTimeWorkRequest> requests) {
        throw unused("beginUniqueWork");
    }

    @Override
    public ListenableFuture<Void> enqueue(WorkContinuation continuation) {
        throw unused("enqueue");
    }

    @Override
    public ListenableFuture<Void> cancelWorkById(UUID id) {
        throw unused("cancelWorkById");
    }

    @Override
    public ListenableFuture<Void> cancelAllWorkByTag(String tag) {
        throw unused("cancelAllWorkByTag");
    }

    @Override
    public ListenableFuture<Void> cancelAllWork() {
        throw unused("cancelAllWork");
    }

    @Override
    public ListenableFuture<List<WorkInfo>> getWorkInfos(WorkQuery query) {
        throw unused("getWorkInfos");
    }

    @Override
    public ListenableFuture<Void> setProgress(UUID id, Data data) {
        throw unused("setProgress");
    }

    @Override
    public ListenableFuture<Void> setForegroundAsync(String id, ForegroundInfo foregroundInfo) {
        throw unused("setForegroundAsync");
    }
}
