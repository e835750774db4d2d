/*
 * Base for a chain of operators; setNext stores and returns the next link so calls chain as
 * a.setNext(b).setNext(c).
 */
package com.sybenex.android.mop.internal;

public abstract class Operator {
    protected Operator nextOperator;
    public abstract void perform(Object... args);
    public Operator setNext(Operator operator) {
        nextOperator = operator;
        return nextOperator;
    }
}
