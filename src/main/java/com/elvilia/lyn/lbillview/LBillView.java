/*
 * A plain Android View whose only constructor passes its Context to View.
 */
package com.elvilia.lyn.lbillview;

import android.content.Context;
import android.view.View;

public class LBillView extends View {
    public LBillView(Context context) {
        super(context);
    }
}
