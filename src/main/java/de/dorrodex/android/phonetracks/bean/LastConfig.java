/*
 * A plain holder for a call frequency, a notification day and a best time frame, the same three
 * scheduling values that Friend carries, with no persistence annotations. A new instance has 0 for
 * both numbers and null for the time frame.
 */
package de.dorrodex.android.phonetracks.bean;

public class LastConfig {
    private long callFrequency;
    private long notificationDay;
    private String bestTimeFrame;

    public LastConfig() {
    }

    public long getCallFrequency() {
        return callFrequency;
    }

    public void setCallFrequency(long callFrequency) {
        this.callFrequency = callFrequency;
    }

    public long getNotificationDay() {
        return notificationDay;
    }

    public void setNotificationDay(long notificationDay) {
        this.notificationDay = notificationDay;
    }

    public void setBestTimeFrame(String bestTimeFrame) {
        this.bestTimeFrame = bestTimeFrame;
    }

    public String getBestTimeFrame() {
        return bestTimeFrame;
    }
}
