/*
 * Spinner adapter over Enum items; each row shows the item's toString, which is its Title, and the
 * drop-down uses the platform's row layout.
 */
package com.garmeria.esupcommon.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.garmeria.esupcommon.contracts.Enum;

public class EnumSpinnerAdapter extends ArrayAdapter<Enum> {

    public EnumSpinnerAdapter(Context context, Enum[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
