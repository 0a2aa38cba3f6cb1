/*
 * Checks that an EditText is not empty. When it is empty, it shows an inline error, moves focus to
 * the field and returns true.
 */
package co.selroren.myvisonicsms.util;

import android.widget.EditText;

public class Utils {

    public static boolean cantBeEmptyET(EditText editText){

        boolean isEmpty = false;

        if (editText.getText().length() == 0){
            editText.setError("Can't be empty!");
            editText.requestFocus();

            isEmpty = true;
        }



        return isEmpty;

    }
}
