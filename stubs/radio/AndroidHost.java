/*
 * Stand-in for Android's part in running the app's services. Robolectric only records startService
 * calls; this hands each recorded intent to its service the way Android does: one live instance
 * per service class, created on first start, given each intent through onStartCommand (an
 * IntentService handles it on its own worker thread), destroyed once it has stopped itself for its
 * latest start.
 */
package radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

public class AndroidHost {

    private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private final Map<Class<?>, Integer> latestStart = new HashMap<>();
    private int startId;

    /** Delivers every startService intent recorded so far, and destroys the services that stopped. */
    public void deliverStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // another app's service, such as Play's review service
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = live.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create();
                live.put(type, service);
            }
            latestStart.put(type, ++startId);
            service.get().onStartCommand(intent, 0, startId);
        }
        live.entrySet().removeIf(entry -> {
            Service service = entry.getValue().get();
            boolean stopped = shadowOf(service).isStoppedBySelf()
                    && (shadowOf(service).getStopSelfId() <= 0 || shadowOf(service).getStopSelfId() == latestStart.get(entry.getKey()));
            if (stopped) {
                entry.getValue().destroy();
            }
            return stopped;
        });
    }

    /** The live instance of a service class, or null when none runs. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = live.get(type);
        return service == null ? null : type.cast(service.get());
    }
}
