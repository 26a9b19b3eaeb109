/*
 * Produces a generated stream of events for each item it is subscribed to. subscribe schedules a
 * task on a single daemon timer thread. Starting at once and then every second, that task hands
 * the listener a field map with the item, a counter and the current time in milliseconds. The
 * first run is flagged as the snapshot and is followed by the end of the snapshot. Every run reads
 * the listener given to setListener, so setListener must come before the first subscribe.
 */
import com.soldanor.interfaces.data.DataProvider;
import com.soldanor.interfaces.data.ItemEventListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The example data adapter: every item it is asked for gets an update each second, with the
 * item's name, a counter and the time. The first update is the item's snapshot.
 */
public class ExampleDataProvider implements DataProvider {

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "example-adapter");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> items = new ConcurrentHashMap<>();
    private ItemEventListener listener;

    @Override
    public void init(Map params, File configDir) {
    }

    @Override
    public void setListener(ItemEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void subscribe(String item, boolean snapshotRequested) {
        // A one-element array, because the lambda can only capture effectively final locals yet
        // must advance the counter between runs.
        long[] count = {0};
        items.put(item, timer.scheduleAtFixedRate(() -> {
            Map<String, String> fields = new HashMap<>();
            fields.put("item", item);
            fields.put("count", String.valueOf(count[0]));
            fields.put("time", String.valueOf(System.currentTimeMillis()));
            // The counter is read before the increment, so only the run that sees 0 is the
            // snapshot; later runs send 1, 2, and so on.
            boolean first = count[0]++ == 0;
            listener.update(item, fields, first);
            if (first) {
                listener.endOfSnapshot(item);
            }
        }, 0, 1, TimeUnit.SECONDS));
    }

    @Override
    public void unsubscribe(String item) {
        ScheduledFuture<?> updates = items.remove(item);
        if (updates != null) {
            // Passing false lets a run already in progress finish instead of interrupting it.
            updates.cancel(false);
        }
    }

    @Override
    public boolean isSnapshotAvailable(String item) {
        return true;
    }
}
