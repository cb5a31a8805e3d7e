/*
 * Stand-in for WebChromeClient.FileChooserParams.parseResult, which asks the WebView engine, and
 * no engine runs under Robolectric: a Robolectric shadow with that one member. It reads the chosen
 * files from the result Intent, its data or else its clip data; a cancelled result gives null.
 */
package com.fennenor.ebook.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (data.getData() != null) {
            return new Uri[] {data.getData()};
        }
        var clip = data.getClipData();
        if (clip == null) {
            return null;
        }
        var files = new Uri[clip.getItemCount()];
        for (int i = 0; i < files.length; i++) {
            files[i] = clip.getItemAt(i).getUri();
        }
        return files;
    }
}
