import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * Saves the game in one record store: record 1 holds the global data (sound, volume, filled
 * slots, tutorial flags, unlocks), records 2 to 4 hold the career slots 0 to 2, name first. A missing
 * store or record keeps the defaults.
 */
final class SaveManager
{
    static final String STORE_NAME = "save";
    static final int GLOBAL_RECORD = 1;

    //Reads the global record at start
    static void load() throws Exception
    {
        //Defaults for a first start: only what the career unlocks is open later
        Settings.resetLocks();
        DataInputStream in = open(GLOBAL_RECORD);
        if (in == null)
        {
            return;
        }
        GameState.setEnabled(in.readBoolean());
        SoundBackend.setVolume(in.readByte());
        readGlobal(in);
    }

    //Writes the global record
    static void save() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The order of these writes is the record format. load and readGlobal must read the same
        // fields in the same order.
        out.writeBoolean(GameState.isEnabled());
        out.writeByte(SoundBackend.volume);
        out.writeByte(GameScreen.slotFilledMask);
        out.writeInt(LevelController.getCareerSeenFlags());
        out.writeInt(LevelController.getFreePlaySeenFlags());
        out.writeByte(Settings.episodeLocks);
        out.writeByte(Settings.groupLocks);
        out.writeByte(Settings.globalMask);
        // Written at its current length. readGlobal reads it back into the existing array, so that
        // length must not change between saves.
        out.write(Settings.cellMasks);
        out.writeShort(Settings.timer);
        put(GLOBAL_RECORD, bytes.toByteArray());
    }

    //Slot records are written at once, so only the global record is left to write
    static void commit() throws Exception
    {
        save();
    }

    //Puts the saved unlock masks over the defaults
    static void loadProgress() throws Exception
    {
        DataInputStream in = open(GLOBAL_RECORD);
        if (in == null)
        {
            return;
        }
        // Skips the sound flag and the volume so the current options are kept.
        in.readBoolean();
        in.readByte();
        readGlobal(in);
    }

    private static void readGlobal(DataInputStream in) throws Exception
    {
        GameScreen.slotFilledMask = in.readByte();
        LevelController.setCareerSeenFlags(in.readInt());
        LevelController.setFreePlaySeenFlags(in.readInt());
        Settings.episodeLocks = in.readByte();
        Settings.groupLocks = in.readByte();
        Settings.globalMask = in.readByte();
        in.readFully(Settings.cellMasks);
        Settings.timer = in.readShort();
    }

    //Writes the slot's name and the career in progress
    static void writeSlot(int slot) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String name = GameScreen.slotNames[slot];
        // A null name is stored as "", which later reads back as "".
        out.writeUTF(name == null ? "" : name);
        out.writeBoolean(Settings.ready);
        out.writeByte(Settings.episode);
        out.writeByte(Settings.roundIndex);
        out.writeByte(Settings.difficulty);
        // Exactly four scores. loadSlot reads back the same count.
        for (int i = 0; i < 4; i++)
        {
            out.writeInt(Settings.scores[i]);
        }
        out.writeInt(Settings.totalScore);
        out.write(Settings.slotIds);
        out.write(Settings.racerIds);
        out.write(Settings.savedState);
        // Slot 0 goes to record 2, slot 2 to record 4.
        put(GLOBAL_RECORD + 1 + slot, bytes.toByteArray());
    }

    //Reads only the slot's name
    static String readSlot(int slot) throws Exception
    {
        DataInputStream in = open(GLOBAL_RECORD + 1 + slot);
        if (in == null)
        {
            // An empty slot gives "" rather than null.
            return "";
        }
        return in.readUTF();
    }

    //Restores the slot's name and career
    static void loadSlot(int slot) throws Exception
    {
        DataInputStream in = open(GLOBAL_RECORD + 1 + slot);
        if (in == null)
        {
            return;
        }
        GameScreen.slotNames[slot] = GameScreen.playerName = in.readUTF();
        Settings.ready = in.readBoolean();
        Settings.episode = in.readByte();
        Settings.roundIndex = in.readByte();
        Settings.difficulty = in.readByte();
        // A new array, so any reference held to the old scores keeps the old values.
        Settings.scores = new int[4];
        for (int i = 0; i < 4; i++)
        {
            Settings.scores[i] = in.readInt();
        }
        Settings.totalScore = in.readInt();
        in.readFully(Settings.slotIds);
        in.readFully(Settings.racerIds);
        in.readFully(Settings.savedState);
    }

    //Returns the record's data, or null when the store or the record is missing
    private static DataInputStream open(int id) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try
        {
            // Record ids start at 1, and any id not yet added counts as missing.
            if (id > store.getNextRecordID() - 1)
            {
                return null;
            }
            byte[] data = store.getRecord(id);
            // The empty placeholder records added by put have no data, so getRecord returns null
            // for them.
            if (data == null || data.length == 0)
            {
                return null;
            }
            // getRecord returns a copy of the data, so the stream is still valid after the store
            // is closed.
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    //Writes the record, adding the records before it when the store is new
    private static void put(int id, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try
        {
            // Ids are handed out in increasing order, so empty records fill the gap. For example,
            // writing slot 2 (id 4) to a new store adds ids 1 to 4, then sets id 4.
            while (store.getNextRecordID() <= id)
            {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
