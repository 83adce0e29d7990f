/*
 * Bundles a request code, a result code and an Intent into one value; the constructor sets all
 * three, and the getters only read them back.
 */
package app.reviews;

import android.content.Intent;

public class ActivityResult {

    private int requestCode;
    private int resultCode;
    private Intent data;

    public ActivityResult(int request, int result, Intent data) {

        this.requestCode = request;
        this.resultCode = result;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
