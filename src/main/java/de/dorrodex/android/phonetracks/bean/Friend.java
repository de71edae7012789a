/*
 * Holds one tracked contact as a row for the codeslap persistence library. The contact lookup key
 * is the primary key, with columns for call frequency, snooze time, reminder count and manual
 * reset time. The other four fields hold scheduling values (notification day, best time frame,
 * next reminder and its event id) and have no column annotation. Helper reads a row by passing a
 * blank Friend with only its id set as the query example, changes the result, and writes it back
 * matched on that same example.
 */
package de.dorrodex.android.phonetracks.bean;

import com.codeslap.persistence.Column;
import com.codeslap.persistence.PrimaryKey;

public class Friend {
    /**
     * The key is not generated, so the caller must call setId before the row is stored.
     */
    @PrimaryKey(autoincrement = false)
    @Column(value = "lookupkey", forceName = true)
    private String id;
    /**
     * Helper writes an epoch millisecond instant here through updateSnooze.
     */
    @Column("callfrequency")
    private long callFrequency;
    @Column("snooze")
    private long snooze;
    @Column("reminder_count")
    private long reminderCount;
    /**
     * Helper's resetContact methods store System.currentTimeMillis() here.
     */
    @Column("manual_reset")
    private long manualReset;
    private long notificationDay;
    private String bestTimeFrame;
    private long nextReminder;
    private long nextReminderEventId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCallFrequency() {
        return callFrequency;
    }

    public void setCallFrequency(long callFrequency) {
        this.callFrequency = callFrequency;
    }

    public long getSnooze() {
        return snooze;
    }

    public void setSnooze(long snooze) {
        this.snooze = snooze;
    }

    public long getReminderCount() {
        return reminderCount;
    }

    public void setReminderCount(long reminderCount) {
        this.reminderCount = reminderCount;
    }

    public long getManualReset() {
        return manualReset;
    }

    public void setManualReset(long manualReset) {
        this.manualReset = manualReset;
    }

    public long getNotificationDay() {
        return notificationDay;
    }

    public void setNotificationDay(long notificationDay) {
        this.notificationDay = notificationDay;
    }

    public String getBestTimeFrame() {
        return bestTimeFrame;
    }

    public void setBestTimeFrame(String bestTimeFrame) {
        this.bestTimeFrame = bestTimeFrame;
    }

    public long getNextReminder() {
        return nextReminder;
    }

    public void setNextReminder(long nextReminder) {
        this.nextReminder = nextReminder;
    }

    public long getNextReminderEventId() {
        return nextReminderEventId;
    }

    public void setNextReminderEventId(long nextReminderEventId) {
        this.nextReminderEventId = nextReminderEventId;
    }

    /**
     * Strings are compared null-safely, so two null values count as equal. hashCode mixes exactly
     * the same fields, so equal objects always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Friend friend = (Friend) o;

        if (callFrequency != friend.callFrequency) return false;
        if (manualReset != friend.manualReset) return false;
        if (nextReminder != friend.nextReminder) return false;
        if (notificationDay != friend.notificationDay) return false;
        if (reminderCount != friend.reminderCount) return false;
        if (snooze != friend.snooze) return false;
        if (bestTimeFrame != null ? !bestTimeFrame.equals(friend.bestTimeFrame) : friend.bestTimeFrame != null)
            return false;
        if (id != null ? !id.equals(friend.id) : friend.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        // Each long is folded into an int by XORing its high and low 32 bits. For example, 2^32+1
        // becomes 2^32 ^ 1 ... after the cast the result is 0.
        result = 31 * result + (int) (callFrequency ^ (callFrequency >>> 32));
        result = 31 * result + (int) (snooze ^ (snooze >>> 32));
        result = 31 * result + (int) (reminderCount ^ (reminderCount >>> 32));
        result = 31 * result + (int) (manualReset ^ (manualReset >>> 32));
        result = 31 * result + (int) (notificationDay ^ (notificationDay >>> 32));
        result = 31 * result + (bestTimeFrame != null ? bestTimeFrame.hashCode() : 0);
        result = 31 * result + (int) (nextReminder ^ (nextReminder >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "Friend{" +
                "id='" + id + '\'' +
                ", callFrequency=" + callFrequency +
                ", snooze=" + snooze +
                ", reminderCount=" + reminderCount +
                ", manualReset=" + manualReset +
                ", notificationDay=" + notificationDay +
                ", bestTimeFrame='" + bestTimeFrame + '\'' +
                ", nextReminder=" + nextReminder +
                '}';
    }
}
