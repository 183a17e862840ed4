/*
 * Maps kernel running reports onto the state of the service held in DataStore.baseService, and
 * builds notification titles from a proxy and, optionally, its group.
 */
package io.nekohasekai.sagernet.bg;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.GroupRepo;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.database.ProxyGroup;

import io.nekohasekai.sagernet.ktx.Logs;

public abstract class KernelRunningState {
    public static void apply(boolean kernelRunning) {
        BaseService.State connecting = BaseService.State.Connecting;
        BaseService.Interface baseService = DataStore.baseService;
        if (baseService == null) {
            // With no service registered, nothing is recorded, not even the kernelRunning flag.
            return;
        }
        BaseService.Data data = baseService.getData();
        data.kernelRunning = kernelRunning;
        BaseService.State currentState = data.state;
        // Only Connecting moves to Connected, and a running report in any other state is just
        // logged.
        if (kernelRunning) {
            if (currentState == connecting) {
                data.changeState(BaseService.State.Connected, null);
                return;
            } else {
                Logs.i("kernelState: kernel reported running in state " + currentState);
                return;
            }
        }
        // A stopped kernel ends the service only while it is still Connecting, and in other states
        // only the flag changes.
        if (currentState == connecting) {
            Logs.i("kernelState: the core never came up; stopping the service");
            baseService.stopRunner(null);
        }
    }

    public static String genTitle(ProxyEntity proxyEntity) {
        String groupName = null;
        if (DataStore.INSTANCE.getShowGroupInNotification()) {
            ProxyGroup proxyGroup = GroupRepo.INSTANCE.get(proxyEntity.groupId);
            if (proxyGroup != null) {
                groupName = proxyGroup.displayName();
            }
        }
        String displayName = proxyEntity.displayName();
        // Example: group "Home" and proxy "Tokyo" give "[Home] Tokyo". The prefix is dropped when
        // the setting is off or the group is not found.
        if (groupName == null) {
            return displayName;
        }
        return "[" + groupName + "] " + displayName;
    }
}
