/*
 * The two outcomes of an SDK step, each taking any number of untyped values.
 */
package com.xd.sdk;

/**
 * The outcome of an SDK step, with whatever values it carries.
 */
public interface Callback {

    void onSuccess(Object... params);

    void onFailure(Object... params);
}
