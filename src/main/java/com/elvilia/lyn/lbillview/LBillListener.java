/*
 * Callback contract: result receives an int code, and doPay takes no arguments.
 */
package com.elvilia.lyn.lbillview;

public interface LBillListener {
    void result(int r);

    void doPay();
}
