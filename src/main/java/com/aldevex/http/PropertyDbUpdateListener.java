/*
 * Callbacks for a property database update: status changes, errors, described progress and
 * completion.
 */
package com.aldevex.http;

public interface PropertyDbUpdateListener
{
	void onUpdateStatus(PropertyDbUpdateWebService.UpdateStatus status);
	void onUpdateError(Exception error);
	void onUpdateProgress(String desc, double progress);
	void onUpdateComplete();
}
