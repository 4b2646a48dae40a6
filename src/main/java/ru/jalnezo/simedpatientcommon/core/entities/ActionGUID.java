/*
 * Wraps a single GUID string; the empty constructor leaves it null.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class ActionGUID {

    public String GUID;

    public ActionGUID(String guid) {
        this.GUID = guid;
    }

    public ActionGUID() {
    }
}
