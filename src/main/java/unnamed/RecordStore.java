/*
 * Saves and restores progress and high scores by writing them with DataOutputStream into one
 * record and reading them back in the same order. load and save must agree field by field: level,
 * score, one int per Hero.ammo slot with no count, the variables and counters each with a short
 * count, then a score and name for every saveScores slot. load reports success as a boolean, while
 * save only prints failures.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The saved game and the high scores, as one record in the MIDP record store: the level to continue
 * at, the hero's score and ammunition, the script variables and counters, and the high-score table.
 */
public final class RecordStore {

    public static final boolean load(String name, int record) {
        try {
            // Opened without creating, so a missing store throws and load returns false.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            DataInputStream in;
            try {
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
            } finally {
                // The store is closed as soon as the record's bytes are read; parsing below works
                // on the bytes in memory.
                store.closeRecordStore();
            }
            GameCanvas.currentLevel = in.readInt();
            // A hero is made if none exists, so the score has somewhere to go.
            if (GameCanvas.player == null) {
                GameCanvas.player = new Hero();
            }
            GameCanvas.player.score = in.readInt();
            // Ammo has no count in the record, so its length must match what save wrote.
            for (int i = 0; i < Hero.ammo.length; i++) {
                Hero.ammo[i] = in.readInt();
            }
            readInts(in, Scheduler.variables);
            readInts(in, Scheduler.counters);
            for (int i = 0; i < GameCanvas.saveScores.length; i++) {
                GameCanvas.saveScores[i] = in.readInt();
                GameCanvas.saveNames[i] = in.readUTF();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void readInts(DataInputStream in, int[] values) throws Exception {
        // Every stored value is read to keep the stream in step, but only those that fit are kept:
        // a saved count of 10 into 8 slots drops the last 2, and a count of 6 leaves slots 6 and 7
        // as they were.
        for (int i = 0, count = in.readShort(); i < count; i++) {
            int value = in.readInt();
            if (i < values.length) {
                values[i] = value;
            }
        }
    }

    public static final void save(String name, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameCanvas.currentLevel);
            // With no hero a score of 0 is written, and a missing name is written as empty text,
            // so load always finds a value to read.
            out.writeInt(GameCanvas.player == null ? 0 : GameCanvas.player.score);
            for (int i = 0; i < Hero.ammo.length; i++) {
                out.writeInt(Hero.ammo[i]);
            }
            writeInts(out, Scheduler.variables);
            writeInts(out, Scheduler.counters);
            for (int i = 0; i < GameCanvas.saveScores.length; i++) {
                out.writeInt(GameCanvas.saveScores[i]);
                out.writeUTF(GameCanvas.saveNames[i] == null ? "" : GameCanvas.saveNames[i]);
            }
            byte[] data = bytes.toByteArray();
            // Opened with creation, so the first save makes the store.
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                // Record IDs start at 1: with an empty store and record 1, the count 0 is below 1
                // and the data is added, becoming record 1; later saves overwrite it.
                if (store.getNumRecords() < record) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(record, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws Exception {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static final boolean hasSave() {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            // Looks for the store named CS_GAME whatever name load and save are given;
            // listRecordStores gives null when there are none, hence the null check.
            if (stores[i].equals("CS_GAME")) {
                return true;
            }
        }
        return false;
    }
}
