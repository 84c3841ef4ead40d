/*
 * Exit-prompt callback whose two hooks do nothing unless a subclass overrides them.
 */
package com.xd.xdsdk;

public abstract class ExitCallback {
    public void onConfirm() {}

    public void onCancle() {}
}
