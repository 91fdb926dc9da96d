/*
 * Callback that showPreviewDialog calls once its preview button dismisses the dialog.
 */
package com.app.dialog;

public interface PreviewCallback {
    void onPreview();
}
