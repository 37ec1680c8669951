/*
 * State of one network-check row. isFinish starts at 9, so a new row counts as not finished until
 * a result code is set. isTesting is kept apart from the result and must be cleared on its own.
 */
package com.fentedex.netmaster.beans;

/**
 * A row of the network check. isFinish: 9 waiting or running, 1 passed, 0 failed, 2 warning
 * (e.g. a weak encryption); isTesting marks the running row.
 */
public class CheckItem {
    private String name;
    private int isFinish = 9;
    private boolean isTesting;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsFinish() {
        return isFinish;
    }

    public void setIsFinish(int isFinish) {
        this.isFinish = isFinish;
    }

    public boolean isTesting() {
        return isTesting;
    }

    public void setIsTesting(boolean isTesting) {
        this.isTesting = isTesting;
    }
}
