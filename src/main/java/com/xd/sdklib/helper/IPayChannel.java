/*
 * Each payment channel supplies a display name and a pay action for an order object.
 */
package com.xd.sdklib.helper;

interface IPayChannel {
    
    String getChannelName();

    void pay(Object object);
}
