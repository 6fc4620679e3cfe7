/*
 * Callback that receives upload progress reports as one double value.
 */
package com.aldevex.http;

public interface UploadProgressListener
{
    void onProgress(double value);
}
