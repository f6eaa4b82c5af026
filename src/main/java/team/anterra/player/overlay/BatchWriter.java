/*
 * Groups ContentValues rows by destination and hands them on as arrays through one callback. add
 * and flush are synchronized and call the callback while holding the lock, so each batch is
 * delivered before another thread can add. A callback must be set, by constructor or setCallback,
 * before the first batch is written.
 */
package team.anterra.player.overlay;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Buffers rows per destination (a content Uri) and hands them to the callback in batches: a
 * destination is written as soon as it holds batchSize rows, the rest on flush().
 */
public class BatchWriter {

    public interface Callback {
        void onBatch(Object destination, ContentValues[] values);
    }

    private int batchSize;
    private Callback callback;
    /**
     * LinkedHashMap keeps first-use order, so flush writes destinations in the order they first
     * got rows; emptied lists stay in the map and are reused.
     */
    private LinkedHashMap<Object, ArrayList<ContentValues>> pending = new LinkedHashMap<>();

    public BatchWriter(int batchSize) {
        this.batchSize = batchSize;
    }

    public BatchWriter(int batchSize, Callback callback) {
        this.batchSize = batchSize;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public synchronized void add(Object destination, ContentValues values) {
        ArrayList<ContentValues> list = listFor(destination);
        list.add(values);
        if (list.size() >= batchSize)
            write(destination, list);
    }

    public synchronized void add(Object destination, ArrayList<ContentValues> values) {
        ArrayList<ContentValues> list = listFor(destination);
        list.addAll(values);
        // The whole list is added before the size check, so a batch can exceed batchSize: with
        // batchSize 3, one pending row plus four new ones writes five at once.
        if (list.size() >= batchSize)
            write(destination, list);
    }

    public synchronized void flush() {
        for (Map.Entry<Object, ArrayList<ContentValues>> e : pending.entrySet()) {
            if (e.getValue().size() > 0)
                write(e.getKey(), e.getValue());
        }
    }

    private ArrayList<ContentValues> listFor(Object destination) {
        ArrayList<ContentValues> list = pending.get(destination);
        if (list == null) {
            list = new ArrayList<>();
            pending.put(destination, list);
        }
        return list;
    }

    private void write(Object destination, ArrayList<ContentValues> list) {
        ContentValues[] values = list.toArray(new ContentValues[list.size()]);
        // The list is copied and cleared before the callback runs, so rows added from inside the
        // callback start a new batch.
        list.clear();
        callback.onBatch(destination, values);
    }
}
