package com.obsavex.playerauctions.database.web;

import java.util.List;

/**
 * One page of a list served by the REST API, with the size of the whole list.
 */
public class Page<T> {

    private final List<T> list;
    private final int totalSize;

    public Page(List<T> list, int totalSize) {
        this.list = list;
        this.totalSize = totalSize;
    }

    public List<T> getList() {
        return this.list;
    }

    public int getTotalSize() {
        return this.totalSize;
    }
}
