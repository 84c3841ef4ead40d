/*
 * Two animation directions, PUSH and POP; no behaviour is attached here.
 */
package com.xd.sdklib.helper;

enum AnimationEnum {
    PUSH,
    POP,
}
