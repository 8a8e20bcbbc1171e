/*
 * Callback pair: one method receives a success message, the other receives the IOException of a
 * failure.
 */
package com.brasalio.vis_mobile.listener;

import java.io.IOException;

public interface IdCardListener {
    void onRecSuccess(String message);
    void onRecFail(IOException e);
}
