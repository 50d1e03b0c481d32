package unnamed;

/**
 * A setting value buffered by SettingsStorageHandler until it is committed.
 */
final class SettingEntry {
    Object m_value;

    /**
     * Bit 1 sets the setting's flag, bit 64 locks it.
     */
    short flags;

    /**
     * True until the value is committed.
     */
    boolean dirty;

    SettingEntry(SettingsStorageHandler owner, Object value, short flags) {
        this.m_value = value;
        this.flags = flags;
        this.dirty = true;
    }
}
