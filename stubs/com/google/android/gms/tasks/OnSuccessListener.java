// Stand-in for Google Play services' tasks API (not served here): members the app calls only.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
