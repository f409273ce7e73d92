package com.tordezo.coolchat.http.entity;

import java.util.List;

/**
 * One page of a list and the total number of items.
 */
public class DataList<T> {

    private int total;

    private List<T> list;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
