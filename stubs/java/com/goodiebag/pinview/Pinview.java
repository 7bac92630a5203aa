// Stand-in for the Pinview widget (com.goodiebag.pinview): one number field.
package com.goodiebag.pinview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

public class Pinview extends LinearLayout {
    private final EditText field;

    public Pinview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A single number field takes the place of the widget's per-digit boxes, so getValue has
        // no length limit.
        field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getValue() {
        return field.getText().toString();
    }
}
