/*
 * Plain row data for the teacher list, with a status whose color feeds the row's dot.
 */
package com.tordezo.coolchat.adapters;

import android.graphics.Color;

public class TeacherListItem {
    public int id;
    public String url;
    public String name;
    /**
     * Rows show the offline color until a status is assigned.
     */
    public Status status = Status.offline;
    public String time, location;
    public int statusInt;

    /**
     * Maps 1 to Online, 2 to busy and any other value, such as 3 or 0, to offline.
     */
    public static Status getStatus(int intStatus) {

        switch (intStatus) {
            case 1:
                return Status.Online;
            case 2:
                return Status.busy;
            case 3:
                return Status.offline;
            default:
                return Status.offline;
        }
    }

    public enum Status {//status:1 Available  2.Busy Status  3.Offline Status
        Online(Color.parseColor("#70d19e")),
        offline(Color.parseColor("#a8a8a8")),
        busy(Color.parseColor("#eec276"));
        public int color;

        Status(int color) {
            this.color = color;
        }
    }
}
